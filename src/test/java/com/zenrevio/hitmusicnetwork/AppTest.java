package com.zenrevio.hitmusicnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrevio.hitmusicnetwork.fragments.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<HomeActivity>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StationServer.start();
        DataManager.streams.clear();
        DataManager.APP_BACKGROUND_COLOR = null;
        DataManager.ResponseFailed = 0;
        HomeActivity.mRadioManager = null;
        HomeActivity.builderNoInternet = null;
    }

    @After
    public void tearDown() {
        for (ActivityController<HomeActivity> controller : started) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        Glide.tearDown();
    }

    private HomeActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        started.add(controller);
        return controller.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startShowsHomeAndAppliesConfigOnNextStart() throws Exception {
        HomeActivity home = launch();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(home).getNextStartedActivity().getAction());
        waitFor(() -> DataManager.APP_BACKGROUND_COLOR != null && DataManager.hasValidStreams());
        assertTrue(FirebaseMessaging.getInstance().topics.contains("antenna"));

        HomeActivity again = launch();
        assertEquals(Color.parseColor("#1B3A5C"),
                ((ColorDrawable) again.findViewById(R.id.activity_background).getBackground()).getColor());
        HomeActivity.startHomeActivity(again);
        Intent forward = shadowOf(again).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, forward.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
