/*
 * Empty Fragment subclass that adds no views, state or behavior.
 */
package ec.unomas.network.store;

import androidx.fragment.app.Fragment;

public class GameslabStoreFragment extends Fragment {
}
