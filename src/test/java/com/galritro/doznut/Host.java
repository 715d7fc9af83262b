package com.galritro.doznut;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import androidx.core.content.FileProvider;

import com.belvatix.doznut.R;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** Does the host's part for tests: the app's signature, a fresh API server stand-in, waiting for answers. */
public class Host {
    /** Lets the app's requests in flight (from this test or the last one) finish and report first. */
    public static void quiet() throws InterruptedException {
        // Always makes at least one pass, and stops only after 300 ms have gone by with no new
        // request recorded by the server.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() - ApiServer.lastRequestAt < 300);
    }

    /**
     * Waits out the last test's requests first, so none of them reach the server made here.
     */
    public static ApiServer startServer() throws Exception {
        quiet();
        ActMain.mainWb = null;   // a new process starts without the last test's screens
        ActMain.mainAct = null;
        Include_Tabbar.include_Tabbar = null;
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();   // nor its old files folders
        Context ctx = RuntimeEnvironment.getApplication();
        // The server answers at the app's own api_url, so the app's requests reach it unchanged.
        ApiServer server = new ApiServer(ctx.getString(R.string.api_url)).start();
        // The installed package is given one fixed signature, for the app code that reads it.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
                new Signature[]{new Signature("3082019a30820103a0030201020204".getBytes())};
        return server;
    }

    /** Runs the main looper while the app waits for the server, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the loop lets work posted during the last check run before the
        // assertion; missing the deadline fails with "timed out waiting".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }
}
