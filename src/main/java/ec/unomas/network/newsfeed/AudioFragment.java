/*
 * An empty Fragment subclass that adds no layout, state or callbacks.
 */
package ec.unomas.network.newsfeed;

import androidx.fragment.app.Fragment;

public class AudioFragment extends Fragment {
}
