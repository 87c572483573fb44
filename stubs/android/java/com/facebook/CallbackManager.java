// Stand-in for the Facebook SDK's CallbackManager, which can't be had here because Facebook's
// sign-in service can't be reached: the stand-in sign-in starts no activity, so no result is ever
// its own.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Returns whether the result belonged to a Facebook sign-in; never, here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
