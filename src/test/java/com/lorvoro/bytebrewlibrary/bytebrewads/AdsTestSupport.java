package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import adserver.StandInAdServer;


import com.lorvoro.bytebrewlibrary.LorvoRoHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in server for a test class (each runs in its own JVM) and waits on its work. */
abstract class AdsTestSupport {
    static final String KEY = "game-key";
    static StandInAdServer server;
    /** What the listeners got, in order. */
    final List<String> calls = new ArrayList<>();
    final AdInitEventListener initListener = new AdInitEventListener() {
        @Override
        public void onAdsInitSuccess() {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            calls.add("success");
        }

        @Override
        public void onAdsInitFailure() {
            calls.add("failure");
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInAdServer(KEY);
        System.setProperty("lorvoro.ads.url", server.url());
        System.setProperty("lorvoro.stats.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets late replies arrive, so a test can see that no more callbacks come. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() >= end);
    }

    /** The game's start: LorvoRo with the key, then the ads session. */
    static void initAds() throws InterruptedException {
        LorvoRoHandler.initialize(app(), KEY);
        LorvoRoAds.initAds(app(), null);
        await(LorvoRoAds::isInitialized);
    }
}
