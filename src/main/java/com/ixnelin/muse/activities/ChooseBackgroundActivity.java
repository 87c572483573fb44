package com.ixnelin.muse.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixnelin.muse.R;
import com.ixnelin.muse.fragments.ChooseBackgroundFragment;

/**
 * Hosts the cover wallpaper chooser for the settings screen.
 */
public class ChooseBackgroundActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_background);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ChooseBackgroundFragment()).commit();
        }
    }
}
