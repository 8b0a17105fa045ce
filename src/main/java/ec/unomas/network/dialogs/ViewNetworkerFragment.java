/*
 * Builds a Material dialog around the dialog_view_networker layout for the user held in
 * NETWORK.currentUser, reading it once when the dialog is created. fill copies that user's name,
 * username, avatar and details into the layout, and line drops any detail whose value is missing.
 * The positive button starts NetworkTreeActivity with the user's id, and does nothing when there
 * is no user or id.
 */
package ec.unomas.network.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.fragments.NetworkTreeActivity;
import ec.unomas.network.models.User;

/**
 * Shows the member that the caller put in NETWORK.currentUser, with a button that opens that
 * member's tree in NetworkTreeActivity. Callers fill different fields, so missing ones are
 * skipped.
 */
public class ViewNetworkerFragment extends DialogFragment {

    public ViewNetworkerFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once; a later change to currentUser does not update this dialog.
        User user = ((NETWORK) getActivity().getApplication()).currentUser;
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_view_networker, true)
                .positiveText(R.string.ver_arbol)
                .negativeText(R.string.cerrar)
                .onPositive((d, which) -> {
                    if (user != null && user.getId() != null) {
                        Intent intent = new Intent(getActivity(), NetworkTreeActivity.class);
                        intent.putExtra("user_id", user.getId());
                        startActivity(intent);
                    }
                })
                .build();
        // Without a user the layout is left as inflated.
        if (user != null) {
            fill(dialog.getCustomView(), user);
        }
        return dialog;
    }

    private void fill(View view, User user) {
        ImageView avatar = view.findViewById(R.id.avatar);
        TextView name = view.findViewById(R.id.name);
        TextView username = view.findViewById(R.id.username);
        TextView details = view.findViewById(R.id.details);

        name.setText(user.getFullname());
        // Prefixed with @ only when a username exists; otherwise the field keeps its layout text.
        if (user.getUsername() != null && !user.getUsername().isEmpty()) {
            username.setText("@" + user.getUsername());
        }

        // The photo URL is {s3}/avatars/{name}. A failed load falls back to the male avatar, and
        // RGB_565 uses two bytes per pixel instead of four.
        String avatarName = user.getProfile() != null ? user.getProfile().getAvatar() : null;
        if (avatarName != null && !avatarName.isEmpty()) {
            Picasso.get().load(getString(R.string.s3) + "/avatars/" + avatarName)
                    .error(R.mipmap.avatar_male)
                    .config(Bitmap.Config.RGB_565).fit().centerCrop().into(avatar);
        } else if (user.getProfile() != null && "m".equals(user.getProfile().getGender())) {
            // No photo: gender m gets the male avatar; any other gender, or no profile, gets the
            // female one.
            Picasso.get().load(R.mipmap.avatar_male).into(avatar);
        } else {
            Picasso.get().load(R.mipmap.avatar_female).into(avatar);
        }

        // Built line by line and trimmed at the end, which drops the newline after the last entry.
        StringBuilder text = new StringBuilder();
        if (user.getNetwork() != null) {
            line(text, getString(R.string.codigo), user.getNetwork().getCode());
            if (user.getNetwork().getRango() != null) {
                line(text, getString(R.string.rango), user.getNetwork().getRango().getName());
            }
            // Points use the default locale's grouping and two decimals, e.g. 1234.5 gives
            // 1,234.50 PTS in English; these two lines always appear whenever network is set.
            line(text, getString(R.string.left), String.format("%,.2f", user.getNetwork().getPuntosLeft()) + " PTS");
            line(text, getString(R.string.right), String.format("%,.2f", user.getNetwork().getPuntosRight()) + " PTS");
        }
        if (user.getProfile() != null) {
            line(text, getString(R.string.prompt_phone), user.getProfile().getPhone());
        }
        line(text, getString(R.string.prompt_email), user.getEmail());
        details.setText(text.toString().trim());
    }

    /**
     * Appends label, colon, value and a newline, skipping null, empty and the text null, so absent
     * fields leave no blank line.
     */
    private void line(StringBuilder text, String label, String value) {
        if (value != null && !value.isEmpty() && !value.equals("null")) {
            text.append(label).append(": ").append(value).append("\n");
        }
    }
}
