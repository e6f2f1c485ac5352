/*
 * Holds one lazily made Webservice with one Volley RequestQueue that every call in the app shares.
 * The artist lookup, vote and contact methods each build a StringRequest from a Konstants URL and
 * pass it to add. Volley then delivers the reply to the caller's listener on the main thread. The
 * public statics are shared state that this class never writes itself; other classes set them and
 * read them back.
 */
package com.zenrevio.hitmusicnetwork;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * The station's web calls, through one Volley queue. The statics hold the screen that was left
 * last and the now-playing title and image.
 */
public class Webservice {

    private static Webservice instance;
    public static String activity;
    public static String artistname;
    public static String pic;
    private RequestQueue queue;

    /**
     * The first call builds the single instance, and every later call returns that same object.
     */
    public static Webservice getInstance() {
        if (instance == null) {
            instance = new Webservice();
        }
        return instance;
    }

    /**
     * The queue is built on the first add from the application context, so it never keeps an
     * activity alive. Every later request goes through that same queue.
     */
    void add(Context context, Request<?> request) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        queue.add(request);
    }

    public void showmessage(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void GET_ARTISTINFO(Context context, String artist, String song, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        // Uri.encode percent-encodes the artist, so "A B" is sent as "A%20B". The song argument is
        // not sent.
        add(context, new StringRequest(Konstants.K_ARTIST_INFO_URL + Uri.encode(artist), listener, errorListener));
    }

    public void VOTE(Context context, String vote, Response.Listener<String> listener) {
        // The #0# and #1# placeholders in the URL template are filled with the station user name
        // and the vote word, for example "down".
        String url = Konstants.K_VOTE_URL.replace("#0#", Konstants.K_USERNAME).replace("#1#", vote);
        // With a null error listener, Volley skips error delivery, so a failed vote calls nothing
        // back.
        add(context, new StringRequest(url, listener, null));
    }

    public void SEND_EMAIL(Context context, String name, String email, String message,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        add(context, new StringRequest(Request.Method.POST, Konstants.K_EMAIL_URL, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("email", email);
                params.put("message", message);
                return params;
            }
        });
    }
}
