/*
 * Plays one stream URL as a foreground service. onStartCommand records the service in
 * RadioManager, shows the notification, and prepares a MediaPlayer asynchronously. Listeners then
 * hear loading, followed by connected and started once the player is prepared, or error followed
 * by stopSelf. A second thread opens its own HTTP connection to the same URL to read ICY titles.
 * onDestroy releases the player and closes that connection, which ends the thread. It then removes
 * the notification, clears the manager's pointer and reports stopped. tell runs each callback on
 * the thread that calls it, so title callbacks arrive off the main thread.
 */
package com.zenrevio.playerService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zenrevio.hitmusicnetwork.HomeActivity;
import com.zenrevio.hitmusicnetwork.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The foreground service that plays the stream with MediaPlayer. A reader thread opens the same URL
 * asking for ICY metadata and passes each new StreamTitle on to the listeners.
 */
public class RadioService extends Service {

    /**
     * startForeground and updateNotification use the same id, so each update replaces the
     * notification in place.
     */
    private static final int NOTIFICATION_ID = 0x2;
    /**
     * The lazy .*? stops at the first "';". For example, "StreamTitle='A - B';StreamUrl='';" gives
     * "A - B".
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    private RadioManager manager;
    private MediaPlayer player;
    /**
     * Volatile because the reader thread writes it and onDestroy reads it on the main thread.
     */
    private volatile HttpURLConnection metadata;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null listener registers nothing; the call only makes sure the manager exists and
        // refreshes its context.
        manager = RadioManager.getInstance(this, null);
        // This is set first, so isPlaying already reports true during loading.
        manager.fgRadioService = this;
        // startForeground comes before anything that can fail, because a service started with
        // startForegroundService must call it promptly.
        startForeground(NOTIFICATION_ID, buildNotification());
        String url = intent.getStringExtra("url");
        tell(RadioListener::onRadioLoading);
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            tell(RadioListener::onRadioConnected);
            mp.start();
            tell(RadioListener::onRadioStarted);
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            tell(RadioListener::onError);
            stopSelf();
            return true;
        });
        // setDataSource can throw several exception types, such as IOException or
        // IllegalArgumentException; catching Exception sends all of them to the same error path.
        try {
            player.setDataSource(url);
            player.prepareAsync();
            // The reader thread starts only after the data source is accepted.
            new Thread(() -> readMetadata(url)).start();
        } catch (Exception e) {
            tell(RadioListener::onError);
            stopSelf();
        }
        // START_NOT_STICKY means the system does not restart the service after it kills the
        // process.
        return START_NOT_STICKY;
    }

    /**
     * Once Icy-MetaData is 1, the server interleaves metadata into the stream. After every
     * interval audio bytes it sends one length byte L, then L*16 bytes of text. For example, with
     * an interval of 8192 and L = 2, the loop skips 8192 bytes and then reads a 32-byte block.
     */
    private void readMetadata(String url) {
        try {
            metadata = (HttpURLConnection) new URL(url).openConnection();
            metadata.setRequestProperty("Icy-MetaData", "1");
            // Reading a header sends the request. A missing icy-metaint header gives 0, so the
            // loop never runs and the thread ends.
            int interval = metadata.getHeaderFieldInt("icy-metaint", 0);
            DataInputStream in = new DataInputStream(metadata.getInputStream());
            // The audio buffer is reused on every pass, and its contents are thrown away.
            byte[] audio = new byte[interval];
            String last = null;
            while (interval > 0) {
                in.readFully(audio);
                // A length byte of 0 gives an empty block. Nothing matches, and the loop goes on
                // to the next interval.
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                Matcher title = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
                // Only a changed title is sent on. last starts as null, so the first title found
                // always goes out.
                if (title.find() && !title.group(1).equals(last)) {
                    last = title.group(1);
                    // The title is copied into a local that the lambda can capture.
                    String value = last;
                    tell(listener -> listener.onMetaDataReceived("StreamTitle", value));
                }
            }
        } catch (IOException e) {
            // The stream ended or was closed by onDestroy.
        }
    }

    /**
     * manager.listeners is a CopyOnWriteArrayList, so this loop can run while other threads
     * register or remove listeners.
     */
    private void tell(Consumer<RadioListener> call) {
        for (RadioListener listener : manager.listeners) {
            call.accept(listener);
        }
    }

    private Notification buildNotification() {
        // CLEAR_TOP brings an existing HomeActivity to the front instead of stacking a new copy on
        // top of it.
        Intent intent = new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This class does not create the channel. On API 26 and later, a notification posted to a
        // missing channel is not shown.
        return new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(manager.song)
                .setContentText(manager.artist)
                .setLargeIcon(manager.image)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /**
     * RadioManager.showNotification calls this after storing the new song, artist and image, which
     * buildNotification then reads.
     */
    public void updateNotification() {
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onDestroy() {
        // player is null if the service is destroyed without ever receiving a start command.
        if (player != null) {
            player.release();
        }
        // Disconnecting closes the socket, so the reader thread's blocked readFully throws
        // IOException and the thread ends.
        if (metadata != null) {
            metadata.disconnect();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        // The pointer is cleared before listeners are told, so any isPlaying check inside
        // onRadioStopped already reads false.
        manager.fgRadioService = null;
        tell(RadioListener::onRadioStopped);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound, so there is no binder.
        return null;
    }
}
