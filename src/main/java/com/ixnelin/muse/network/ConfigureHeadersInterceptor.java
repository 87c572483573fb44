/*
 * Adds device and login headers to every outgoing OkHttp request. It reads screen density and size
 * class from the Context it was built with. When a user is logged in, it also attaches that user's
 * token and a signature derived from the token, then passes the rebuilt request down the chain.
 */
package com.ixnelin.muse.network;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.User;
import com.ixnelin.muse.util.NetworkUtil;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class ConfigureHeadersInterceptor implements Interceptor {

    public static final String LOG_TAG = "MS:ConfigHeaderIntrcptr";

    private Context context;

    public ConfigureHeadersInterceptor(Context context){
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Size classes are ordered numbers, so both large and xlarge screens count as tablet here.
        Boolean isTablet = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // header() replaces any header of the same name already on the request instead of adding a
        // second one.
        requestBuilder.header("X-Muse-Device-Density", String.valueOf(metrics.density));
        requestBuilder.header("X-Muse-Device-Type", isTablet ? "tablet" : "phone");


        // Logged-out requests carry only the two device headers.
        if (UserManager.instance().hasLoggedInUser()) {
            User loggedInUser = UserManager.instance().loggedInUser();
            requestBuilder.header("X-MUSE-Auth-Token", loggedInUser.authToken);

            String sig = NetworkUtil.GenerateAuthSignature(loggedInUser.authToken);
            requestBuilder.header("X-MUSE-Auth-Signature", sig);
        }

        return chain.proceed(requestBuilder.build());
    }
}
