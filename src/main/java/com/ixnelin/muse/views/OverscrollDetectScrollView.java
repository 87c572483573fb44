/*
 * Turns a pull past the top of a scroll view into a collapse signal for an ExpandCollapseListener.
 * A touch that starts while the content sits at the top arms a collapse. onOverScrolled then calls
 * collapseDetails and collapseDetailsFinished once the scroll reports position 0 during that same
 * touch, unless the gesture first moved the content away from the top. lastPosition carries the
 * last scroll offset from onOverScrolled to the next touch-down, and setLastPosition lets callers
 * seed it.
 */
package com.ixnelin.muse.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.ixnelin.muse.listeners.ExpandCollapseListener;

public class OverscrollDetectScrollView extends ScrollView {
    private static String LOG_TAG="OverscrollDetectScrollView";

    private ExpandCollapseListener listener;
    private boolean isTouching = false;
    private boolean collapseFlag = false;
    private int lastPosition = 0;
    private boolean cancelCollapse = false;

    private boolean enabled = true;
    
    public OverscrollDetectScrollView(Context context) {
        super(context);
    }

    public OverscrollDetectScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overrides without calling super, so the framework's enabled state is untouched and only
     * collapse detection is switched; scrolling still works while this is false.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }
    public void setExpandCollapseListener(ExpandCollapseListener listener) {
        this.listener = listener;
    }
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if(enabled) {
            if(collapseFlag && scrollY == 0 && isTouching) {
                if(!cancelCollapse && listener != null) {
                    listener.collapseDetails();
                    listener.collapseDetailsFinished();
                }
                collapseFlag =false;
            }
            else if(collapseFlag && isTouching) {
                // Any scroll away from the top during an armed touch cancels it, so returning to 0
                // later in that gesture does not collapse; dragging from 0 to 120 and back to 0
                // fires nothing.
                cancelCollapse = true;
            }
            // Negative offsets are clamped to 0, so the next touch-down treats them as being at
            // the top.
            lastPosition = scrollY < 0 ? 0 : scrollY;
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!enabled)
            return super.onTouchEvent(ev);
        
        final int action = ev.getAction();
        // ACTION_MASK strips the pointer index bits, so multi-touch variants match the base
        // actions.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                isTouching = true;

                // Only a gesture that starts at the top may collapse; starting lower both disarms
                // and cancels.
                if(lastPosition == 0) {
                    collapseFlag = true;
                    cancelCollapse = false;
                }
                else {
                    cancelCollapse = true;
                    collapseFlag = false;
                }
                // the down event is passed on to the scroll view below
                break;
            }
            case MotionEvent.ACTION_UP:
                isTouching = false;
                break;
        }
       
        return super.onTouchEvent(ev);
    }
}
