/*
 * Shows a long Snackbar on the given view with a fixed danger or info background, white text, and
 * room for up to five lines.
 */
package ec.unomas.network.utils;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public class ShowMessage {

    public static void danger(String message, View view) {
        show(message, view, Color.parseColor("#C62828"));
    }

    public static void info(String message, View view) {
        show(message, view, Color.parseColor("#37474F"));
    }

    private static void show(String message, View view, int background) {
        // A null view shows nothing, and a null message shows an empty bar.
        if (view == null) return;
        Snackbar snackbar = Snackbar.make(view, message == null ? "" : message, Snackbar.LENGTH_LONG);
        View snackView = snackbar.getView();
        snackView.setBackgroundColor(background);
        // The text view is found by Material's own id; if it is not found, the default text
        // styling stays.
        TextView text = snackView.findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) {
            text.setTextColor(Color.WHITE);
            text.setMaxLines(5);
        }
        snackbar.show();
    }
}
