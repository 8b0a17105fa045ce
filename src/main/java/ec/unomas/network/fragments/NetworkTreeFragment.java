/*
 * Opens NetworkTreeActivity for the session user's _id: once by itself when the fragment is first
 * created, and again each time the open_tree button is pressed.
 */
package ec.unomas.network.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ec.unomas.network.R;
import ec.unomas.network.utils.SessionManager;

import java.util.HashMap;

/**
 * Drawer entry for the signed-in user's tree. The tree itself is drawn by NetworkTreeActivity,
 * opened for the session user id once when this screen is created and again from its button.
 */
public class NetworkTreeFragment extends Fragment {

    private String userId;

    public NetworkTreeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The id comes from the session's _id entry, not from the auth token.
        userId = user.get("_id");
        // Skipped when restored from saved state, so recreation such as a rotation does not launch
        // the tree again.
        if (savedInstanceState == null) {
            openTree();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_tree, container, false);
        view.findViewById(R.id.open_tree).setOnClickListener(v -> openTree());
        return view;
    }

    private void openTree() {
        Intent intent = new Intent(getActivity(), NetworkTreeActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }
}
