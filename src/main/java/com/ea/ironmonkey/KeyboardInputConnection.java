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
        super(view, false);
        this.view = view;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event)
    {
        return view.dispatchKeyEvent(event);
    }
}
