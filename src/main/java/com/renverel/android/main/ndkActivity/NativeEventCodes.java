/*
 * Defines the numeric event codes passed as the first argument to NativeMethods.OnEvent; in this
 * document the input handler sends the touch, key and init codes. Each code is a mutable public
 * static short rather than a constant, so any code in the process can reassign one and every later
 * send sees the new value. The codes fall into ranges such as 1 to 26, 256 to 274, 512 to 521, 768
 * to 771 and 1024 upward, and two pairs share a value.
 */
package com.renverel.android.main.ndkActivity;

public class NativeEventCodes {
    public static short appDestroy = 1;
    public static short appPause = 2;
    public static short appResume = 3;
    public static short touchCancel = 4;
    public static short touchLeft = 5;
    public static short touchRight = 6;
    public static short touchHome = 7;
    public static short touchBack = 8;
    public static short touchMenu = 9;
    public static short touchSearch = 10;
    public static short keyEnter = 11;
    public static short keyTab = 12;
    public static short keyDelete = 13;
    public static short keyEscape = 14;
    public static short keySpace = 15;
    public static short keyPageUp = 16;
    public static short keyPageDown = 17;
    public static short keyEnd = 18;
    public static short keyHome = 19;
    public static short keyBreak = 20;
    /**
     * Same value as keyBreak, so a receiver that gets 20 cannot tell which name was used.
     */
    public static short keyPauseAlias = 20;
    public static short keyArrowLeft = 21;
    public static short keyArrowRight = 22;
    /**
     * The input handler sends 23 to 26 for the primary pointer and 1284, 1285, 1286 and 1295 for
     * any other pointer, for down, move, up and cancel in that order.
     */
    public static short touchDownPrimary = 23;
    public static short touchMovePrimary = 24;
    public static short touchUpPrimary = 25;
    public static short touchCancelPrimary = 26;
    public static short windowCreate = 256;
    public static short keyDownEvent = 257;
    public static short keyUpEvent = 258;
    public static short charDownEvent = 260;
    public static short charUpEvent = 261;
    public static short mouseMove = 272;
    public static short mouseDown = 273;
    public static short mouseUp = 274;
    public static short focusGained = 512;
    public static short focusLost = 513;
    public static short resize = 514;
    public static short closeRequest = 515;
    public static short paint = 516;
    public static short timer = 517;
    public static short sizeChange = 518;
    public static short extraEvent519 = 519;
    public static short scrollEvent = 520;
    public static short pointerEvent = 521;
    public static short joyAxis = 768;
    public static short joyButton = 769;
    public static short gestureStart = 770;
    public static short gestureEnd = 771;
    public static short pinchEvent = 1024;
    public static short swipeEvent = 1025;
    /**
     * Sent by initEngine right after NativeMethods.Init, with pointer -1 and all other arguments
     * zero.
     */
    public static short initEvent = 0;
    public static short systemEvent24576 = 24576;
    public static short systemEvent28671 = 28671;
    public static short systemEvent28672 = 28672;
    public static short systemEvent28673 = 28673;
    public static short systemEvent28674 = 28674;
    public static short pointerMoveAlt = 1028;
    public static short pointerDownAlt = 1029;
    public static short pointerUpAlt = 1030;
    public static short pointerCancelAlt = 1031;
    /**
     * Shares 1028 with pointerMoveAlt.
     */
    public static short pointerMoveSecondary = 1028;
    public static short extraEvent1280 = 1280;
    public static short extraEvent1281 = 1281;
    public static short extraEvent1282 = 1282;
    public static short extraEvent1283 = 1283;
    public static short touchDownSecondary = 1284;
    public static short touchMoveSecondary = 1285;
    public static short touchUpSecondary = 1286;
    public static short extraEvent1287 = 1287;
    public static short extraEvent1288 = 1288;
    public static short extraEvent1289 = 1289;
    public static short extraEvent1290 = 1290;
    public static short extraEvent1291 = 1291;
    public static short extraEvent1292 = 1292;
    public static short extraEvent1293 = 1293;
    public static short extraEvent1294 = 1294;
    /**
     * Secondary cancel is 1295, not 1287, so the secondary touch codes are not contiguous; the
     * extra codes 1287 to 1294 sit between them.
     */
    public static short touchCancelSecondary = 1295;
    public static short extraEvent1536 = 1536;
    public static short extraEvent1537 = 1537;
    public static short extraEvent1538 = 1538;
    public static short systemEvent22528 = 22528;
    public static short systemEvent24575 = 24575;
}
