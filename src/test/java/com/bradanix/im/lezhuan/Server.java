package com.bradanix.im.lezhuan;

import android.os.Looper;

import com.bradanix.im.lezhuan.network.Api;

import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The backend stand-in for the tests, started once, and a bounded wait on the main looper. */
public final class Server {
    public static final Backend BACKEND = Backend.start();

    private Server() {
    }

    /** Points the app at the stand-in, as the start does. */
    public static Backend use() {
        Api.BASE_URI = BACKEND.baseUri();
        Api.LINK_COUNT = 0;
        return BACKEND;
    }

    /** Runs the main looper until the condition holds (Volley answers there), at most 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
