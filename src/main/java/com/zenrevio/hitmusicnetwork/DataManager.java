/*
 * Fires two HTTP GETs at once through Webservice's shared Volley queue and parses whichever reply
 * comes back. The config reply sets the background color field, and the stream-list reply replaces
 * the streams list. Each reply or error ends in finish, so the listener hears exactly two calls
 * per UpdateStreamData, in whatever order the replies arrive. All state is static, so every
 * DataManager instance and every screen sees the same values.
 */
package com.zenrevio.hitmusicnetwork;

import android.content.Context;

import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the station config and the stream list. Each of the two loads reports to the TaskListener;
 * each failed one also counts in ResponseFailed.
 */
public class DataManager {

    /**
     * Null until a config reply parses with this key; a later failed load leaves the earlier value
     * in place.
     */
    public static String APP_BACKGROUND_COLOR;
    /**
     * Only ever increased here; nothing in this class sets it back to zero.
     */
    public static int ResponseFailed = 0;
    // The stream URLs of the last good stream list, one a line in the file.
    public static final List<String> streams = new ArrayList<>();

    /**
     * Volley delivers replies on the main thread by default, so this runs there once per request.
     */
    public interface TaskListener {
        void onFinishUpdate(boolean result);
    }

    private final Context context;
    private final TaskListener taskListener;

    public DataManager(Context context, TaskListener taskListener) {
        this.context = context;
        this.taskListener = taskListener;
    }

    public static boolean hasValidStreams() {
        return !streams.isEmpty();
    }

    public void UpdateStreamData() {
        load(Konstants.K_APP_CONFIG_URL, false);
        load(Konstants.K_RADIO_STREAM_LIST_URL, true);
    }

    /**
     * The streamList flag picks which of the two parsers handles the reply body.
     */
    private void load(String url, boolean streamList) {
        Webservice.getInstance().add(context, new StringRequest(url, response -> {
            boolean result = false;
            try {
                if (streamList) {
                    // The list is cleared before parsing, so a reply of only whitespace leaves it
                    // empty and counts as a failure.
                    streams.clear();
                    // For example "a\n\nb " gives "a" and "b". A leading newline would give an
                    // empty first token, which the isEmpty check drops.
                    for (String line : response.split("\\s+")) {
                        if (!line.isEmpty()) {
                            streams.add(line);
                        }
                    }
                    result = hasValidStreams();
                } else {
                    // Bad JSON or a missing key throws JSONException, which leaves result false.
                    APP_BACKGROUND_COLOR = new JSONObject(response).getString("app_background_color");
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This sits outside the try, so every successful HTTP reply reaches finish exactly
            // once, parsed or not.
            finish(result);
        }, error -> finish(false)));
    }

    private void finish(boolean result) {
        if (!result) {
            ResponseFailed++;
        }
        taskListener.onFinishUpdate(result);
    }
}
