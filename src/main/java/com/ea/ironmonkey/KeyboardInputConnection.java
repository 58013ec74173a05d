package com.ea.ironmonkey;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * Input connection of the game view, which is no text editor: text committed by the soft keyboard
 * is sent to the view as key events.
 */
public class KeyboardInputConnection extends BaseInputConnection
{
    public KeyboardInputConnection(View view)
    {
        super(view, false);
    }
}
