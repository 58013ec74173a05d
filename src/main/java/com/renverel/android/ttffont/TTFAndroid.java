package com.renverel.android.ttffont;

import java.util.ArrayList;

/**
 * Android TTF Font implementation using Android APIs.<br>
 * 
 * @see #obtainSurface(int, char)
 * @see #createTTFFont(String, float)
 * @see #createFontByFontFamily(String, int, float)
 * 
 * @see #getGlyphAdvance(int, char)
 * @see #getGlyphMetrics(int, char)
 * 
 * @see #getFontAscent(int)
 * @see #getFontDescent(int)
 * @see #getFontHeight(int)
 * 
 * @see #destroyTTFFont(int)
 */
public final class TTFAndroid {
    
    /// handle exception
    public static final class HandleException extends RuntimeException {
        
        /**
         * Zero-based list index of the rejected handle, that is, the handle minus 1.
         */
        public int index;
        
        /**
         * Size of the paint list when the handle was rejected.
         */
        public int count;
        
        HandleException(final int index, final int count) {
            super("TTFHandle Exception: " + index + " of " + count);
            this.index = index;
            this.count = count;
        }
    }
    
    /// Paints of the created fonts; a handle is the index plus 1, destroyed fonts leave null.
    private final ArrayList<android.graphics.Paint> paints;
    
    /**
     * Scratch buffers shared by every glyph query; each call overwrites what the previous call
     * left here.
     */
    private final char[] charBuffer = new char[1];
    
    private final float[] advanceBuffer = new float[1];
    
    private final android.graphics.Rect textBounds 
        = new android.graphics.Rect();
    
    private final android.graphics.Canvas canvas = new android.graphics.Canvas();  
    
    /**
     * Constructor
     */
    public TTFAndroid() {
        this.paints = new ArrayList<android.graphics.Paint>();
        
        this.NativeInit();
    }
    
    /**
     * Create a TTF font by absolute path.<br>
     * 
     * DO NOT set system fonts path as font path, use 
     * {@link #createFontByFontFamily(String, int, float)} instead.
     * 
     * @param path absolute path of the font
     * @param size font size in float
     * 
     * @return the handle of the font based on 1. 0 means can't get the font.
     * 
     * @see #createFontByFontFamily(String, int, float)
     */
    public synchronized int createTTFFont(final String path, final float size) {
        // 0 is never a valid handle because handles start at 1, so callers can test for failure
        // with 0.
        if (!new java.io.File(path).isFile())
        {
            return 0;
        }
        return createFontByTypeface(android.graphics
                .Typeface.createFromFile(path), size);
    }
    
    /**
     * Create a TTF font by {@link android.graphics.Typeface#create(String, int)}.
     * 
     * @param familyName font family name
     * @param style font style. <br>
     *              0: default.<br>
     *              1: bold.<br>
     *              2: italic.<br>
     *              3: bold & italic.
     * @param size font size in float
     * 
     * @return the handle of the font based on 1.
     * 
     * @see #createTTFFont(String, float)
     */
    public synchronized int createFontByFontFamily(final String familyName, 
            final int style, final float size)
    {
        return createFontByTypeface(android.graphics
                .Typeface.create(familyName, style), size);
    }
    
    /**
     * Create a TTF font for internal usage.
     * 
     * @param typeface android typeface
     * @param size size float
     * 
     * @return index of font handle in the internal list based on 1.
     * 
     * @see #createTTFFont(String, float)
     * @see #createFontByFontFamily(String, int, float)
     */
    private synchronized int createFontByTypeface(android.graphics.Typeface typeface, float size)
    {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        // Opaque white, so the rendered surface carries the glyph's coverage in its alpha channel.
        paint.setColor(android.graphics.Color.WHITE);
        paint.setAntiAlias(true);
        
        int ret = 0;
        
        // reuse the last free slot, if any
        for (int i = this.paints.size() - 1; i >= 0; --i) {
            if (this.paints.get(i) == null) {
                ret = i + 1;
                break;
            }
        }
        if (0 == ret) {
            this.paints.add(paint);
            // The handle is the new size, i.e. index plus 1; with 3 paints already stored, the new
            // handle is 4.
            ret = paints.size();
        } 
        else {
            this.paints.set(ret - 1, paint);
        }
        
        return ret;
    }
    
    /**
     * Destroy a TTF font by its handle.<br>
     * Do not use a TTF font after it is destroyed.
     * @param handle the handle of the font based on 1
     * 
     * @see #createTTFFont(String, float)
     * @see #createFontByFontFamily(String, int, float)
     */
    public synchronized void destroyTTFFont(int handle)
    {
        // Keeps the slot as null so other handles keep their indexes; a handle of 0 or beyond the
        // list size makes the list throw IndexOutOfBoundsException.
        this.paints.set(handle - 1, null);
    }
    
    /**
     * Obtain TTF surface for a char. Surface is represents by 4-byte pixels 
     * rectangle contains alpha
     * 
     * @param handle font handle.
     * @param c char.
     * @return bitmap as surface. null if the glyph is empty or the surface
     *         could not be obtained.
     *         
     * @see #getSurfacePixels(android.graphics.Bitmap)
     * @see #getGlyphMetrics(int, char)
     */
    public android.graphics.Bitmap obtainSurface(int handle, char c)
    {
        try {
            android.graphics.Paint textPaint = this.getPaint(handle);
            
            this.charBuffer[0] = c;
            // Bounds are relative to the baseline origin, so top is negative above the baseline.
            textPaint.getTextBounds(this.charBuffer, 0, 
                this.charBuffer.length, this.textBounds);
            
            int width = this.textBounds.width();
            int height = this.textBounds.height();
            
            // Glyphs with empty bounds, such as a space, give no surface, because a zero-sized
            // bitmap cannot be created.
            if (0 != width && 0 != height) {
                android.graphics.Bitmap surface
                    = android.graphics.Bitmap.createBitmap(
                    width, height, android.graphics.Bitmap.Config.ARGB_8888);
                
                this.canvas.setBitmap(surface);
                // Shifts the glyph so its bounds start at pixel (0,0): with bounds left=1,
                // top=-10, right=8, bottom=3 the bitmap is 7x13 and the text is drawn at (-1, 10).
                this.canvas.drawText(
                    this.charBuffer, 0, 1, 
                    -this.textBounds.left, height - this.textBounds.bottom, 
                    textPaint);
                
                return surface;
            }
        }
        catch (Exception e) {
            // Any failure, including a HandleException for a destroyed font, is logged and turned
            // into a null result.
            android.util.Log.e("TTFAndroid", "obtainSurface", e);
        }
        return null;
    }
    
    /**
     * Get pixels data from a surface.
     * 
     * @param surface Bitmap obtained from obtainSurface.
     * @return pixels data for creating the surface
     * 
     * @see #obtainSurface(int, char)
     */
    public int[]  getSurfacePixels(android.graphics.Bitmap surface)
    {
        // One int per ARGB_8888 pixel, so the array holds exactly the bitmap's pixel bytes.
        int[] pixels = new int[surface.getWidth() * surface.getHeight()];
        
        surface.copyPixelsToBuffer(java.nio.IntBuffer.wrap(pixels));
        
        return pixels;
    }

    /**
     * Get the metrics of a char.<br>
     * Each value is offset by 32768 and stored in 16 bits:<br>
     * bits 0-15: left of the text bounds.<br>
     * bits 16-31: right of the text bounds.<br>
     * bits 32-47: negated bottom of the text bounds.<br>
     * bits 48-63: negated top of the text bounds.<br>
     * 
     * @param handle the handle of the font
     * @param c char to get metrics
     * @return
     *    A 64-bit combination of all the information above.
     *    
     * @see #getGlyphAdvance(int, char)
     * @see #obtainSurface(int, char)
     */
    public long getGlyphMetrics(int handle, char c) {
        long ret = 0;
        
        android.graphics.Paint textPaint = this.getPaint(handle);
        this.charBuffer[0] = c;
        textPaint.getTextBounds(this.charBuffer, 0, this.charBuffer.length, 
            this.textBounds);
        
        // The 32768 offset maps -32768..32767 into 0..65535; fields are not masked, so values
        // outside that range spill into the next field. Example: left=-2 gives 32766.
        ret = (0L + 32768L + this.textBounds.left) << 0L;
        ret |= (0L + 32768L + this.textBounds.right) << 16L;
        // Bottom and top are negated so the fields grow upward: bottom=3 gives 32765, top=-10
        // gives 32778.
        ret |= (0L + 32768L - this.textBounds.bottom) << 32L;
        ret |= (0L + 32768L - this.textBounds.top) << 48L;
        
        return ret;
    }
    
    /**
     * Get the advance of a char.<br>
     * 
     * @param textHandle the handle of the font
     * @param c char to get advance
     * @return advance in float
     */
    public float getGlyphAdvance(int textHandle, char c) {
        android.graphics.Paint textPaint = this.getPaint(textHandle);
        this.charBuffer[0] = c;
        // Writes one width per char, so only element 0 is filled.
        textPaint.getTextWidths(this.charBuffer, 0, 1, this.advanceBuffer);
        return this.advanceBuffer[0];   
    }
    
    /**
     * Get the ascent<br>
     * 
     * @param textHandle the handle of the font
     * @return the ascent of the font in float
     * 
     * @see #getFontDescent(int)
     */
    public float getFontAscent(int textHandle) {
        // Android reports ascent as negative above the baseline; it is negated and scaled by 1.2,
        // so an ascent of -20 gives 24.
        return -this.getPaint(textHandle).getFontMetrics().ascent * 1.2F;
    }
    
    /**
     * Get the descent<br>
     * 
     * @param textHandle the handle of the font
     * @return the descent of the font in float
     * 
     * @see #getFontAscent(int)
     */
    public float getFontDescent(int textHandle) {
        // Descent is positive below the baseline, so this returns a negative value: a descent of 5
        // gives -5.
        return -this.getPaint(textHandle).getFontMetrics().descent * 1.0F;
    }
    
    /**
     * Get the font height<br>
     * 
     * @param textHandle the handle of the font
     * @return the height of the font in float
     * 
     * @see #getFontDescent(int)
     * @see #getFontAscent(int)
     */
    public float getFontHeight(int textHandle) {
        android.graphics.Paint.FontMetrics metrics 
        = this.getPaint(textHandle).getFontMetrics();
        // Equals getFontAscent minus getFontDescent: ascent -20 and descent 5 give 24 + 5 = 29.
        return Math.abs(metrics.ascent * 1.2F) + Math.abs(metrics.descent * 1.0F);
    }
    
    /**
     * Check whether a glyph exist. Below Android API 23 the text bounds are
     * compared with those of an unassigned character.<br>
     * 
     * @param textHandle the handle of the font
     * @param glyph glyph string
     * @return true if the glyph exist false otherwise
     */
    public boolean hasGlyph(int textHandle, String glyph) {
        android.graphics.Paint paint = getPaint(textHandle); 
        
        // Paint.hasGlyph exists only from API 23.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return paint.hasGlyph(glyph);
        }
        else {
            android.graphics.Rect rectNotdef = new android.graphics.Rect();
            // Only the bounds are compared; a glyph whose bounds equal this reference character's
            // bounds is reported as absent.
            paint.getTextBounds("\u0978", 0, 1, rectNotdef);
            android.graphics.Rect rectGlyph = new android.graphics.Rect();
            paint.getTextBounds(glyph, 0, glyph.length(), rectGlyph);
            return !rectGlyph.equals(rectNotdef);
        }
    }
    
    /**
     * Actually get a paint.<br>
     * It throws a HandleException when the handle refers to a destroyed font.<br>
     * 
     * @param handle the handle of the font
     * @return paint
     */
    public final android.graphics.Paint getPaint(int handle) {
        // A handle of 0 or beyond the list size throws IndexOutOfBoundsException here instead of
        // HandleException.
        android.graphics.Paint paint = this.paints.get(handle - 1);
        if (null == paint) {
            throw new TTFAndroid.HandleException(handle - 1, this.paints.size());
        }
        return paint;
    }
    
    /**
     * init TTFAndroid natively<br>
     */
    native void NativeInit();  
}
