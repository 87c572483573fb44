/*
 * Tests the settings screen inside HomeActivity, which is opened by tapping drawer position 7
 * through the HomeScreen helpers. Each switch click is checked against the value
 * SharedPreferencesUtil then reads. For PIN changes, the PinEntryActivity that the settings queue
 * for a result is built by hand, fed digits, and its result is passed back with answer. Background
 * picking registers content resolver streams so that a picked image can be read and copied.
 */
package com.ixnelin.muse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ixnelin.muse.activities.ChooseBackgroundActivity;
import com.ixnelin.muse.activities.HomeActivity;
import com.ixnelin.muse.activities.PinEntryActivity;
import com.ixnelin.muse.util.ImageUtil;
import com.ixnelin.muse.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends HomeScreen {
    /**
     * The position in the drawer that opens settings.
     */
    private static final int SETTINGS = 7;
    /**
     * This array is indexed by digit value, so DIGITS[d] is the button for d. type relies on this
     * order.
     */
    private static final int[] DIGITS = {R.id.num_zero_button, R.id.num_one_button, R.id.num_two_button,
            R.id.num_three_button, R.id.num_four_button, R.id.num_five_button, R.id.num_six_button,
            R.id.num_seven_button, R.id.num_eight_button, R.id.num_nine_button};

    @Test
    public void switchesSaveLockScreenRefreshModeNotificationsAndClearAfterUnlock() throws Exception {
        HomeActivity home = openHome();
        tapDrawer(home, SETTINGS);

        // Two clicks toggle the lock screen off and then on again, which shows it started enabled.
        home.findViewById(R.id.enable_home_switch).performClick();
        assertFalse(SharedPreferencesUtil.shouldShowLockScreen(home));
        home.findViewById(R.id.enable_home_switch).performClick();
        assertTrue(SharedPreferencesUtil.shouldShowLockScreen(home));

        // Refresh mode and clearing after unlock both start off, so one click each turns them on.
        home.findViewById(R.id.refresh_mode_switch).performClick();
        assertTrue(SharedPreferencesUtil.refreshModeEnabled(home));
        home.findViewById(R.id.clear_notifications_switch).performClick();
        assertTrue(SharedPreferencesUtil.shouldClearAfterUnlock(home));

        // Turning notifications on also opens a dialog. Its positive button must start the
        // system's notification listener settings.
        home.findViewById(R.id.enable_notifications_switch).performClick();
        assertTrue(SharedPreferencesUtil.notificationsEnabled(home));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wait with an always-true condition just lets queued main-looper work run.
        waitFor(() -> true);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void setAPinThenTurnItOffWithItRefusingAWrongOne() throws Exception {
        HomeActivity home = openHome();
        tapDrawer(home, SETTINGS);

        // Turning the PIN on queues a PinEntryActivity in set mode.
        home.findViewById(R.id.enable_pin_switch).performClick();
        PinEntryActivity set = pinEntry(home, PinEntryActivity.SET_PIN_MODE);
        type(set, "2580");
        // After four digits in set mode the prompt reads the enter-passcode text.
        assertEquals(set.getString(R.string.pin_enter_passcode), message(set));
        set.findViewById(R.id.confirm_button).performClick();
        answer(home, set);
        assertTrue(SharedPreferencesUtil.pinEntryEnabled(home));

        // Turning the PIN off first asks for it in verify mode.
        home.findViewById(R.id.enable_pin_switch).performClick();
        PinEntryActivity verify = pinEntry(home, PinEntryActivity.VERIFY_MODE);
        type(verify, "1234");
        // The bad-passcode message shows as soon as four wrong digits are typed, before confirm is
        // pressed.
        assertEquals(verify.getString(R.string.pin_bad_passcode), message(verify));
        verify.findViewById(R.id.confirm_button).performClick();
        // Confirming a wrong PIN leaves the screen open.
        assertFalse(verify.isFinishing());
        // There is one delete per typed digit, so four deletes clear the wrong entry before the
        // right one is typed.
        for (int i = 0; i < 4; i++) {
            verify.findViewById(R.id.delete_pin_entry_button).performClick();
        }
        type(verify, "2580");
        answer(home, verify);
        assertFalse(SharedPreferencesUtil.pinEntryEnabled(home));
    }

    @Test
    public void aPickedGalleryImageIsCopiedAndBecomesTheLockScreenBackground() throws Exception {
        HomeActivity home = openHome();
        tapDrawer(home, SETTINGS);
        home.findViewById(R.id.choose_background_text_container).performClick();
        ChooseBackgroundActivity choose = Robolectric.buildActivity(ChooseBackgroundActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        choose.findViewById(R.id.add_background_button).performClick();
        Intent pick = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A photos app's Uri: its image is read as a stream and put into the media store, whose
        // file is then copied down-sampled (the media store's own file write is kept in memory).
        Uri picked = Uri.parse("content://com.example.photos/picked/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 by 60 PNG is registered so that the picked stream decodes into a bitmap.
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(choose.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(choose.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new ByteArrayOutputStream());

        // receiveResult hands the pick result to the screen at once, so the checks that follow
        // need no wait.
        shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("filePath", SharedPreferencesUtil.getBackgroundType(home));
        String original = SharedPreferencesUtil.getBackgroundLocation(home);
        // The stored location leads, through genBackgroundFile, to a file that must exist on disk.
        assertTrue(new File(ImageUtil.genBackgroundFile(home, original)).exists());
    }

    /**
     * Peeks rather than pops, so the request stays queued for answer to take later.
     */
    private static PinEntryActivity pinEntry(HomeActivity home, int mode) {
        Intent intent = shadowOf(home).peekNextStartedActivityForResult().intent;
        assertEquals(mode, intent.getIntExtra("mode", -1));
        return Robolectric.buildActivity(PinEntryActivity.class, intent).setup().get();
    }

    private static void type(PinEntryActivity pin, String digits) {
        for (char digit : digits.toCharArray()) {
            // Subtracting '0' turns a digit character into its index. For example, '5' gives 5.
            // Any character that is not a digit would fall outside DIGITS.
            pin.findViewById(DIGITS[digit - '0']).performClick();
        }
    }

    private static String message(PinEntryActivity pin) {
        return ((TextView) pin.findViewById(R.id.message)).getText().toString();
    }

    /** Lets the PIN screen finish, then hands its result back to the settings screen. */
    private static void answer(HomeActivity home, PinEntryActivity pin) {
        // Advancing the looper by 100 ms runs the delayed finish. The request that pinEntry only
        // peeked is then popped, and the PIN screen's code and intent are given to the settings
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(pin.isFinishing());
        ShadowActivity shadowPin = shadowOf(pin);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(request.intent, shadowPin.getResultCode(), shadowPin.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
