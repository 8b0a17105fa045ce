/*
 * Builds the support screen. new_ticket_btn starts CreateTicketActivity, and TicketsFragment is
 * hosted as a child in tickets_container. The listed activity menu actions are hidden while the
 * screen is shown.
 */
package ec.unomas.network.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import ec.unomas.network.R;
import ec.unomas.network.support.CreateTicketActivity;
import ec.unomas.network.support.TicketsFragment;

/**
 * Drawer screen for support: the user's tickets and a button to open a new one.
 */
public class SupportFragment extends Fragment {

    public SupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);

        Button newTicketBtn = rootView.findViewById(R.id.new_ticket_btn);
        newTicketBtn.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), CreateTicketActivity.class)));

        // Runs only on first creation; after recreation the child fragment manager restores
        // TicketsFragment itself instead of getting a second new instance.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.tickets_container, TicketsFragment.newInstance())
                    .commit();
        }

        // Called from onCreateView instead of onCreate, which still makes onPrepareOptionsMenu run
        // for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides each listed action of the activity's menu while this screen is shown.
        menu.findItem(R.id.action_add_publication).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_mark_as_read).setVisible(false);
        menu.findItem(R.id.action_send).setVisible(false);
        menu.findItem(R.id.action_ganancias).setVisible(false);
        menu.findItem(R.id.action_conyuge).setVisible(false);
        menu.findItem(R.id.action_reportes).setVisible(false);
        menu.findItem(R.id.action_deleted_points).setVisible(false);
        menu.findItem(R.id.acciones_winner).setVisible(false);
        menu.findItem(R.id.action_scann).setVisible(false);
        menu.findItem(R.id.action_add).setVisible(false);
        menu.findItem(R.id.administration).setVisible(false);
    }
}
