/*
 * Subclasses get a new StubServer from Harness.server before each test, and start builds
 * MainActivity through setup with ACTION_MAIN unless given another intent. After each test the
 * activity is destroyed only if the test has not already done so, and the server is stopped.
 */
package com.rensanix.android.tv;

import android.content.Intent;

import com.rensanix.android.tv.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.StubServer;

/** A test of MainActivity against the stand-in server, started afresh for each test. */
public abstract class StandInTest {

    protected StubServer server;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        server.stop();
    }

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }
}
