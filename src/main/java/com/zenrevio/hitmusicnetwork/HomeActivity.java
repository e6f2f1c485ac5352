/*
 * Runs the radio app's single screen. onCreate registers a local broadcast receiver, may ask for a
 * battery-optimization exemption, subscribes to the FCM topic, creates the notification channel,
 * attaches itself as listener to the static RadioManager, shows HomeFragment and loads the stream
 * list. The Fire methods swap one fragment into the container and keep currentFrag pointing at it,
 * so mMessageReceiver reaches ListenNowFragment only while it is showing. Stream metadata goes
 * from onMetaDataReceived to getinfo, which stores artist and song in preferences and asks a web
 * service for an image; AsncTskClass then loads that image, refreshes the player notification and
 * sends the local broadcast that mMessageReceiver handles.
 */
package com.zenrevio.hitmusicnetwork;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrevio.hitmusicnetwork.fragments.ContactFragment;
import com.zenrevio.hitmusicnetwork.fragments.HomeFragment;
import com.zenrevio.hitmusicnetwork.fragments.ListenNowFragment;
import com.zenrevio.hitmusicnetwork.fragments.WebviewFragment;
import com.zenrevio.playerService.RadioListener;
import com.zenrevio.playerService.RadioManager;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements RadioListener {

    private final String[] RADIO_URL = {Konstants.K_RADIO_URL};
    /**
     * Set to the most recently created instance in onCreate.
     */
    public static HomeActivity homeActivity;
    static AlertDialog.Builder builderNoInternet;
    /**
     * onKeyDown resyncs this seekbar with the music stream volume whenever it is non-null.
     */
    public static SeekBar volumeSeekbar;
    SharedPreferences pref;
    /**
     * Static so it survives activity recreation: onCreate builds it only when null, and the exit
     * dialog sets it to null after stopping the service.
     */
    public static RadioManager mRadioManager;
    /**
     * The fragment last placed in R.id.container by this class; mMessageReceiver checks its type
     * to route player updates.
     */
    Fragment currentFrag;
    final private static int NOTIFICATION_ID = 0x1;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity in the task to the top and finishes
     * activities above it, instead of stacking another copy. The method also turns on Crashlytics
     * collection.
     */
    public static void startHomeActivity(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    /**
     * The static builder acts as a "dialog showing" flag, so at most one alert appears at a time.
     * The OK button, back or a tap outside clears it.
     */
    public static void NoInternetMessage(Activity activity) {
        if (builderNoInternet == null) {
            builderNoInternet = new AlertDialog.Builder(activity);
            builderNoInternet.setTitle(Konstants.K_APP_NAME);
            builderNoInternet.setIcon(R.drawable.ic_signal_cellular_connected_no_internet_4_bar_black_24dp);
            builderNoInternet.setMessage(Konstants.K_MSG_NO_INTERNET);
            builderNoInternet
                    .setPositiveButton("OK", ((dialog, which) -> {
                        builderNoInternet = null;
                    }));
            builderNoInternet.setOnCancelListener(dialog -> builderNoInternet = null);
            builderNoInternet.show();
        }
    }

    /*
        BroadcastReceiver to get message from Background service and perform action on it.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Konstants.DevLog("Listen", "" + intent.toString());
            // Get extra data included in the Intent
            Bundle b = intent.getExtras();
            if (currentFrag != null && currentFrag instanceof ListenNowFragment) {
                ((ListenNowFragment) currentFrag).updateViewStatus(b);
            }
            // The manager and its service field can each be null, so both are checked before the
            // notification is refreshed.
            if (mRadioManager != null && mRadioManager.fgRadioService != null) {
                mRadioManager.fgRadioService.updateNotification();
            }
        }
    };
    /**
     * Set in onCreate; onKeyDown relies on it for the volume keys.
     */
    AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // register for background service.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(Konstants.K_PLAYER_NOTIFICATION));

        RelativeLayout layout = findViewById(R.id.activity_background);
        // A missing or malformed color string from DataManager makes parseColor throw; the empty
        // catch keeps the layout's own background instead of crashing.
        try {
            layout.setBackgroundColor(Color.parseColor(DataManager.APP_BACKGROUND_COLOR));
        } catch (Exception e) {
        }

        // The battery-optimization exemption exists from API 23. While the app is not exempt, the
        // system request screen opens on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }

        registerForFCM();

        // Create channel to show notifications.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        homeActivity = this;
        // These preferences carry artist, song and image URL between getinfo, getartistinfo and
        // AsncTskClass.
        pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        //Initialize Radio Manager

        if (mRadioManager == null) {
            mRadioManager = RadioManager.getInstance(getApplicationContext(), null);
        }

        // Registered on each onCreate and removed in onDestroy, so only live instances get radio
        // callbacks.
        mRadioManager.registerListener(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The tag "HomeFragment" is what onBackPressed matches to choose between the exit dialog
        // and going back home.
        currentFrag = new HomeFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, currentFrag, "HomeFragment").commit();


        forceLoadStreams();

        // These extras come from a tapped FCM notification built by MyFirebaseMessagingService;
        // the dialog needs both title and message.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            String mMessage = extra.getString("n_message");
            String mTitle = extra.getString("n_title");
            if (mMessage != null && mTitle != null) {
                new AlertDialog.Builder(this)
                        .setTitle(mTitle)
                        .setMessage(mMessage)
                        .setPositiveButton("Ok", null)
                        .show();
            }
        }
    }

    /**
     * Starts a stream list download only when connected, but checks the failure count either way,
     * so the alert can appear offline. Example: ResponseFailed 3 shows the alert here and 2 does
     * not, though the callback in GetDatFileForStreaming shows it at 2.
     */
    private void forceLoadStreams() {

        if (InternetConnection.checkConnection(this)) {
            GetDatFileForStreaming();
        }
        if (DataManager.ResponseFailed > 2) {
            NoInternetMessage(this);
        }

    }

    private void initControls() {
    }

    public void StartRadio() {
    }

    /**
     * Radio callbacks may arrive off the main thread. Each state change is sent as a global
     * broadcast with action "Update" and an empty extra whose key (loading, start or stop) names
     * the state.
     */
    @Override
    public void onRadioLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("Update");// FILTER is a string to identify this intent
                intent.putExtra("loading", "");
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onRadioConnected() {
    }

    @Override
    public void onRadioStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("Update");// FILTER is a string to identify this intent
                intent.putExtra("start", "");
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onRadioStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("Update");// FILTER is a string to identify this intent
                intent.putExtra("stop", "");
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onMetaDataReceived(String key, final String value) {
        // Only the StreamTitle key carries the now-playing text; all other metadata keys are
        // ignored.
        if (key != null && key.equals("StreamTitle")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getinfo(value);
                }
            });
        }
    }

    @Override
    public void onError() {
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();


        Webservice.activity = "listen";
    }

    /**
     * The title is expected as "Artist - Song". A title without '-' is replaced so that the split
     * yields two parts. For example, "Adele - Hello" gives the artist "Adele " and the song "
     * Hello", with the spaces kept. Parts after the second '-' are dropped. The "artistname"
     * preference stores the whole title. "Adele -" gives an empty song.
     */
    public void getinfo(String strartistname) {
        if (!InternetConnection.checkConnection(this)) {
            Webservice.getInstance().showmessage(this, R.string.internet_connection);
        } else {
            Konstants.DevLog("strartistname", strartistname);
            if (!strartistname.contains("-")) {
                strartistname = "More music - Coming soon...";
            }
            // The limit -1 keeps trailing empty strings, so once '-' is present arr has at least
            // two elements and arr[1] exists.
            String arr[] = strartistname.split("-", -1);
            String artistname = arr[0];
            String songname = arr[1];
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("artistname", strartistname);
            editor.putString("songname", songname);
            editor.commit();
            Webservice.artistname = strartistname;
            // The lookup runs asynchronously while the next line refreshes the notification at
            // once, with the new text and whatever image_url is still stored; getartistinfo
            // triggers a second refresh once the new image is known.
            getartistinfo(artistname, songname);
            new AsncTskClass().execute();
        }
    }

    /**
     * Reads the reply as JSON: the "artist" object's "image" array, the entry at index 2, its
     * "#text" field. An empty URL or K_IMG_RADIO_URL_OLD becomes K_DEFAULT_IMG_URL. The result
     * goes to Webservice.pic and preferences, and AsncTskClass redraws the notification. Malformed
     * JSON or a shorter array throws JSONException, which is printed and leaves the stored image
     * as it was; network errors are ignored.
     */
    private void getartistinfo(String artistname, String songname) {
        Webservice.getInstance().GET_ARTISTINFO(HomeActivity.this, artistname, songname, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    for (int i = 0; i < object.length(); i++) {
                        JSONObject artist = object.getJSONObject("artist");
                        JSONArray images = artist.getJSONArray("image");
                        JSONObject imageEntry = images.getJSONObject(2);
                        String image = imageEntry.getString("#text");
                        if (!image.equals(Konstants.K_DEFAULT_IMG_URL)) {
                            Konstants.DevLog("Bad image", image);
                        }
                        if (image.length() == 0 || image.equalsIgnoreCase(Konstants.K_IMG_RADIO_URL_OLD)) {
                            image = Konstants.K_DEFAULT_IMG_URL;
                        }
                        Webservice.pic = image;

                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("image_url", image);
                        editor.commit();
                        new AsncTskClass().execute();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Konstants.DevLog("response", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /* this class is used show notification panel at top */
    class AsncTskClass extends AsyncTask<Void, Void, Bitmap> {

        @Override

        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;
            Konstants.DevLog("AsncTskClass", "doInBackground");
            String image_url = pref.getString("image_url", "");
            try {
                // Glide's get blocks until the image is ready, which is only allowed off the main
                // thread. An empty URL skips loading and leaves the bitmap null.
                if (image_url != null && image_url.length() > 0) {
                    bitmap = Glide.with(HomeActivity.this)
                            .asBitmap()
                            .load(image_url)
                            .into(300, 300)
                            .get();
                }
                final Bitmap finalBitmap = bitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRadioManager != null) {
                            mRadioManager.showNotification(pref.getString("songname", ""), pref.getString("artistname", ""), finalBitmap);
                        }
                    }
                });

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (mRadioManager != null) {
                mRadioManager.showNotification(pref.getString("songname", ""), pref.getString("artistname", ""), bitmap);
            }
            // Sent locally, to mMessageReceiver.
            Intent intent = new Intent(Konstants.K_PLAYER_NOTIFICATION);// FILTER is a string to identify this intent
            // The empty "update" extra only marks the broadcast; the receiver hands the whole
            // bundle to ListenNowFragment.
            intent.putExtra("update", "");
            LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // The receiver and listener go with every instance. The rest runs only when the activity is
        // finishing: a configuration-change recreation leaves the radio service and its
        // notifications running. cancelAll also removes the FCM message notifications.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (mRadioManager != null) {
            mRadioManager.unregisterListener(this);
        }
        if (isFinishing()) {
            Konstants.DevLog("HomeActivity", "NotificationManager cancelAll");
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.cancelAll();

            if (mRadioManager != null) {
                mRadioManager.stopService();
            }
        }
        super.onDestroy();
    }


    /**
     * The volume keys change the music stream directly; without FLAG_SHOW_UI no system volume
     * panel appears, so the seekbar max and position are reloaded to match the new level. Back
     * goes to onBackPressed. Returning true consumes the key, and false lets other keys get
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if (volumeSeekbar != null) {
                    volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if (volumeSeekbar != null) {
                    volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                return true;

            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * Shows the player only when DataManager reports usable streams; otherwise it retries the
     * stream download, which may show the no-internet alert.
     */
    public void FireListennow() {
        if (DataManager.hasValidStreams()) {
            currentFrag = new ListenNowFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, currentFrag, "ListenNowActivity").commit();
        } else {
            forceLoadStreams();
        }
    }

    public void FireHomeFragment() {
        currentFrag = new HomeFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, currentFrag, "HomeFragment").commit();
    }

    /**
     * The three web methods differ only in the type and url arguments given to WebviewFragment.
     */
    public void FireWebSite() {
        currentFrag = new WebviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", "web");
        bundle.putString("url", Konstants.K_LINK_WEBSITE);
        currentFrag.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, currentFrag, "WebviewActivity").commit();
    }

    public void FireWebSite_Facebook() {
        currentFrag = new WebviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", "facebook");
        bundle.putString("url", Konstants.K_LINK_FACEBOOK);
        currentFrag.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, currentFrag, "WebviewActivity").commit();
    }

    public void FireWebSite_Twitter() {
        currentFrag = new WebviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", "twitter");
        bundle.putString("url", Konstants.K_LINK_TWITTER);
        currentFrag.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, currentFrag, "WebviewActivity").commit();
    }

    public void FireContact() {
        currentFrag = new ContactFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, currentFrag, "ContactActivity").commit();
    }


    /**
     * From HomeFragment, back asks whether to exit; from any other fragment it returns to
     * HomeFragment without using the back stack. An empty container does nothing. Each replace
     * call in this class passes a tag, so getTag is set for fragments placed here.
     */
    @Override
    public void onBackPressed() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
        if (frag != null) {
            if (frag.getTag().equals("HomeFragment")) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.exit_app_dialog);

                Button btnyes = dialog.findViewById(R.id.btnyes);
                Button btnno = dialog.findViewById(R.id.btnno);

                btnyes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Setting the static manager to null means the next onCreate builds a new
                        // one. onDestroy then skips unregisterListener, so it is done here.
                        mRadioManager.unregisterListener(HomeActivity.this);
                        mRadioManager.stopService();
                        mRadioManager = null;
                        finish();
                    }
                });
                btnno.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                currentFrag = new HomeFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, currentFrag, "HomeFragment").commit();
            }
        }
    }


    /**
     * Each call creates a new DataManager with its own callback. On failure, once ResponseFailed
     * reaches 2 the alert is shown and the counter reset to 0, so the next alert from here needs
     * two more failures; success leaves the counter as it is.
     */
    public void GetDatFileForStreaming() {
        Konstants.DevLog("HomeActivity", "GetDatFileForStreaming");
        DataManager.TaskListener taskListener = new DataManager.TaskListener() {
            @Override
            public void onFinishUpdate(boolean result) {
                if (!result) {
                    if (DataManager.ResponseFailed >= 2) {
                        NoInternetMessage(HomeActivity.this);
                        DataManager.ResponseFailed = 0;
                    }
                }
            }
        };
        DataManager dataManager = new DataManager(getApplicationContext(), taskListener);
        dataManager.UpdateStreamData();
    }

    /**
     * Subscribes to the "antenna" topic so topic messages reach MyFirebaseMessagingService; the
     * result is only logged and a failure is not retried.
     */
    private void registerForFCM() {
        FirebaseMessaging.getInstance().subscribeToTopic("antenna")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Log.w("HomeActivity", "getInstanceId failed", task.getException());
                            return;
                        }
                        Log.w("HomeActivity", "subscribeToTopic success");
                    }
                });

    }
}
