package com.ixnelin.muse;

import android.os.Looper;

import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.util.NetworkUtil;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: Robolectric creates MuseApplication for each test as Android starts the
 * process, against the stub server that StubServerListener runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The app's singletons outlive a test here; a real process start would have no user in memory. */
    @After
    public void forgetUser() {
        UserManager.instance().removeStoredUser();
    }

    /** Runs the main looper until the condition holds, as the UI thread would, or fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records a manager's answer: the object, or the server's error message. */
    public static class Answer<T> implements BaseManager.MuseManagerObjectCallback<T> {
        public volatile T result;
        public volatile String error;

        @Override
        public void onSuccess(T result) {
            this.result = result;
        }

        @Override
        public void onFailure(MuseNetworkCode code, int serverCode, HttpResponse response, Exception e) {
            error = response != null ? NetworkUtil.extractErrorMessageFromResponse(response.response) : String.valueOf(code);
        }

        public T await() throws Exception {
            waitFor(() -> result != null || error != null);
            return result;
        }
    }
}
