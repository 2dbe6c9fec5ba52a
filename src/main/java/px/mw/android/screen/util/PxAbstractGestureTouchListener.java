/*
 * Turns raw touch events on a view into gesture callbacks: onTouch feeds each event to a detector
 * built around this listener, so subclasses override only the gestures they need.
 */
package px.mw.android.screen.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

public abstract class PxAbstractGestureTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener
{
    private GestureDetectorCompat gestureDetector = null;
    
    public PxAbstractGestureTouchListener(View listenedToView)
    {
        this.gestureDetector = new GestureDetectorCompat(listenedToView.getContext(), this);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent)
    {
        return this.gestureDetector.onTouchEvent(motionEvent);
    }
    
    @Override
    public boolean onDown(MotionEvent e)
    {
        // Returning true here is required, because otherwise the detector drops the rest of the
        // gesture and no scroll or fling reaches subclasses.
        return true;
    }
}
