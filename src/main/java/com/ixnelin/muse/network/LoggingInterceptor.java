package com.ixnelin.muse.network;

import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Logs one line for each outgoing request and one for its response, with the time it took. The
 * bodies are not read, so the callers still get them whole.
 */
public class LoggingInterceptor implements Interceptor {

    public static final String LOG_TAG = "MS:LoggingInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        long startTime = System.nanoTime();
        Log.d(LOG_TAG, "--> " + request.method() + " " + request.urlString());

        Response response = chain.proceed(request);

        long elapsedMs = (System.nanoTime() - startTime) / 1000000;
        Log.d(LOG_TAG, "<-- " + response.code() + " " + response.message() + " "
                + request.urlString() + " (" + elapsedMs + " ms)");

        return response;
    }
}
