/*
 * Loads one report from the server and lists its rows. onCreate reads the session token and binds
 * the list and the empty label, then loadData posts the token while a blocking progress dialog is
 * shown. The reply's reportes array becomes a list of Info rows handed to a new CustomListAdapter,
 * and the empty label shows only when no rows arrived. Server errors, network errors and
 * unreadable replies each end in a toast and leave the list as it was.
 */
package ec.unomas.network.backoffice;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Info;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backoffice report: the rows of network/reportes ({name, value}) shown as a list.
 */
public class ReportesActivity extends AppCompatActivity {

    SessionManager session;
    /**
     * Holds only the auth token taken from the session in onCreate.
     */
    private User usuario = new User();
    private ProgressDialog progressDialog;
    private ListView list_reportes;
    /**
     * Its visibility is set only after a successful load, so during the first load its layout
     * default applies.
     */
    private TextView empty;
    private String host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reportes);
        setTitle(R.string.reportes);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        list_reportes = (ListView) findViewById(R.id.list_reportes);
        empty = (TextView) findViewById(R.id.empty);
        // Loads once per activity creation; nothing reloads the report later.
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void loadData() {
        // The dialog cannot be cancelled, so the user waits for the reply; both callbacks dismiss
        // it before anything else.
        showProgress(getString(R.string.loading));
        RequestQueue queue = NETWORK.requestQueue(getApplicationContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, host + "network/reportes",
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jObject = new JSONObject(response);
                        // Flattens the top level into strings, so the reportes array arrives as
                        // JSON text and is parsed again below.
                        Iterator<String> iter = jObject.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            map.put(key, jObject.getString(key));
                        }
                        if (map.get("status").equals("OK")) {
                            JSONArray array = new JSONArray(map.get("reportes"));
                            List<Info> rows = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject row = array.getJSONObject(i);
                                // Arguments are value first, then name. Every row needs both keys:
                                // if one is missing, getString throws and the whole report ends in
                                // the connection error toast.
                                rows.add(new Info(row.getString("value"), row.getString("name")));
                            }
                            // Example: an empty reportes array gives zero rows, so the label is
                            // shown over an empty list; one row or more hides it.
                            empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                            // A new adapter on each load replaces the old rows entirely instead of
                            // merging.
                            list_reportes.setAdapter(new CustomListAdapter(ReportesActivity.this, rows));
                        } else {
                            // On a non-OK status the server's error text is shown, and the list
                            // and empty label keep their previous state.
                            Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries, so a failed request gives a single error toast.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Rows of list_data: the value on the main line and its label below, as in ConyugeActivity.
     */
    private class CustomListAdapter extends BaseAdapter {
        /**
         * Kept by reference; the adapter never copies or changes it.
         */
        private List<Info> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, List<Info> listData) {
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
            // Rows have no ids of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one; both texts are set on every call, so a reused
            // row never keeps old values.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_data, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.name)).setText(listData.get(position).getName());
            ((TextView) convertView.findViewById(R.id.value)).setText(listData.get(position).getValue());
            return convertView;
        }
    }
}
