/*
 * A dialog that downloads the cities of one province, lists them, and filters them as the user
 * types. Tapping a city passes it to the calling activity and closes the dialog. onCreateView
 * reads the arguments, shows the progress view and starts CityTask. When the task ends,
 * onPostExecute hides the progress view and either fills both lists or shows a toast with the
 * error. lstBkp keeps the full download, while lstCp is the list the adapter shows, and filter
 * rebuilds lstCp from lstBkp. The "activity" argument decides which host activity's setCity
 * receives the chosen city.
 */
package ec.unomas.network.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.network.JoinActivity;
import ec.unomas.network.R;
import ec.unomas.network.SingupActivity;
import ec.unomas.network.models.City;
import ec.unomas.network.models.User;
import ec.unomas.network.profile.EditProfileActivity;
import ec.unomas.network.utils.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityFragment  extends DialogFragment {

    private EditText search;
    private CustomListAdapter adapterNormal;
    /**
     * The same list object is handed to the adapter in fillList, so filter must change it in
     * place; assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<City> lstCp;
    /**
     * The full set as downloaded, never filtered; filter reads from it and fillList is the only
     * place that adds to it.
     */
    private ArrayList<City> lstBkp;

    private ListView list_cities;

    /**
     * Name of the host activity taken from the arguments; getView compares it with three class
     * names to decide which setCity to call.
     */
    private String activity;
    private String host;
    private String province_id;
    private String country_id;

    /**
     * Non-null only while a load is running: onPostExecute and onCancelled reset it to null, and
     * onDestroy cancels it if set.
     */
    private CityTask cityTask = null;
    private View mProgressView;

    SessionManager session;
    private User usuario;

    public CityFragment() {
        usuario = new User();
    }
    /**
     * Refresh run by filter. The null check covers typing before the cities arrive and the
     * adapter exists.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (adapterNormal != null)
                adapterNormal.notifyDataSetChanged();

        }};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_city, container, false);

        // The fragment must be created with an arguments Bundle; without one, getArguments()
        // returns null and this line throws NullPointerException.
        activity = getArguments().getString("activity");
        country_id = getArguments().getString("country_id");
        province_id = getArguments().getString("province_id");

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        mProgressView = rootView.findViewById(R.id.loading_progress);
        list_cities = (ListView) rootView.findViewById(R.id.list_cities);
        search = (EditText) rootView.findViewById(R.id.search);
        // onTextChanged delivers the whole current text, not just the change, so each keystroke
        // filters lstBkp from scratch.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = String.valueOf(s);
                filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Both lists exist before the task starts, so fillList and an early filter call always
        // have something to work on.
        lstCp = new ArrayList<City>();
        lstBkp = new ArrayList<City>();

        // The path is appended directly to this string, so api_url must end with "/": "<api_url>"
        // plus "cities/" plus province 7 gives "<api_url>cities/7".
        host = getString(R.string.api_url);
        // Shown before execute; onPostExecute or onCancelled hides it again.
        showProgress(true);
        cityTask = new CityTask();
        cityTask.execute((Void) null);

        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle("Selecciona tu ciudad");
    }

    @Override
    public void onDestroy() {
        // A load still running when the dialog goes is cancelled, so it reaches no detached
        // fragment: onCancelled runs instead of onPostExecute.
        if (cityTask != null) cityTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Cross-fades between the list and the spinner on API 13 and up, and switches visibility
     * directly on older versions. Any exception is swallowed; for example, getResources() throws
     * IllegalStateException once the fragment is detached, so a late call from the task just
     * leaves the views as they are.
     */
    public void showProgress(final boolean show) {
        try {
            if (Build.VERSION_CODES.HONEYCOMB_MR2 <= Build.VERSION.SDK_INT) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                // Visibility is set at once and set again when the fade ends, so the view ends in
                // the requested state either way.
                list_cities.setVisibility(show ? View.GONE : View.VISIBLE);
                list_cities.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        list_cities.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                list_cities.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {}
    }

    /**
     * Case-insensitive substring match over lstBkp that rebuilds lstCp in place; for example "qui"
     * keeps "Quito". Empty text restores every city. The adapter is told at once, so the list
     * never lays out rows that lstCp no longer has.
     */
    public void filter(String text) {
        // Both sides are lowercased, using the default locale, which makes the match
        // case-insensitive.
        text = text.toLowerCase();

        lstCp.clear();

        if (text.length() == 0) {
            lstCp.addAll(lstBkp);

            runnable.run();
        } else {
            for (int i = 0; i < lstBkp.size(); i++) {
                City city = lstBkp.get(i);
                if (city.getName().toLowerCase().contains(text)) {
                    lstCp.add(city);
                }
            }
            runnable.run();
        }
    }

    /**
     * Appends each city to both lists, then builds the adapter over lstCp. If the fragment is
     * already detached, getActivity() is null; the resulting exception is swallowed and no adapter
     * is set, so filter's null check keeps it from failing.
     */
    public void fillList(ArrayList<City> cities) {
        for (City item : cities) {
            lstCp.add(item);
            lstBkp.add(item);
        }
        try {
            adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(), lstCp);
            list_cities.setAdapter(adapterNormal);
        } catch (Exception e) {}
    }

    /**
     * Reads listData live, so changes filter makes to lstCp appear once notifyDataSetChanged runs.
     */
    public class CustomListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;

        private ArrayList<City> listData;

        public CustomListAdapter(Context aContext, ArrayList<City> listData) {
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
            // The position is used as the id, so ids change whenever filtering reorders the rows.
            return position;
        }

        /**
         * Recycles convertView and keeps a ViewHolder in its tag, so findViewById runs only when a
         * new row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.list_cities, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(listData.get(position).getName());

            // Rebound every time, so a recycled row's tag points at the city it shows now; the
            // click handler reads the city from the tag, not from a position.
            holder.city = listData.get(position);

            // The listener is replaced on each bind. getActivity() is cast to the class named by
            // activity, so a host of a different class throws ClassCastException.
            convertView.setOnClickListener(v -> {
                ViewHolder clicked = (ViewHolder) v.getTag();
                if(activity.equals("EditProfileActivity"))
                    ((EditProfileActivity)getActivity()).setCity(clicked.city);
                else if(activity.equals("JoinActivity"))
                    ((JoinActivity) getActivity()).setCity(clicked.city);
                else if(activity.equals("SingupActivity"))
                    ((SingupActivity) getActivity()).setCity(clicked.city);
                // Runs on every click, including when activity matches none of the names and no
                // city is passed on.
                dismiss();
            });
            return convertView;
        }

        class ViewHolder {
            City city;
            TextView name;
        }

    }

    /**
     * Runs the GET off the main thread and keeps the parsed cities in lista and any message in
     * error; only onPostExecute and onCancelled touch the views.
     */
    public class CityTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<City> lista;
        private String error;

        CityTask() {
            lista = new ArrayList<City>();
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpClient client = HttpClientBuilder.create().build();
                String url = host+"cities/"+province_id;
                Log.e("URL",url);
                HttpGet request = new HttpGet(url);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(request);
                // Any status other than 200 sets the connection error and falls through to return
                // false.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String stringResponse = EntityUtils.toString(response.getEntity());
                    JSONObject jObj = new JSONObject(stringResponse);

                    // Copies each top-level value as a string. A nested array such as "cities"
                    // comes back as its JSON text, which is parsed again below. For example,
                    // {"status":"OK","cities":[{"id":"1","name":"Quito"}]} gives status "OK" and
                    // one City with id "1" and name "Quito".
                    Map<String, String> map = new HashMap<String, String>();
                    Iterator<?> keys = jObj.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = jObj.getString(key);
                        map.put(key, value);
                    }

                    if (map.get("status").equals("OK")) {
                        JSONArray jArray = new JSONArray(map.get("cities"));
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObjectData = jArray.getJSONObject(i);
                            Map<String, String> mapData = new HashMap<String, String>();
                            Iterator<?> keysData = jObjectData.keys();
                            while (keysData.hasNext()) {
                                String keyData = (String) keysData.next();
                                String valueData = jObjectData.getString(keyData);
                                mapData.put(keyData, valueData);
                            }

                            // Only "id" and "name" are kept; other keys are ignored, and a missing
                            // one leaves the field null.
                            City city = new City();

                            city.setId(mapData.get("id"));
                            city.setName(mapData.get("name"));

                            lista.add(city);
                        }
                        return true;
                    } else {
                        // The server's own error message is what the toast shows.
                        error = map.get("error");
                        return false;
                    }
                } else {
                    error = getResources().getString(R.string.error_conexion);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before the UI work so onDestroy does not try to cancel a task that has
            // finished.
            cityTask = null;
            showProgress(false);

            if (success) {
                fillList(lista);
            } else {
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            cityTask = null;
            showProgress(false);
        }
    }
}
