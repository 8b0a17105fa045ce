/*
 * Empty Fragment subclass that adds no views, state or behavior.
 */
package ec.unomas.network.pagos;

import androidx.fragment.app.Fragment;

public class BonosFragment extends Fragment {
}
