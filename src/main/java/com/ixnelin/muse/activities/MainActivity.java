/*
 * Launch step that sends users who finished the intro to HomeActivity and everyone else to
 * SplashScreenActivity.
 */
package com.ixnelin.muse.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixnelin.muse.util.SharedPreferencesUtil;

public class MainActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (SharedPreferencesUtil.didCompleteIntro(getApplicationContext())) {
      Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
      startActivity(mainIntent);
    } else {
      Intent onboardIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
      startActivity(onboardIntent);
    }

    // Finishing right away keeps this activity out of the back stack.
    finish();
  }
}
