/*
 * Static wrappers over two native calls. beginEvent records the start of a named event with kind
 * and flags 1, optionally with a category, and endEvent records a duration end with flags 1.
 * Callers pair them, as runRequest and copyStream do around their work.
 */
package com.ea.games.simsfreeplay;

public final class EventRecorder
{
	public static void beginEvent(String threadName, String eventName)
	{
		recordEvent(1, 1, threadName, eventName, null, null);
	}
	
	public static void beginEvent(String threadName, String eventName, String eventCategory)
	{
		recordEvent(1, 1, threadName, eventName, eventCategory, null);
	}
	
	public static void endEvent()
	{
		recordEventDurationEnd(1);
	}
	
	private static native void recordEvent(int eventKind, int eventFlags, String threadName, String eventName, String eventCategory, String userObject);
	private static native void recordEventDurationEnd(int eventFlags);
}
