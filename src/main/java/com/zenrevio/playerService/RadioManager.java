package com.zenrevio.playerService;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one entry to the player: it starts and stops RadioService, holds the listeners that
 * the service tells, and the song, artist and image that its notification shows.
 */
public class RadioManager {

    private static RadioManager instance;
    // The running service, or null.
    public RadioService fgRadioService;
    final List<RadioListener> listeners = new CopyOnWriteArrayList<>();
    String song;
    String artist;
    Bitmap image;
    private Context context;

    public static RadioManager getInstance(Context context, RadioListener listener) {
        if (instance == null) {
            instance = new RadioManager();
        }
        instance.context = context.getApplicationContext();
        if (listener != null) {
            instance.registerListener(listener);
        }
        return instance;
    }

    public void registerListener(RadioListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(RadioListener listener) {
        listeners.remove(listener);
    }

    public void startRadio(String url) {
        ContextCompat.startForegroundService(context, new Intent(context, RadioService.class).putExtra("url", url));
    }

    // Loading or playing: the service is running.
    public boolean isPlaying() {
        return fgRadioService != null;
    }

    public void stopService() {
        context.stopService(new Intent(context, RadioService.class));
    }

    public void showNotification(String song, String artist, Bitmap image) {
        this.song = song;
        this.artist = artist;
        this.image = image;
        if (fgRadioService != null) {
            fgRadioService.updateNotification();
        }
    }
}
