package com.ixnelin.muse.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * Search text view that recognizes when the microphone button inside it has been tapped.
 */
public class SearchEntryView extends AutoCompleteTextView {

    private SearchEntryActionHandler actionHandler;


    public SearchEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Tints the field's background with translucent white; SRC_ATOP keeps the background's own
        // shape and alpha.
        getBackground().setColorFilter(Color.parseColor("#77FFFFFF"), PorterDuff.Mode.SRC_ATOP);
    }

    public void setActionHandler(SearchEntryActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_RIGHT = 2;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Index 2 is the right drawable, because getCompoundDrawables returns left, top,
            // right, bottom.
            Drawable compoundDrawableRight = getCompoundDrawables()[DRAWABLE_RIGHT];
            if (compoundDrawableRight != null) {
                int x = (int) event.getX();
                int rightX = getWidth() - compoundDrawableRight.getBounds().width();
                // A press whose view-relative x lies past the right edge minus the icon width counts as a
                // voice-search tap.
                if (x > rightX) {
                    // Voice search was pressed
                    if (actionHandler != null) {
                        actionHandler.tappedVoiceSearchButton();
                        // The event is consumed only when a handler exists; otherwise it falls
                        // through to normal text handling.
                        clearFocus();
                        return true;
                    }

                }
            }
        }
        return super.onTouchEvent(event);
    }

    public interface SearchEntryActionHandler {
        public void tappedVoiceSearchButton();
    }
}
