package com.ixnelin.muse;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ixnelin.muse.activities.HomeActivity;
import com.ixnelin.muse.managers.UserManager;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** HomeActivity as MainActivity opens it, once the app holds its (anonymous) user. */
public abstract class HomeScreen extends AppTest {

    protected HomeActivity openHome() throws Exception {
        waitFor(() -> UserManager.instance().loggedInUser() != null);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Taps the drawer row at position (0 is the header) and returns the intent it started, if any. */
    protected static Intent tapDrawer(HomeActivity home, int position) throws Exception {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        waitFor(() -> true);
        return shadowOf(home).getNextStartedActivity();
    }

    protected static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
