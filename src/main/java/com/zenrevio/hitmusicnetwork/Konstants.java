/*
 * Holds the app's fixed strings: server addresses for config, stream list, artist lookup, images,
 * voting and email, social links, and user-facing messages. DevLog forwards to Log.i only while
 * K_DEV_APP is true; with it false, as here, every DevLog call does nothing.
 */
package com.zenrevio.hitmusicnetwork;

import android.util.Log;

public final class Konstants {
    /**
     * Gates DevLog; keeping it false silences every DevLog call in the app.
     */
    public static final boolean K_DEV_APP = false;

    public static final String K_APP_NAME = "Antenna Radio";
    public static final String K_APP_LINK = "https://apps.radio-station.example/apps/public/antenna/links/website.html";
    public static final String K_APP_TYPE = "android";
    public static final String K_USERNAME = "antenna";

    public static final String K_APP_CONFIG_URL = "https://apps.radio-station.example/apps/public/antenna/config/android_config.json";

    public static final String K_RADIO_STREAM_LIST_URL = "https://apps.radio-station.example/apps/public/antenna/streams/streaming.dat";
    public static final String K_RADIO_URL = "https://apps.radio-station.example/apps/streams/antenna/antenna_aac.pls";
    /**
     * The local broadcast action that HomeActivity registers mMessageReceiver for and AsncTskClass
     * sends; both sides must use this same string.
     */
    public static final String K_PLAYER_NOTIFICATION = "player-update-notification";

    public static final String K_ARTIST_INFO_URL = "https://cdn.radio-station.example/api?artist=";
    /**
     * getartistinfo treats this image URL like an empty one and swaps in K_DEFAULT_IMG_URL.
     */
    public static final String K_IMG_RADIO_URL_OLD = "https://cdn.radio-station.example/images/radio.png";
    public static final String K_DEFAULT_IMG_URL = "https://apps.radio-station.example/apps/public/antenna/logos/512x512.png";

    public static final String K_VOTE_URL = "https://apps.radio-station.example/apps/common/voting/listen.php?platform=Android&station=#0#&vote=#1#";
    public static final String K_EMAIL_URL = "https://apps.radio-station.example/apps/public/antenna/email.php";

    public static final String K_LINK_WEBSITE = "https://apps.radio-station.example/apps/public/antenna/links/website.html";
    public static final String K_LINK_FACEBOOK = "https://apps.radio-station.example/apps/public/antenna/links/facebook.html";
    public static final String K_LINK_TWITTER = "https://apps.radio-station.example/apps/public/antenna/links/twitter.html";

    public static final String K_VOTE_MSG = "Thanks for voting!";

    public static final String K_MSG_NO_INTERNET = "Unable to communicate with server, please check your internet connection and reload the app.";

    public static void DevLog(String TAG, String MSG) {
        if (K_DEV_APP) {
            Log.i(TAG, MSG);
        }
    }
}
