/*
 * Gives the soft keyboard a way into a view that keeps no text buffer. Committed text goes to the
 * base class one character at a time, and the base class turns each character into key events and
 * passes them to sendKeyEvent. That method hands each event to the view's dispatchKeyEvent, and
 * its result says whether the event was handled.
 */
package com.ea.ironmonkey;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * Input connection of the game view, which is no text editor: text committed by the soft keyboard
 * is turned into key events, and every key event goes straight to the game view.
 */
public class KeyboardInputConnection extends BaseInputConnection
{
    private final View view;

    public KeyboardInputConnection(View view)
    {
        // false: the connection is not a full editor.
        super(view, false);
        this.view = view;
    }

    /**
     * One character at a time, so that each becomes its own key events: the base class sends text
     * of more than one character as a single ACTION_MULTIPLE event, which the game view ignores.
     */
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition)
    {
        for (int i = 0; i < text.length(); i++) {
            super.commitText(text.subSequence(i, i + 1), newCursorPosition);
        }
        return true;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event)
    {
        return view.dispatchKeyEvent(event);
    }
}
