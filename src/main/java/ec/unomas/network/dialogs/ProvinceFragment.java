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
import ec.unomas.network.models.Province;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that loads the provinces of one country from the server and lets the user pick one. The
 * chosen province is handed back to the host activity named in the "activity" argument.
 */
public class ProvinceFragment extends DialogFragment {

    private String activity;
    private String country_id;
    private ListView list;
    private View mProgressView;
    private ArrayList<Province> lstCp = new ArrayList<>();
    private ArrayList<Province> lstBkp = new ArrayList<>();
    private CustomListAdapter adapter;

    public ProvinceFragment() {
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
        country_id = getArguments().getString("country_id");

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

        loadProvinces();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(getString(R.string.select_the_province));
    }

    public void filter(String text) {
        text = text.toLowerCase();
        lstCp.clear();
        for (Province c : lstBkp) {
            if (c.getName().toLowerCase().contains(text)) lstCp.add(c);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * GETs {api_url}provinces/{country_id} and expects {"status":"OK","provinces":[{"id","name"}]}.
     */
    private void loadProvinces() {
        mProgressView.setVisibility(View.VISIBLE);
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.GET, getString(R.string.api_url) + "provinces/" + country_id, response -> {
            if (!isAdded()) return;
            mProgressView.setVisibility(View.GONE);
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getString("status").equals("OK")) {
                    JSONArray array = new JSONArray(obj.getString("provinces"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Province province = new Province();
                        province.setId(item.getString("id"));
                        province.setName(item.getString("name"));
                        lstBkp.add(province);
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

    private void select(Province province) {
        if (activity.equals("JoinActivity"))
            ((JoinActivity) getActivity()).setProvince(province);
        else if (activity.equals("SingupActivity"))
            ((SingupActivity) getActivity()).setProvince(province);
        dismiss();
    }

    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Province> listData;
        private LayoutInflater layoutInflater;

        CustomListAdapter(Context context, ArrayList<Province> listData) {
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
            Province province = listData.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(province.getName());
            convertView.setOnClickListener(v -> select(province));
            return convertView;
        }
    }
}
