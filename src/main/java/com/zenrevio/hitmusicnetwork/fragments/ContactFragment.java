/*
 * Contact screen. On each tap of send it reads and trims the three fields. If any field is blank
 * it shows a toast and stops; otherwise it posts them through Webservice.SEND_EMAIL and shows a
 * toast for success or failure.
 */
package com.zenrevio.hitmusicnetwork.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zenrevio.hitmusicnetwork.R;
import com.zenrevio.hitmusicnetwork.Webservice;

/* Sends name, e-mail and message to the station; every field is needed. */
public class ContactFragment extends Fragment {

    public ContactFragment() {
        super(R.layout.fragment_contact);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EditText name = view.findViewById(R.id.name);
        EditText email = view.findViewById(R.id.email);
        EditText message = view.findViewById(R.id.message);
        view.findViewById(R.id.send).setOnClickListener(v -> {
            // The callbacks hold the application context rather than the fragment, so a reply that
            // arrives after the screen is closed can still show its toast.
            Context context = requireContext().getApplicationContext();
            Webservice webservice = Webservice.getInstance();
            // Trimming makes whitespace-only input count as empty, and it strips the spaces from
            // the values that are sent.
            String n = name.getText().toString().trim();
            String e = email.getText().toString().trim();
            String m = message.getText().toString().trim();
            if (n.isEmpty() || e.isEmpty() || m.isEmpty()) {
                webservice.showmessage(context, R.string.fill_all_fields);
                return;
            }
            // Both outcomes only show a toast; the fields keep their text either way.
            webservice.SEND_EMAIL(context, n, e, m,
                    response -> webservice.showmessage(context, R.string.message_sent),
                    error -> webservice.showmessage(context, R.string.message_not_sent));
        });
    }
}
