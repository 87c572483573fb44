package com.ixnelin.muse.activities;

import android.content.Intent;

import com.ixnelin.muse.util.SharedPreferencesUtil;

/**
 * First-run screen: the intro walkthrough, whose end records the intro as done and opens the home
 * screen.
 */
public class SplashScreenActivity extends IntroActivity {

    @Override
    protected void skipIntro() {
        SharedPreferencesUtil.setCompletedIntro(this);
        startActivity(new Intent(this, HomeActivity.class));
        super.skipIntro();
    }
}
