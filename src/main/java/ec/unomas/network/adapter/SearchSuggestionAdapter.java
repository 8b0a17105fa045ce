/*
 * Binds each cursor row to a suggestion layout, showing the text and, when a URL is present,
 * loading the icon with Picasso; convertToString reports the same text for a row. getString
 * shields every column read from missing columns and null values.
 */
package ec.unomas.network.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.squareup.picasso.Picasso;

import ec.unomas.network.R;

/**
 * Suggestion rows for a SearchView over a cursor with the columns "_id", "suggest_text_1" (the
 * shown name) and "suggest_icon_1" (a full image URL, or "" for none).
 */
public class SearchSuggestionAdapter extends CursorAdapter {

    public SearchSuggestionAdapter(Context context, Cursor cursor) {
        // Flags 0 turns off auto-requery and the content observer, so new results reach the
        // adapter only when the owner swaps in another cursor.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.search_suggestion_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text = view.findViewById(R.id.suggestion_text);
        ImageView icon = view.findViewById(R.id.suggestion_icon);

        text.setText(getString(cursor, "suggest_text_1"));

        String url = getString(cursor, "suggest_icon_1");
        // Rows are recycled, so an empty URL cancels any pending load for this ImageView and
        // clears it; otherwise a picture from an earlier row could arrive late or remain.
        if (url.isEmpty()) {
            Picasso.get().cancelRequest(icon);
            icon.setImageDrawable(null);
        } else {
            Picasso.get().load(url).fit().centerCrop().into(icon);
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return getString(cursor, "suggest_text_1");
    }

    /**
     * A missing column or a null value gives "", so callers never get null and a missing icon
     * column counts as no icon.
     */
    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0) return "";
        String value = cursor.getString(index);
        return value == null ? "" : value;
    }
}
