/*
 * Shows a summary for one date of the device in unomas.currentTracker. onCreateView wires a date
 * button and calls setDate with today's date. Every setDate call stores the date, shows it and
 * calls loadReport. loadReport posts the token, tracker id and date, keeps the points with nonzero
 * coordinates and hands them to fillReport. fillReport computes the totals and fills the list with
 * label and value rows through ReportAdapter.
 */
package ec.unomas.network.tracking.report;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Info;
import ec.unomas.network.models.Loc;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report of one day of unomas.currentTracker, computed from the server's history
 * (tracking/history): points, distance, first and last record, time, max and average speed.
 */
public class ReportFragment extends Fragment {
    private NETWORK unomas;
    private User usuario = new User();
    private String host;
    /**
     * Date in yyyy-MM-dd form; set only by setDate and sent as the fecha parameter.
     */
    private String fecha;
    private Button fechaBtn;
    private ProgressBar progress;
    private ListView listReport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report, container, false);
        unomas = (NETWORK) getActivity().getApplication();
        // Published on the application object so other code can reach this fragment.
        unomas.reportFragment = this;

        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        fechaBtn = (Button) v.findViewById(R.id.report_date);
        progress = (ProgressBar) v.findViewById(R.id.report_progress);
        listReport = (ListView) v.findViewById(R.id.report_list);

        fechaBtn.setOnClickListener(view -> {
            Calendar c = Calendar.getInstance();
            try {
                // Opens the picker at the date now shown. If fecha cannot be parsed, the Calendar
                // stays at the current time.
                c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(fecha));
            } catch (ParseException ignored) {}
            // DatePickerDialog months start at 0, hence month + 1; with zero padding, month 0 and
            // day 5 are written as 01 and 05.
            new DatePickerDialog(getActivity(), (picker, year, month, day) ->
                    setDate(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });

        // Runs after fechaBtn is found, because setDate writes to it; this call also starts the
        // first load.
        setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        return v;
    }

    /**
     * Every call reloads, even when the date has not changed.
     */
    public void setDate(String date) {
        fecha = date;
        fechaBtn.setText(fecha);
        loadReport();
    }

    public void loadReport() {
        progress.setVisibility(View.VISIBLE);
        // Removing the adapter clears the previous report while the new one loads.
        listReport.setAdapter(null);
        String url = host + "tracking/history";
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            // The reply can arrive after the fragment is detached, when getResources and
            // getActivity are no longer usable, so such replies are dropped.
            if (!isAdded()) return;
            progress.setVisibility(View.GONE);
            try {
                JSONObject jsonData = new JSONObject(response);
                Iterator<String> keys = jsonData.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonData.getString(key));
                }
                if (map.get("status").equals("OK")) {
                    List<Loc> locs = new ArrayList<>();
                    // locations arrives as JSON text inside the flattened map and is parsed again.
                    // Each point carries lat, lng, speed and created_at as strings.
                    JSONArray locations = new JSONArray(map.get("locations"));
                    for (int i = 0; i < locations.length(); i++) {
                        JSONObject obj = locations.getJSONObject(i);
                        Loc loc = new Loc();
                        loc.setLat(Double.parseDouble(obj.getString("lat")));
                        loc.setLng(Double.parseDouble(obj.getString("lng")));
                        loc.setSpeed(obj.getString("speed"));
                        loc.setCreated(obj.getString("created_at"));
                        // Same rule as the history map: points at 0 are not real fixes.
                        if (loc.getLat() != 0 && loc.getLng() != 0) locs.add(loc);
                    }
                    // fillReport needs at least one point, so an empty day stops here with a
                    // message.
                    if (locs.isEmpty()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
                    } else {
                        fillReport(locs);
                    }
                } else {
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!isAdded()) return;
            progress.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // The tracker is the one set by the device list when a row is tapped. The params
                // are built at send time, so the date sent is the one last stored by setDate.
                params.put("tracker_id", unomas.currentTracker.getId());
                params.put("fecha", fecha);
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }

    private void fillReport(List<Loc> locs) {
        // Totals are taken over the list in server order.
        double total_distance = 0;
        double max_speed = 0;
        double sum_speed = 0;
        for (int k = 0; k < locs.size(); k++) {
            Loc loc = locs.get(k);
            // Each segment joins point k - 1 to point k, so n points give n - 1 segments and a
            // single point gives a distance of 0.
            if (k > 0) {
                total_distance += Utils.distance(locs.get(k - 1).getLat(), locs.get(k - 1).getLng(), loc.getLat(), loc.getLng(), "K");
            }
            // Speeds are parsed here from the stored strings. max starts at 0 and the average
            // divides by the number of points, so speeds 10, 20 and 30 give max 30.0 and average
            // 20.0.
            double speed = Double.parseDouble(loc.getSpeed());
            sum_speed += speed;
            if (speed > max_speed) max_speed = speed;
        }
        // First and last follow list order, and they set the first time, last time and duration
        // rows.
        Loc first = locs.get(0);
        Loc last = locs.get(locs.size() - 1);

        ArrayList<Info> rows = new ArrayList<>();
        rows.add(new Info(getString(R.string.report_date), fecha));
        rows.add(new Info(getString(R.string.report_points), String.valueOf(locs.size())));
        // Uses the default locale with grouping, so 1234.5 shows as 1,234.50 km in an English
        // locale.
        rows.add(new Info(getString(R.string.report_distance), String.format("%,.2f", total_distance) + " km"));
        rows.add(new Info(getString(R.string.report_first), Utils.getTime(first.getCreated())));
        rows.add(new Info(getString(R.string.report_last), Utils.getTime(last.getCreated())));
        // If either time cannot be parsed, the duration row is left out and the other rows still
        // show.
        try {
            Date ini = Utils.getDateObj(first.getCreated());
            Date end = Utils.getDateObj(last.getCreated());
            rows.add(new Info(getString(R.string.report_time), Utils.getDiff(ini, end, "hours") + "H " + Utils.getDiff(ini, end, "minutes") + " min"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        rows.add(new Info(getString(R.string.report_max_speed), String.format("%.1f", max_speed) + " km/h"));
        rows.add(new Info(getString(R.string.report_avg_speed), String.format("%.1f", sum_speed / locs.size()) + " km/h"));
        // Rows appear in the order they were added.
        listReport.setAdapter(new ReportAdapter(getActivity(), rows));
    }

    /**
     * Plain list of label and value pairs; the list is never changed after fillReport builds it.
     */
    private class ReportAdapter extends BaseAdapter {
        private List<Info> listData;
        private LayoutInflater layoutInflater;

        private ReportAdapter(Context aContext, List<Info> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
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
            // Reuses a recycled row, but looks up both text views on every call.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_info, null);
            }
            ((TextView) convertView.findViewById(R.id.name)).setText(listData.get(position).getName());
            ((TextView) convertView.findViewById(R.id.value)).setText(listData.get(position).getValue());
            return convertView;
        }
    }
}
