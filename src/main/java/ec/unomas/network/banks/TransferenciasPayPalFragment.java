/*
 * An empty fragment with no layout, state or behavior of its own.
 */
package ec.unomas.network.banks;

import androidx.fragment.app.Fragment;

public class TransferenciasPayPalFragment extends Fragment {
}
