/*
 * Holds work back until the GL surface exists, then runs it on the GL thread in the order it was
 * given. After that, new work runs at once on the caller's thread.
 */
package com.renverel.android.main.crossActivity;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer base: tasks given to runWhenReady run on the GL thread once the surface exists.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {

	/**
	 * When set, each frame is drawn with a red alpha overlay.
	 */
	protected volatile boolean showRedOverlay = false;

	private boolean surfaceReady = false;
	private final ArrayList<Runnable> readyTasks = new ArrayList<Runnable>();

	public final void runWhenReady(Runnable task) {
		synchronized (readyTasks) {
			if (!surfaceReady) {
				readyTasks.add(task);
				return;
			}
		}
		task.run();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		final ArrayList<Runnable> tasks;
		// The queue is copied and emptied under the lock and run after the lock is released. A
		// task can therefore call runWhenReady itself, which then runs the new task directly.
		synchronized (readyTasks) {
			surfaceReady = true;
			tasks = new ArrayList<Runnable>(readyTasks);
			readyTasks.clear();
		}
		for (Runnable task : tasks) {
			task.run();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}
}
