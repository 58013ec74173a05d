package com.renverel.android.fmod;

/**
 * Java side of the engine's sound player.
 */
public final class FModPlayer {

    /**
     * Pauses or resumes every sound the engine plays.
     */
    public static native void setPaused(boolean paused);
}
