// Stand-in for the Tango device service (a device, not rebuilt): the overlay's layout.
package com.google.atap.tango.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TangoUxLayout extends FrameLayout {
    public TangoUxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
