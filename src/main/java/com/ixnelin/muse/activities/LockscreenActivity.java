/*
 * Acts on requests from the lock screen. A "museFinishActivity" broadcast closes it, first opening
 * a URL or handing a package to HomeActivity when the broadcast carries one. Bus events share a
 * package link or open a URL. The receiver and the bus subscription both stay registered from
 * onCreate to onDestroy, so they keep reacting while the activity is stopped.
 */
package com.ixnelin.muse.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ixnelin.muse.R;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.OpenUrlRequestEvent;
import com.ixnelin.muse.events.SharePackageRequestEvent;

import de.greenrobot.event.Subscribe;

public class LockscreenActivity extends AppCompatActivity {


    private static String LOG_TAG = "LockscreenActivity";
    /**
     * Set when a finish broadcast arrives and cleared on resume or on a new intent. In the shown
     * code it is only logged.
     */
    private boolean gotFinishedEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(finishReceiver, new IntentFilter("museFinishActivity"));
        MuseApplication.globalEventBus().register(this);
        Log.d(LOG_TAG, "starting up lockscreen activyt");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "called on resume");
        gotFinishedEvent = false;
    }

    /**
     * A non-null targetUrl takes precedence over a musePackage extra. The package path starts
     * HomeActivity with clear-top and single-top, so an existing instance receives it in
     * onNewIntent and opens the package details from there. Either way the activity then finishes,
     * and overridePendingTransition(0, 0) removes the exit animation.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "got finish receiver event:" + gotFinishedEvent);
            gotFinishedEvent = true;
            if (intent.getExtras() != null && intent.getStringExtra("targetUrl")!=null) {
                String url = intent.getStringExtra("targetUrl");
                Log.d(LOG_TAG, "sending to other url:" + url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse(url));
                startActivity(i);
            } else if (intent.getExtras() != null && intent.hasExtra("musePackage")) {
               Log.d(LOG_TAG, "got the package in the intent");
                Intent i = new Intent(context, HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP
                    |Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("musePackage", intent.getSerializableExtra("musePackage"));
                i.putExtra("museProduct", intent.getSerializableExtra("museProduct"));
                i.putExtra("showShoppingCart", true);
                startActivity(i);
            }
            finish();
            overridePendingTransition(0, 0);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "called ondestroy");
        // Undoes both registrations made in onCreate.
        unregisterReceiver(finishReceiver);
        MuseApplication.globalEventBus().unregister(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        gotFinishedEvent = false;
        Log.d(LOG_TAG, "calling on new intent");
    }

    @Subscribe
    public void onSharePackageRequestEvent(SharePackageRequestEvent event){
        Log.d(LOG_TAG, "got share package request event");
        if (event.getMusePackage() != null) {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = this.getResources().getString(R.string.share_base_url)
                    + "/s/" + event.getMusePackage().id;
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this content from Muse!");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
            MuseApplication.globalEventBus().cancelEventDelivery(event);
        } else {
            Log.d(LOG_TAG, "The muse package was null. not sharing.");
        }
        MuseApplication.globalEventBus().cancelEventDelivery(event);
    }

    @Subscribe
    public void onOpenUrlRequestEvent(OpenUrlRequestEvent event){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(event.getUrl()));
        startActivity(i);
    }
}
