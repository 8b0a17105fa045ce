/*
 * A NovedadesFragment that also registers itself on the NETWORK application as newsFeedFragment.
 */
package ec.unomas.network.fragments;

import android.os.Bundle;

import ec.unomas.network.NETWORK;

/**
 * Home section of MainActivity: the news feed (NovedadesFragment), kept in the application so a new
 * publication can reload it.
 */
public class NewsFeedFragment extends NovedadesFragment {

    public NewsFeedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes after the inherited setup; each new instance replaces the previous
        // one on the application.
        super.onCreate(savedInstanceState);
        ((NETWORK) getActivity().getApplication()).newsFeedFragment = this;
    }
}
