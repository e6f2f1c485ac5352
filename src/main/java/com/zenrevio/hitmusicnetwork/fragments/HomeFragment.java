/*
 * Home menu. Each of its five buttons calls a method on the static HomeActivity.homeActivity, and
 * that method swaps in the screen. That static must hold an activity by the time a button is
 * tapped, or the click throws NullPointerException.
 */
package com.zenrevio.hitmusicnetwork.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenrevio.hitmusicnetwork.HomeActivity;
import com.zenrevio.hitmusicnetwork.R;

/* The Home menu: each button opens its screen through HomeActivity. */
public class HomeFragment extends Fragment {

    public HomeFragment() {
        super(R.layout.fragment_home);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The lambdas read the static at click time, not when the view is built, so they reach
        // whichever activity set it last.
        view.findViewById(R.id.listen_now).setOnClickListener(v -> HomeActivity.homeActivity.FireListennow());
        view.findViewById(R.id.website).setOnClickListener(v -> HomeActivity.homeActivity.FireWebSite());
        view.findViewById(R.id.facebook).setOnClickListener(v -> HomeActivity.homeActivity.FireWebSite_Facebook());
        view.findViewById(R.id.twitter).setOnClickListener(v -> HomeActivity.homeActivity.FireWebSite_Twitter());
        view.findViewById(R.id.contact).setOnClickListener(v -> HomeActivity.homeActivity.FireContact());
    }
}
