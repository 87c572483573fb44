/*
 * Builds the intro walkthrough, help and about activities directly with Robolectric and checks
 * what each shows, without a server session. The intro test moves the pager through its
 * radio-button indicators and by setting the page directly. The help test reads the URL its
 * WebView last loaded. The about test reads the composed name and version text.
 */
package com.ixnelin.muse;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixnelin.muse.activities.AboutActivity;
import com.ixnelin.muse.activities.HelpActivity;
import com.ixnelin.muse.activities.IntroActivity;
import com.ixnelin.muse.views.ViewPagerContainer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other version's walkthrough, help and about screens. */
public class OldScreensTest extends AppTest {

    @Test
    public void introIndicatorJumpsToPageAndLastPageEndsWalkthrough() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class)).setup().get();
        ViewPager pager = ((ViewPagerContainer) intro.findViewById(R.id.introscreen_image_pager_container)).getViewPager();
        RadioGroup indicators = (RadioGroup) intro.findViewById(R.id.intro_page_indicator_radiogroup);
        // One indicator for each of the three walkthrough pages.
        assertEquals(3, indicators.getChildCount());

        indicators.getChildAt(2).performClick();
        // Clicking an indicator moves the pager to the same index and checks that button.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(((RadioButton) indicators.getChildAt(2)).isChecked());
        assertFalse(intro.isFinishing());

        // Index 3 lies past the last indicated page, and moving there finishes the activity, which
        // ends the walkthrough.
        pager.setCurrentItem(3);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void helpLoadsTheHelpPageOfThisMachine() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView page = (WebView) help.findViewById(R.id.helpWV);
        assertEquals(help.getString(R.string.help_url), shadowOf(page).getLastLoadedUrl());
        // The help URL resource must point at the local test server's port.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://localhost:18089/"));
        // The title is read from the custom action bar view rather than from the activity label.
        assertEquals("Help", ((TextView) help.getActionBar().getCustomView().findViewById(R.id.action_bar_title_textview)).getText().toString());
    }

    @Test
    public void aboutShowsAppNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Muse v1.0", ((TextView) about.findViewById(R.id.about_textview)).getText().toString());
    }
}
