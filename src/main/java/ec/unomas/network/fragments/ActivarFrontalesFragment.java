/*
 * Reuses the tabbed search screen of FrontalesFragment, with the subscribe and renew directs lists
 * in place of sides A and B. It overrides only which tabs are added and how a search reaches them.
 */
package ec.unomas.network.fragments;

import androidx.fragment.app.Fragment;

import ec.unomas.network.R;
import ec.unomas.network.activar.SuscribirPatrocinadosFragment;
import ec.unomas.network.activar.RenovarPatrocinadosFragment;

/**
 * Hosts the directs to activate and the directs to renew as two tabs. The search in the toolbar
 * filters both lists by name, and closing it reloads them.
 */
public class ActivarFrontalesFragment extends FrontalesFragment {

    public ActivarFrontalesFragment() {
    }

    /**
     * Called from onCreateView before the adapter is attached; the order here is the tab order on
     * screen.
     */
    @Override
    void addTabs(ViewPagerAdapter adapter) {
        adapter.addFragment(SuscribirPatrocinadosFragment.newInstance(), getString(R.string.activar));
        adapter.addFragment(RenovarPatrocinadosFragment.newInstance(), getString(R.string.renovar));
    }

    @Override
    void searchTab(Fragment f, String text) {
        if (f instanceof SuscribirPatrocinadosFragment) {
            // A null text is the collapse signal sent by reload.
            if (text == null) {
                ((SuscribirPatrocinadosFragment) f).reload();
            } else {
                ((SuscribirPatrocinadosFragment) f).search(text);
            }
        } else if (f instanceof RenovarPatrocinadosFragment) {
            if (text == null) {
                ((RenovarPatrocinadosFragment) f).reload();
            } else {
                ((RenovarPatrocinadosFragment) f).search(text);
            }
        }
    }
}
