package com.ixnelin.muse;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stubserver.StubServer;

/**
 * Starts the stand-in backend (stubs/server) once per test JVM, before any test class loads the
 * app, on the port that the app's base_url resource names.
 */
public class StubServerListener extends RunListener {
    public static final int PORT = Integer.getInteger("stub.port", 18089);
    private static StubServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (server == null) {
            server = StubServer.start(PORT);
        }
    }
}
