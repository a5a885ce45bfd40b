package com.welnotra.atool.host;

/**
 * Shared set-up of the Robolectric host (not part of the app): starts the stand-ins that the start
 * and the tests share. setUp() is idempotent; call it before the code under test runs.
 */
public final class Host {

    private Host() {
    }

    public static synchronized void setUp() {
        // Server stand-in for every remote host the app calls; points the JVM's HTTP proxy at it.
        NetworkStandIn.start();
    }
}
