/*
 * Base for searchable pick-one dialogs. onCreateView reads the host name, wires the search box and
 * an adapter over lstCp, then starts loadList. The reply fills lstBkp with every parsed item and
 * copies them into lstCp. filter later rebuilds lstCp from lstBkp. The adapter keeps the lstCp
 * instance, so both lists are only changed in place and never reassigned. A row tap calls pick and
 * then dismisses the dialog.
 */
package ec.unomas.network.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that loads a list of places from the server, filters it by the text typed in its search
 * box and hands the picked one back to the host activity named in the "activity" argument.
 * CountryFragment and ProvinceFragment say which list it is.
 */
public abstract class ListDialogFragment<T> extends DialogFragment {

    /**
     * Package-private so that subclass pick methods can choose the host cast. It is set in
     * onCreateView before any item can be tapped.
     */
    String activity;
    private ListView list;
    private View mProgressView;
    /**
     * The filtered list on screen. It is the same object the adapter reads.
     */
    private ArrayList<T> lstCp = new ArrayList<>();
    /**
     * The full list as loaded. It is never filtered, so clearing the search brings every item
     * back.
     */
    private ArrayList<T> lstBkp = new ArrayList<>();
    private CustomListAdapter adapter;

    /** The path under api_url that answers the list. */
    abstract String path();

    /** The key of the list in the reply. */
    abstract String key();

    /**
     * A string resource id for the dialog title.
     */
    abstract int title();

    /**
     * Builds one item from one array element. A JSONException ends the load with the connection
     * error message.
     */
    abstract T item(JSONObject item) throws JSONException;

    /**
     * The text used both for the row label and for search matching.
     */
    abstract String name(T item);

    /** Hands the picked item to the host activity. */
    abstract void pick(T item);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_city, container, false);

        // Read before the load starts, so pick always has it by the time rows can be tapped.
        activity = getArguments().getString("activity");

        mProgressView = rootView.findViewById(R.id.loading_progress);
        list = rootView.findViewById(R.id.list_cities);
        EditText search = rootView.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke rather than after editing finishes.
                filter(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        adapter = new CustomListAdapter(getActivity(), lstCp);
        list.setAdapter(adapter);

        loadList();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set here, once the dialog object exists.
        getDialog().setTitle(getString(title()));
    }

    /**
     * Case-insensitive substring match. For example, "ec" keeps "Ecuador". Empty text matches
     * every item.
     */
    public void filter(String text) {
        text = text.toLowerCase();
        lstCp.clear();
        for (T c : lstBkp) {
            if (name(c).toLowerCase().contains(text)) lstCp.add(c);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadList() {
        mProgressView.setVisibility(View.VISIBLE);
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.GET, getString(R.string.api_url) + path(), response -> {
            // The reply can arrive after the dialog has closed. Returning early avoids touching
            // views and resources of a detached fragment.
            if (!isAdded()) return;
            mProgressView.setVisibility(View.GONE);
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getString("status").equals("OK")) {
                    // The list is fetched as a string and then parsed, so it works whether the
                    // server sends an array or its JSON text.
                    JSONArray array = new JSONArray(obj.getString(key()));
                    for (int i = 0; i < array.length(); i++) {
                        lstBkp.add(item(array.getJSONObject(i)));
                    }
                    // The filtered list starts as a full copy of the loaded items.
                    lstCp.addAll(lstBkp);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), obj.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!isAdded()) return;
            mProgressView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        });
        // Zero retries, so a failed request goes once to the error listener.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(sr);
    }

    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<T> listData;
        private LayoutInflater layoutInflater;

        CustomListAdapter(Context context, ArrayList<T> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflating against the parent with attach false keeps the row layout's params.
                convertView = layoutInflater.inflate(R.layout.list_cities, parent, false);
            }
            T item = listData.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(name(item));
            // The item is handed to the host before the dialog is dismissed.
            convertView.setOnClickListener(v -> {
                pick(item);
                dismiss();
            });
            return convertView;
        }
    }
}
