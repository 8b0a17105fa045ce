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
import com.android.volley.toolbox.Volley;

import ec.unomas.network.JoinActivity;
import ec.unomas.network.R;
import ec.unomas.network.SingupActivity;
import ec.unomas.network.models.Country;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that loads the countries from the server and lets the user pick one. The chosen country
 * is handed back to the host activity named in the "activity" argument.
 */
public class CountryFragment extends DialogFragment {

    private String activity;
    private ListView list;
    private View mProgressView;
    private ArrayList<Country> lstCp = new ArrayList<>();
    private ArrayList<Country> lstBkp = new ArrayList<>();
    private CustomListAdapter adapter;

    public CountryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_city, container, false);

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
                filter(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        adapter = new CustomListAdapter(getActivity(), lstCp);
        list.setAdapter(adapter);

        loadCountries();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(getString(R.string.select_the_country));
    }

    public void filter(String text) {
        text = text.toLowerCase();
        lstCp.clear();
        for (Country c : lstBkp) {
            if (c.getName().toLowerCase().contains(text)) lstCp.add(c);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * GETs {api_url}countries and expects {"status":"OK","countries":[{"id","name","code"}]}.
     */
    private void loadCountries() {
        mProgressView.setVisibility(View.VISIBLE);
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.GET, getString(R.string.api_url) + "countries", response -> {
            if (!isAdded()) return;
            mProgressView.setVisibility(View.GONE);
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getString("status").equals("OK")) {
                    JSONArray array = new JSONArray(obj.getString("countries"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Country country = new Country();
                        country.setId(item.getString("id"));
                        country.setName(item.getString("name"));
                        country.setCode(item.optString("code"));
                        lstBkp.add(country);
                    }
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
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(sr);
    }

    private void select(Country country) {
        if (activity.equals("JoinActivity"))
            ((JoinActivity) getActivity()).setCountry(country);
        else if (activity.equals("SingupActivity"))
            ((SingupActivity) getActivity()).setCountry(country);
        dismiss();
    }

    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Country> listData;
        private LayoutInflater layoutInflater;

        CustomListAdapter(Context context, ArrayList<Country> listData) {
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
                convertView = layoutInflater.inflate(R.layout.list_cities, parent, false);
            }
            Country country = listData.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(country.getName());
            convertView.setOnClickListener(v -> select(country));
            return convertView;
        }
    }
}
