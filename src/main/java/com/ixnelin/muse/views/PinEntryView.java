/*
 * Provides a four-digit PIN keypad that checks entries against an expected PIN and reports the
 * outcome to a PinEntryListener. Each digit tap appends to currentPin and reveals one entry dot.
 * Reaching the expected PIN confirms automatically after a short delay, while the confirm button
 * checks whatever has been entered and reports success or failure. The delete button removes the
 * last digit and restores the prompt, and cancel only notifies the listener. The expected PIN is
 * "0000" until updatePin loads the saved one, and reset clears the entry for another attempt.
 */
package com.ixnelin.muse.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.listeners.PinEntryListener;
import com.ixnelin.muse.util.SharedPreferencesUtil;

public class PinEntryView extends RelativeLayout {
    private static final String LOG_TAG = "Muse:PinEntryView";
    /**
     * Digits entered so far, at most MAX_CHARS long; its length matches the number of dots the key
     * handlers have made visible.
     */
    private String currentPin = "";
    private Button[] buttons = new Button[10];
    private ImageView[] dots;
    private ImageButton imageButton;
    private TextView messageTextView;
    private ImageButton deleteEntryButton;
    private ImageButton confirmButton;
    private ImageButton cancelButton;
    private PinEntryListener listener;
    /**
     * initDots binds exactly four dot views, so this limit and the layout's dots must change
     * together; a larger value would leave null slots that a digit tap would dereference.
     */
    private int MAX_CHARS = 4;

    /**
     * The expected PIN keeps this value until updatePin reads the saved one.
     */
    private String myPin = "0000";

    /**
     * True while a new PIN is being entered (PinEntryActivity's set mode): a full entry is then no
     * bad passcode.
     */
    private boolean newPinEntry = false;

    /**
     * Gives empty bodies for pinConfirmed, pinFailed and pinCancelled, so a subclass overrides
     * only the callbacks it needs.
     */
    public abstract static class AbstractPinEntryListener implements PinEntryListener {
        public void pinConfirmed() {

        }
        public void pinFailed() {

        }
        public void pinCancelled() {

        }
    }
    public PinEntryView(Context context) {
        super(context);
        init();
    }

    public PinEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinEntryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /*
     * Allows a listener to be associated so that state changes can be tracked.
     */
    public void setPinEntryListener(PinEntryListener listener) {
        this.listener = listener;
    }

    private void init() {
        inflate(getContext(), R.layout.pin_entry_view, this);

        initMessage();
        initButton();
        initDots();
        initDeleteButton();
        initConfirmButton();
        initCancelButton();
    }

    private void initMessage() {
        messageTextView = (TextView) findViewById(R.id.message);
    }

    private void initDeleteButton() {
        deleteEntryButton = (ImageButton) findViewById(R.id.delete_pin_entry_button);
        deleteEntryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                messageTextView.setText(getResources().getString(R.string.pin_enter_passcode));
                deleteChar();
            }
        });
        final View parent = (View) deleteEntryButton.getParent();
        // A hit rectangle has no real bounds until layout has run, so the expansion is posted to
        // the parent's queue. It grows the delete button's touch area by button_touch_expand on
        // every side. A view holds a single touch delegate, so this one replaces any other
        // delegate on the parent.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                deleteEntryButton.getHitRect(r);

                float expansion = getResources().getDimension(R.dimen.button_touch_expand);

                r.top -= expansion;
                r.bottom += expansion;
                r.left -= expansion;
                r.right += expansion;

                parent.setTouchDelegate(new TouchDelegate(r, deleteEntryButton));
            }
        });

    }

    private void initConfirmButton() {
        confirmButton = (ImageButton) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the digit keys, this compares the whole entry, so a partial or empty
                // entry reports pinFailed.
                if (currentPin.equals(myPin)) {
                    if(listener != null) {
                        listener.pinConfirmed();
                    }
                } else {
                    if(listener != null) {
                        listener.pinFailed();
                    }
                }
            }
        });
    }

    private void initCancelButton() {
        cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    Log.d(LOG_TAG, "calling pin cancelled on the listener");
                    listener.pinCancelled();
                }
            }
        });
    }

    private void initButton() {

        bindButtons(R.id.num_zero_button, 0);
        bindButtons(R.id.num_one_button, 1);
        bindButtons(R.id.num_two_button, 2);
        bindButtons(R.id.num_three_button, 3);
        bindButtons(R.id.num_four_button, 4);
        bindButtons(R.id.num_five_button, 5);
        bindButtons(R.id.num_six_button, 6);
        bindButtons(R.id.num_seven_button, 7);
        bindButtons(R.id.num_eight_button, 8);
        bindButtons(R.id.num_nine_button, 9);

    }
    private void initDots() {
        dots = new ImageView[MAX_CHARS];
        dots[0] = ((ImageView) findViewById(R.id.entry_dot_one));
        dots[1] = ((ImageView) findViewById(R.id.entry_dot_two));
        dots[2] = ((ImageView) findViewById(R.id.entry_dot_three));
        dots[3] = ((ImageView) findViewById(R.id.entry_dot_four));
    }

    private void bindButtons(final int buttonId, final int digit) {
        ViewGroup button = (ViewGroup) findViewById(buttonId);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps past the limit are ignored, which keeps currentPin no longer than the dot
                // array.
                if (currentPin.length() >= MAX_CHARS) {
                    Log.d(LOG_TAG, "Max chars");
                } else {
                    // String concatenation appends the digit as its decimal character: "12" plus 3
                    // gives "123", and dots[2] becomes visible.
                    currentPin += digit;
                    dots[currentPin.length() - 1].setVisibility(View.VISIBLE);
                    // A match confirms without pressing confirm; the listener call is posted to
                    // the tapped key with a 50 ms delay instead of running inside the click.
                    if (currentPin.equals(myPin)) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.pinConfirmed();
                                }
                            }
                        }, 50);
                    }
                    else if(currentPin.length() == MAX_CHARS && !newPinEntry) {
                        messageTextView.setText(getResources().getString(R.string.pin_bad_passcode));
                    }
                }
            }
        });
    }

    private void deleteChar() {
        // Deleting from an empty entry only logs.
        if (currentPin.length() == 0) {
            Log.d(LOG_TAG, "already empty");
        } else {
            currentPin = currentPin.substring(0, currentPin.length() - 1);
            // After trimming, the new length is the index of the dot to hide: "123" becomes "12"
            // and dots[2] is hidden.
            dots[currentPin.length()].setVisibility(View.GONE);
            Log.d(LOG_TAG, "THE pin code length is:" + currentPin.length());
        }
    }
    
    /**
     * Clears the entry and hides every dot; the message text is left unchanged.
     */
    public void reset() {
        currentPin = "";
        for (int i = 0; i < dots.length; i++)
            dots[i].setVisibility(View.GONE);
    }
    public void updatePin() {
        myPin = SharedPreferencesUtil.getPin(getContext());
    }

    /**
     * New-PIN mode only suppresses the full-length mismatch message; the digit keys still
     * auto-confirm when the entry equals myPin.
     */
    public void setNewPinEntry(boolean newPinEntry) {
        this.newPinEntry = newPinEntry;
    }

    /**
     * Returns the digits entered so far, which may be fewer than MAX_CHARS.
     */
    public String getCurrentPin() {
        return currentPin;
    }
}
