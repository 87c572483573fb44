package com.ixnelin.muse.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.ixnelin.muse.R;
import com.ixnelin.muse.SettingsFragment;
import com.ixnelin.muse.util.SharedPreferencesUtil;
import com.ixnelin.muse.views.PinEntryView;

/**
 * Sets a new PIN or verifies the stored one (extra "mode"), answering the settings screen with
 * its RESULT_OK or RESULT_CANCELED.
 */
public class PinEntryActivity extends AppCompatActivity {

    public static final int SET_PIN_MODE = 1;
    public static final int VERIFY_MODE = 2;

    private PinEntryView pinEntryView;
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_entry);

        mode = getIntent().getIntExtra("mode", VERIFY_MODE);
        pinEntryView = new PinEntryView(this);
        ((ViewGroup) findViewById(R.id.container)).addView(pinEntryView);
        // In set mode the view keeps its default PIN, so every other full entry is reported as
        // failed and taken as the new PIN.
        if (mode == VERIFY_MODE) {
            pinEntryView.updatePin();
        } else {
            pinEntryView.setNewPinEntry(true);
        }

        pinEntryView.setPinEntryListener(new PinEntryView.AbstractPinEntryListener() {
            @Override
            public void pinConfirmed() {
                pinAccepted();
            }

            @Override
            public void pinFailed() {
                if (mode == SET_PIN_MODE && pinEntryView.getCurrentPin().length() == 4) {
                    pinAccepted();
                }
            }

            @Override
            public void pinCancelled() {
                setResult(SettingsFragment.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void pinAccepted() {
        if (mode == SET_PIN_MODE) {
            SharedPreferencesUtil.setPin(this, pinEntryView.getCurrentPin());
        }
        setResult(SettingsFragment.RESULT_OK);
        finish();
    }
}
