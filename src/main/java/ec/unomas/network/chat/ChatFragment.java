/*
 * Declares a Fragment subclass with no members, so every Fragment default applies.
 */
package ec.unomas.network.chat;

import androidx.fragment.app.Fragment;

public class ChatFragment extends Fragment {
}
