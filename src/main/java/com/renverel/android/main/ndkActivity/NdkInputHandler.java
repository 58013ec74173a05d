/*
 * Routes touch and hardware key input to native code as OnEvent calls wrapped in runnables passed
 * to queueEvent, and drives engine start-up. NdkActivity.engineState is shared with the renderer:
 * startGame sets it to 1 through the UI handler and queues initEngine, and initEngine sets it to 2
 * as its last step. Touch and key events are sent only while the state is 2 and
 * activity.loadingCount is zero; otherwise they are consumed or declined without being sent. So
 * startGame must be called first, and input starts flowing only once initialization has finished.
 */
package com.renverel.android.main.ndkActivity;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ea.ironmonkey.KeyboardInputConnection;
import com.renverel.android.main.crossActivity.CrossInputHandler;
import com.renverel.android.main.crossActivity.CrossKeyEvent;
import com.renverel.android.main.crossActivity.TouchEvent;
import com.renverel.android.ttffont.TTFAndroid;

final class NdkInputHandler extends CrossInputHandler {

    NdkRenderer renderer;
    String languageName;
    /**
     * Computed once in the constructor and only read back through isSoftKeyboardPresent.
     */
    private boolean hasSoftKeyboard = false;
    private int activePointerId = -1;
    /**
     * Loaded from shared preferences in startGame, -1 when the key is absent.
     */
    private int combinationMeaning = -1;
    private final NdkActivity activity;

    public NdkInputHandler(NdkActivity activity, NdkRenderer renderer, String language) {
        super(activity);
        this.activity = activity;
        this.languageName = language;
        // renderer is assigned only after initView, so anything that reads the field during
        // initView sees null.
        this.hasSoftKeyboard = checkSoftKeyboard();
        initView();
        this.renderer = renderer;
        attachRenderer(renderer);
    }

    @Override
    public boolean onTouch(final TouchEvent event) {
        if (NdkActivity.engineState == 2) {
            // While loading, touches are consumed and dropped, so nothing reaches native code and
            // no other handler gets them.
            if (activity.loadingCount > 0) {
                return true;
            } else {

                // isPrimary and packedCrds are captured now, but the pointer id and event param
                // are read from the event only when the queued runnable runs.
                final boolean isPrimary = event.isPrimary();

                // Worked example: x 300.4 and y -5.2 round to 300 and -5, y clamps to 0, giving
                // 300 << 16 = 19660800. Because & binds tighter than |, only y is masked to 16
                // bits; x is shifted unmasked, so an x above 32767 reaches the sign bit.
                final int x_t = Math.round(event.getX());
                final int y_t = Math.round(event.getY());

                // x in the high 16 bits, y in the low 16 bits, both clamped at 0
                final int packedCrds = (((x_t < 0) ? 0 : x_t) << 16) | (y_t >= 0 ? y_t : 0) & 0xffff;

                // Only the four listed actions reach native code. Others are consumed without being
                // sent. Codes sent are down 23/1284, move 24/1285, up 25/1286 and cancel 26/1295,
                // the first of each pair for the primary pointer.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_CANCEL:
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                if (isPrimary) {
                                    NativeMethods.OnEvent(NativeEventCodes.touchCancelPrimary, event.getPointerId(), (char) 0, packedCrds, event.getEventParam());
                                } else {
                                    NativeMethods.OnEvent(NativeEventCodes.touchCancelSecondary, event.getPointerId(), (char) 0, packedCrds, event.getEventParam());
                                }
                            }
                        });
                        break;

                    case MotionEvent.ACTION_DOWN:
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                if (isPrimary) {
                                    NativeMethods.OnEvent(NativeEventCodes.touchDownPrimary, event.getPointerId(), (char) 0, packedCrds, event.getEventParam());
                                } else {
                                    NativeMethods.OnEvent(NativeEventCodes.touchDownSecondary, event.getPointerId(), (char) 0, packedCrds, event.getEventParam());
                                }
                            }
                        });
                        break;
                    case MotionEvent.ACTION_MOVE:
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                if (isPrimary) {
                                    NativeMethods.OnEvent(NativeEventCodes.touchMovePrimary, event.getPointerId(), (char) 0, packedCrds, event.getEventParam());
                                } else {
                                    NativeMethods.OnEvent(NativeEventCodes.touchMoveSecondary, event.getPointerId(), (char) 0, packedCrds, event.getEventParam());
                                }
                            }
                        });
                        break;
                    case MotionEvent.ACTION_UP:
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                if (isPrimary) {
                                    NativeMethods.OnEvent(NativeEventCodes.touchUpPrimary, event.getPointerId(), (char) 0, packedCrds, event.getEventParam());
                                } else {
                                    NativeMethods.OnEvent(NativeEventCodes.touchUpSecondary, event.getPointerId(), (char) 0, packedCrds, event.getEventParam());
                                }
                            }
                        });
                        break;
                }
                // Every action is consumed once the engine is ready, including ones the switch
                // does not list.
                return true;
            }
        } else {
            // Declined before start-up finishes, so the caller sees the touch as not consumed.
            return false;
        }
    }

    @Override
    public boolean onTouchHover(TouchEvent event) {
        // Hover events are always consumed and never sent.
        return true;
    }

    @Override
    public boolean onKeyDownEvent(final int keyCode, final CrossKeyEvent event) {
        // Volume and back keys return false so the system can apply its default handling; search
        // is consumed and ignored.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }  else if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (NdkActivity.engineState != 2) {
            // Back has already returned false above, so this branch always yields false and every
            // remaining key is declined before start-up.
            return keyCode == KeyEvent.KEYCODE_BACK;
        } else if (activity.loadingCount > 0) {
            return true;
        } else if (event.getRepeatCount() > 0) {
            return true;
        } else {

            // The alt flag travels in the slot that touch events use for packed coordinates; the
            // key code goes in the char slot, keeping its low 16 bits, and the pointer is -1.
            final int altKey = event.isAltPressed() ? 1 : 0;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    NativeMethods.OnEvent(NativeEventCodes.keyDownEvent, -1, (char) keyCode, altKey, 0);
                }
            });
            return true;
        }
    }

    @Override
    public boolean onKeyUpEvent(final int keyCode, final CrossKeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }  else if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (activity.loadingCount > 0) {
            if (keyCode == KeyEvent.KEYCODE_BACK && activity.loadingBar == null)
                activity.getTools().minimize();
            // Unlike key-down, the loading check comes before the engine check, so during loading
            // every key-up that gets this far is consumed whatever the engine state.
            return true;
        } else if (NdkActivity.engineState != 2) {
            return false;
        } else {

            final int altKey = event.isAltPressed() ? 1 : 0;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    NativeMethods.OnEvent(NativeEventCodes.keyUpEvent, -1, (char) keyCode, altKey, 0);
                }
            });

            return true;
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttr) {
        KeyboardInputConnection connection = new KeyboardInputConnection(this);

        // Amazon devices get a visible-password text type, which keeps the keyboard from offering
        // suggestions.
        if (activity.getTools().isAmazon()) {
            outAttr.inputType = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            // Other devices get TYPE_NULL, which tells the keyboard the view is not a text editor.
            outAttr.inputType = InputType.TYPE_NULL;
        }
        outAttr.actionLabel = null;
        outAttr.imeOptions = EditorInfo.IME_ACTION_DONE;

        return connection;
    }

    public void startGame() {
        // Only a fully started engine is skipped here; the state moves to 1 later, on the UI
        // handler.
        if (NdkActivity.engineState == 2) return;

        combinationMeaning = activity.getSharedPreferences("GamePrefsFile", Context.MODE_PRIVATE).getInt("m_i21CombinationMeaning", -1);

        // Start-up takes two hops: the UI handler marks the state as 1, then initEngine runs
        // through queueEvent like the input events do.
        activity.getUiHandler().post(new Runnable() {
            public void run() {
                NdkActivity.engineState = 1;
                NdkInputHandler.this.queueEvent(new Runnable() {
                    public void run() {
                        initEngine();
                    }
                });
            }
        });
    }

    private void initEngine() {
        // The steps run in order on whatever thread queueEvent uses; the tools and ttfFont are set
        // up before NativeMethods.Init receives the paths, version and renderer.
        activity.sensors.NativeInit();

        activity.setKeepScreenOn(true);

        String appDirectory = activity.getAppDirectory();

        activity.getTools().Init();

        activity.ttfFont = new TTFAndroid();

        NativeMethods.Init(appDirectory,
                activity.getTools().getDocumentPath(),
                activity.getTools().getAppVersion(), renderer);

        NativeMethods.OnEvent(NativeEventCodes.initEvent, -1, (char) 0, 0, 0);

        NativeMethods.EnableDeviceSpecificFeatures(Build.DEVICE, Build.MODEL);


        if (activity.launchUrl != null)
            activity.getTools().setDLLaunchUrl(activity.launchUrl);

        if (activity.getGlView() != null)
            activity.scheduleImmersive();

        // Set last, so input stays blocked until every step above has run; if any step throws, the
        // state stays at 1.
        NdkActivity.engineState = 2;
    }

    @Override
    public void onPause() {
        activePointerId = -1;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    boolean isSoftKeyboardPresent() {
        return this.hasSoftKeyboard;
    }

}
