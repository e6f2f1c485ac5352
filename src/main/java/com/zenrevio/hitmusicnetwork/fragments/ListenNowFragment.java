/*
 * Player screen. onViewCreated wires the play button to start or stop RadioService through
 * HomeActivity.mRadioManager, ties a seek bar to the music volume, and sends votes through
 * Webservice. From onStart to onStop, a receiver for the "Update" action passes each broadcast's
 * extras to updateViewStatus. That method switches the status text and button label, or redraws
 * the title and image from the Webservice statics. The seek bar is also published in
 * HomeActivity.volumeSeekbar, so code outside this fragment can move it.
 */
package com.zenrevio.hitmusicnetwork.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.zenrevio.hitmusicnetwork.DataManager;
import com.zenrevio.hitmusicnetwork.HomeActivity;
import com.zenrevio.hitmusicnetwork.Konstants;
import com.zenrevio.hitmusicnetwork.R;
import com.zenrevio.hitmusicnetwork.Webservice;
import com.zenrevio.playerService.RadioManager;

/**
 * Plays and stops the first loaded stream, shows the player's state and the now-playing title and
 * image, sets the music volume and votes on the song.
 */
public class ListenNowFragment extends Fragment {

    /**
     * These view fields are null until onViewCreated runs; updateViewStatus tests status to cover
     * that gap.
     */
    private TextView status;
    private TextView title;
    private ImageView art;
    private Button play;
    /**
     * Held in a field so that onStop unregisters the same object that onStart registered.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateViewStatus(intent.getExtras());
        }
    };

    public ListenNowFragment() {
        super(R.layout.fragment_listen_now);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        status = view.findViewById(R.id.status);
        title = view.findViewById(R.id.title);
        art = view.findViewById(R.id.art);
        play = view.findViewById(R.id.play);
        // The label starts from whether the service exists, so reopening this screen during
        // playback shows Stop.
        showPlaying(HomeActivity.mRadioManager.isPlaying());
        play.setOnClickListener(v -> {
            RadioManager radio = HomeActivity.mRadioManager;
            // isPlaying is true from the start of loading, so a tap while the stream is still
            // loading stops it.
            if (radio.isPlaying()) {
                radio.stopService();
            } else {
                // Only the first loaded URL is used. If streams is empty, get(0) throws
                // IndexOutOfBoundsException.
                radio.startRadio(DataManager.streams.get(0));
            }
        });

        AudioManager audio = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = view.findViewById(R.id.volume);
        // The bar runs from 0 to the stream's maximum index, so bar progress equals the volume
        // step one to one. For example, progress 3 sets index 3.
        volume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires for setProgress calls from code, where fromUser is false, so
                // moving the bar from elsewhere changes the volume too. Flag 0 shows no system
                // volume panel.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        HomeActivity.volumeSeekbar = volume;

        view.findViewById(R.id.vote_up).setOnClickListener(v -> vote("up"));
        view.findViewById(R.id.vote_down).setOnClickListener(v -> vote("down"));
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("Update");
        // RECEIVER_NOT_EXPORTED exists from API 33. It limits delivery to broadcasts sent from
        // inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(updateReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        // This mirrors onStart. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, so the two must stay paired.
        requireContext().unregisterReceiver(updateReceiver);
        super.onStop();
    }

    /* Takes the extras of HomeActivity's broadcasts: "loading", "start", "stop" or "update". */
    public void updateViewStatus(Bundle b) {
        // b is null when the intent has no extras, and status is null before the view exists;
        // either case is ignored.
        if (b == null || status == null) {
            return;
        }
        // The first matching key wins, so a bundle carrying both "loading" and "start" shows
        // loading.
        if (b.containsKey("loading")) {
            status.setText(R.string.loading);
        } else if (b.containsKey("start")) {
            showPlaying(true);
        } else if (b.containsKey("stop")) {
            showPlaying(false);
        } else if (b.containsKey("update")) {
            // The title and image come from the Webservice statics, not from the extras, so those
            // statics must be set before "update" is broadcast.
            title.setText(Webservice.artistname);
            // Glide.with(this) ties the image load to this fragment's lifecycle, so the load ends
            // when the fragment is destroyed.
            Glide.with(this).load(Webservice.pic).into(art);
        }
    }

    private void showPlaying(boolean playing) {
        status.setText(playing ? R.string.playing : R.string.stopped);
        play.setText(playing ? R.string.stop : R.string.play);
    }

    /**
     * The application context lets the thank-you toast show even if the user has left this screen.
     */
    private void vote(String vote) {
        Context context = requireContext().getApplicationContext();
        Webservice.getInstance().VOTE(context, vote,
                response -> Toast.makeText(context, Konstants.K_VOTE_MSG, Toast.LENGTH_LONG).show());
    }
}
