/*
 * A fragment with no members, relying entirely on Fragment's defaults.
 */
package ec.unomas.network.investments;

import androidx.fragment.app.Fragment;

public class InvestmentFragment extends Fragment {
}
