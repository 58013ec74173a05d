package com.renverel.android.tools.view;

/**
 * View wrapper interface. This interface helps encapsulating Android's views
 * into Java wrapper classes.
 *
 */
public interface IView
{
    /**
     * Add this view to the app's root layout
     */
    public void add();
    
    /**
     * Remove this view from the app's root layout
     */
    public void remove();
    
    /**
     * @return The displayed view width in pixels
     */
    public int getWidth();
    
    /**
     * @return The displayed view height in pixels
     */
    public int getHeight();
    
    /**
     * Events map on IView
     */
    public interface IViewEvents{}
}
