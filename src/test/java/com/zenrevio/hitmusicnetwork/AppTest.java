/*
 * Robolectric tests that run the whole app against a local StationServer stub. They cover start-up
 * loading, the no-internet case, navigation, the contact form, the player, stream titles, votes,
 * volume keys, exit and push notifications. Static fields in DataManager, HomeActivity and
 * Webservice outlive a test in the same JVM, so setUp resets them. tearDown destroys every
 * launched activity and any running RadioService. Replies come back on Volley threads and are
 * posted to the main looper, so tests poll with waitFor, which idles that looper between checks.
 */
package com.zenrevio.hitmusicnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrevio.hitmusicnetwork.fragments.ContactFragment;
import com.zenrevio.hitmusicnetwork.fragments.HomeFragment;
import com.zenrevio.hitmusicnetwork.fragments.ListenNowFragment;
import com.zenrevio.hitmusicnetwork.fragments.WebviewFragment;
import com.zenrevio.playerService.RadioManager;
import com.zenrevio.playerService.RadioService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Every controller a test launches is recorded here so tearDown can close it.
     */
    private final List<ActivityController<HomeActivity>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StationServer.start();
        // The request log is cleared after start, so each test's assertions see only its own
        // requests.
        StationServer.requests.clear();
        // These statics keep whatever the previous test left in them, so they are set back to
        // known values.
        DataManager.streams.clear();
        DataManager.APP_BACKGROUND_COLOR = null;
        DataManager.ResponseFailed = 0;
        HomeActivity.mRadioManager = null;
        HomeActivity.builderNoInternet = null;
        Webservice.pic = null;
    }

    @After
    public void tearDown() {
        for (ActivityController<HomeActivity> controller : started) {
            // Controllers that a test has already destroyed are skipped.
            if (!controller.get().isDestroyed()) {
                // finish runs before destroy, so isFinishing reads true during destroy, as it does
                // on a real exit.
                controller.get().finish();
                controller.pause().stop().destroy();
            }
        }
        // Robolectric never destroys a service it did not build through a controller. Calling
        // onDestroy releases the player, stops the reader thread and clears fgRadioService, so the
        // next test starts with no service.
        RadioService running = RadioManager.getInstance(app, null).fgRadioService;
        if (running != null) {
            running.onDestroy();
        }
        // Resets Glide's singleton so the next test gets a fresh instance.
        Glide.tearDown();
    }

    private ActivityController<HomeActivity> launch(Intent intent) {
        // setup() drives the activity through create, start, resume and visible.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        started.add(controller);
        return controller;
    }

    private HomeActivity launch() {
        // This is the launcher intent, the same one a tap on the app icon sends.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    // Starts the app, opens Listen Now once the streams have loaded, and gives its views.
    private HomeActivity listenNow() throws Exception {
        HomeActivity home = launch();
        waitFor(DataManager::hasValidStreams);
        home.findViewById(R.id.listen_now).performClick();
        idle();
        return home;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 10 s and fails with "timed out". Idling on each pass runs the
     * main-thread callbacks that Volley posts, which is what lets the condition become true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    // Presses play and does the host's part: the media player knows the stream, the service runs.
    private ServiceController<RadioService> play(HomeActivity home) {
        String url = DataManager.streams.get(0);
        // The shadow player only accepts sources it knows. This entry sets a 60000 ms duration and
        // a 500 ms preparation delay, so the prepare step finishes after 500 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 500));
        home.findViewById(R.id.play).performClick();
        // Robolectric records the start request without running the service, so the test builds
        // and starts the service itself from the same intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(url, start.getStringExtra("url"));
        return Robolectric.buildService(RadioService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void startShowsHomeAndAppliesConfigOnNextStart() throws Exception {
        HomeActivity home = launch();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        // The first launch is expected to request exemption from battery optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(home).getNextStartedActivity().getAction());
        // Both loads must finish before the second launch below, because that launch is expected
        // to paint the color the first one fetched.
        waitFor(() -> DataManager.APP_BACKGROUND_COLOR != null && DataManager.hasValidStreams());
        assertTrue(FirebaseMessaging.getInstance().topics.contains("antenna"));

        HomeActivity again = launch();
        assertEquals(Color.parseColor("#1B3A5C"),
                ((ColorDrawable) again.findViewById(R.id.activity_background).getBackground()).getColor());
        // Masking the flags checks CLEAR_TOP alone, whatever other flags the forward intent
        // carries.
        HomeActivity.startHomeActivity(again);
        Intent forward = shadowOf(again).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, forward.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void twoFailedLoadsShowNoInternetAlert() throws Exception {
        // With the stub down, both loads fail and should bring up the no-internet alert.
        StationServer.stop();
        HomeActivity home = launch();
        waitFor(() -> HomeActivity.builderNoInternet != null);
        // The counter is expected to read 0 again once the alert exists.
        assertEquals(0, DataManager.ResponseFailed);
        assertFalse(DataManager.hasValidStreams());
        // With no streams loaded, Listen Now is expected to leave Home on screen.
        home.FireListennow();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }

    @Test
    public void homeButtonsOpenTheirScreensAndBackReturnsHome() throws Exception {
        HomeActivity home = launch();
        waitFor(DataManager::hasValidStreams);
        int[] buttons = {R.id.listen_now, R.id.website, R.id.facebook, R.id.twitter, R.id.contact};
        Class<?>[] screens = {ListenNowFragment.class, WebviewFragment.class, WebviewFragment.class,
                WebviewFragment.class, ContactFragment.class};
        // A null entry marks a screen that is not a web page, so no URL is checked for it.
        String[] pages = {null, Konstants.K_LINK_WEBSITE, Konstants.K_LINK_FACEBOOK, Konstants.K_LINK_TWITTER, null};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            idle();
            Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(screens[i], shown.getClass());
            if (pages[i] != null) {
                assertEquals(pages[i], shadowOf((WebView) shown.getView()).getLastLoadedUrl());
            }
            // Back is sent through onKeyDown, and every screen is expected to return to Home.
            home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            idle();
            assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        }
    }

    @Test
    public void contactRefusesEmptyFieldAndSendsForm() throws Exception {
        HomeActivity home = launch();
        home.FireContact();
        idle();
        ((EditText) home.findViewById(R.id.name)).setText("Ann");
        ((EditText) home.findViewById(R.id.email)).setText("ann@example.org");
        home.findViewById(R.id.send).performClick();
        // The empty-field toast shows without any network call, so the test checks it right away
        // without waiting.
        assertEquals(app.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) home.findViewById(R.id.message)).setText("Hello");
        home.findViewById(R.id.send).performClick();
        waitFor(() -> app.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one POST must carry all three fields form-encoded, with the @ sent as %40.
        assertEquals(1, StationServer.requests.stream().filter(r -> r.startsWith("POST /apps/public/antenna/email.php")
                && r.contains("name=Ann") && r.contains("email=ann%40example.org") && r.contains("message=Hello")).count());
        // Stopping the stub sends the next send down the error listener.
        StationServer.stop();
        home.findViewById(R.id.send).performClick();
        waitFor(() -> app.getString(R.string.message_not_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listenNowPlaysStopsAndSetsVolume() throws Exception {
        HomeActivity home = listenNow();
        ServiceController<RadioService> service = play(home);
        idle();
        // After idling the loading broadcast, the status reads loading, because the 500 ms
        // preparation has not yet passed.
        assertEquals(app.getString(R.string.loading), text(home, R.id.status));
        // Advancing one second passes the 500 ms preparation delay, so the player starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.playing), text(home, R.id.status));
        // Notification id 2 is the service's NOTIFICATION_ID.
        assertNotNull(shadowOf(notifications).getNotification(2));

        // setProgress from code still reaches the seek bar listener, which sets the music volume.
        HomeActivity.volumeSeekbar.setProgress(3);
        assertEquals(3, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));

        home.findViewById(R.id.play).performClick();
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The test destroys the service itself, because Robolectric only records the stop request.
        service.destroy();
        idle();
        assertEquals(app.getString(R.string.stopped), text(home, R.id.status));
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void streamTitleReachesNotificationAndListenNow() throws Exception {
        HomeActivity home = listenNow();
        play(home);
        waitFor(() -> Webservice.pic != null && text(home, R.id.title).length() > 0
                && shadowOf(notifications).getNotification(2).getLargeIcon() != null);
        String title = Webservice.artistname;
        // The title must be one of the lines in the stub's titles file.
        assertTrue(Files.readAllLines(Path.of("stubs/station/titles.txt")).contains(title));
        assertEquals(title, text(home, R.id.title));
        assertTrue(Webservice.pic.startsWith("https://cdn.radio-station.example/images/") && Webservice.pic.endsWith("/large.png"));
        assertEquals(Webservice.pic, app.getSharedPreferences("MyPref", 0).getString("image_url", ""));
        Notification shown = shadowOf(notifications).getNotification(2);
        // split("-")[1] is the text between the first hyphen and any second one, leading space
        // included; for "A - B" it is " B".
        assertEquals(title.split("-")[1], shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(title, shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void artistLookupFallsBackToDefaultImageAndNeedsConnection() throws Exception {
        HomeActivity home = launch();
        // A name with no " - " separator is expected to fall back to the default image and
        // placeholder text.
        home.getinfo("Untitled stream");
        waitFor(() -> Konstants.K_DEFAULT_IMG_URL.equals(Webservice.pic));
        assertEquals("More music - Coming soon...", Webservice.artistname);
        home.getinfo("Adele -");
        // For "Adele -", nothing follows the separator, so the stored song name is expected to be
        // empty.
        assertEquals("", app.getSharedPreferences("MyPref", 0).getString("songname", null));

        // Clearing the active network makes the lookup show the no-connection toast instead of
        // sending a request.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.getinfo("A - B");
        assertEquals(app.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voteReachesStationAndThanks() throws Exception {
        HomeActivity home = listenNow();
        home.findViewById(R.id.vote_down).performClick();
        waitFor(() -> Konstants.K_VOTE_MSG.equals(ShadowToast.getTextOfLatestToast()));
        // The recorded request line must match exactly, including its trailing space.
        assertTrue(StationServer.requests.contains("GET /apps/common/voting/listen.php?platform=Android&station=antenna&vote=down "));
    }

    @Test
    public void volumeKeysMoveMusicVolumeAndSeekbar() throws Exception {
        HomeActivity home = listenNow();
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // true means the key was handled. Both the music volume and the seek bar move one step per
        // press, from 5 to 6 and back to 5.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, HomeActivity.volumeSeekbar.getProgress());
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(5, HomeActivity.volumeSeekbar.getProgress());
    }

    @Test
    public void backOnHomeAsksBeforeExit() {
        HomeActivity home = launch();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // The exit dialog's no button keeps the activity open.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnno).performClick();
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnyes).performClick();
        assertTrue(home.isFinishing());
        // Confirming exit is expected to finish the activity and stop the radio service.
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void finishingCleansUp() {
        launch();
        // recreate checks that cleanup still works on an activity rebuilt after a configuration
        // change.
        ActivityController<HomeActivity> controller = started.get(0).recreate();
        // An unrelated notification is posted so the test can show that destroy cancels every
        // notification, not only the player's.
        notifications.notify(9, new Notification());
        controller.get().finish();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // sendBroadcast returns false when no receiver matches, which shows the
        // player-notification receiver was unregistered.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Konstants.K_PLAYER_NOTIFICATION)));
    }

    @Test
    public void pushPostsNotificationWhoseTapShowsItsMessage() {
        // A message carrying only data is expected to post no notification.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("key", "data only")).create().startCommand(0, 1);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        for (String title : new String[]{"First", "Second"}) {
            Intent push = new Intent().putExtra("notification.title", title).putExtra("notification.body", title + " news");
            Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
            // Both pushes use id 0, so the second replaces the first.
            Notification shown = shadowOf(notifications).getNotification(0);
            assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
            // Launching the tap's saved intent is expected to open a dialog that shows the push
            // body.
            launch(shadowOf(shown.contentIntent).getSavedIntent());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(title + " news", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
    }
}
