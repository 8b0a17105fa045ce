/*
 * Shows the notifications of the tracker held in the shared NETWORK application object as
 * currentTracker, with that tracker's name and photo in a custom action bar. An action bar search
 * box writes a trimmed query into the shared trackingNotificationsFragment's _search field and
 * reloads that fragment. Tapping the action bar posts the session token to the "tracking"
 * endpoint, parses the returned device list into Tracker objects and shows them in a dialog.
 * Picking a device replaces currentTracker and rebuilds the toolbar, which reloads the fragment
 * again. onCreate dereferences both currentTracker and trackingNotificationsFragment, so they must
 * be set before this activity starts.
 */
package ec.unomas.network.tracking.notifications;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Tracker;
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

public class TrackingNotificationsActivity extends AppCompatActivity {

    /**
     * Application object shared with the fragment; it carries currentTracker and the
     * trackingNotificationsFragment that searches and toolbar changes reload.
     */
    private NETWORK unomas;
    /**
     * True while the search bar replaces the title; only handleMenuSearch flips it, so icon,
     * keyboard and bar state stay in step with it.
     */
    private boolean isSearchOpened = false;
    /**
     * Captured in onPrepareOptionsMenu so handleMenuSearch can swap its icon; it stays null until
     * the menu has been prepared.
     */
    private MenuItem mSearchAction;
    /**
     * Comes from a freshly inflated search bar each time search opens, so earlier text is not kept
     * between openings.
     */
    private EditText edtSeach;
    /**
     * Replaced on every showProgress call; the request handlers dismiss whichever dialog was shown
     * last.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept as a field so the row click listener inside the adapter can dismiss the picker after a
     * choice.
     */
    private MaterialDialog devices_dialog;
    /**
     * Only the auth token is filled in; loadTracking sends it as the "token" form parameter.
     */
    private User usuario = new User();
    private String s3Url;
    private String host;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_sms);
        // The cast requires the manifest's application class to be NETWORK, or a
        // ClassCastException ends onCreate.
        unomas = (NETWORK) getApplication();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token comes from the session's stored user details map under "auth_token".
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);
        // Runs after s3Url is set because it builds the photo URL from it, and it also triggers
        // the fragment's first reload.
        customToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Looked up on every prepare so handleMenuSearch works with the current MenuItem instance.
        mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home/up arrow closes this screen instead of navigating to a parent.
        if(id == android.R.id.home) {
            finish();
            return true;
        }

        // After toggling, the search item still falls through to the superclass, whose result is
        // returned.
        if (id == R.id.action_search) {
            handleMenuSearch();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles between title and search bar. Closing hides the keyboard, restores the search icon,
     * clears the fragment's query and reloads it so the list is unfiltered again; opening only
     * shows the bar and keyboard, and filtering waits for the keyboard's search action.
     */
    protected void handleMenuSearch() {
        ActionBar action = getSupportActionBar(); //get the actionbar

        if (isSearchOpened) { //test if the search is open

            action.setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
            action.setDisplayShowTitleEnabled(true); //show the title in the action bar

            //hides the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // edtSeach was set by the earlier opening branch, which this closing path relies on.
            imm.hideSoftInputFromWindow(edtSeach.getWindowToken(), 0);

            //add the search icon in the action bar
            mSearchAction.setIcon(getResources().getDrawable(R.drawable.baseline_search_white_48));

            isSearchOpened = false;
            // Cleared before reload so the fragment fetches without a filter.
            unomas.trackingNotificationsFragment._search = "";
            unomas.trackingNotificationsFragment.reload();
        } else { //open the search entry

            action.setDisplayShowCustomEnabled(true); //enable it to display a
            // custom view in the action bar.
            action.setCustomView(R.layout.search_bar); //add the custom view
            action.setDisplayShowTitleEnabled(false); //hide the title

            // The EditText lives inside the custom view just set, so it must be looked up after
            // setCustomView.
            edtSeach = (EditText) action.getCustomView().findViewById(R.id.edtSearch); //the text editor

            //this is a listener to do a search when the user clicks on search button
            edtSeach.setOnEditorActionListener((v, actionId, event) -> {
                // Only the keyboard's search action runs the query; returning false for other
                // actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    return true;
                }
                return false;
            });


            // Focus is requested first so showSoftInput has a focused target to attach the
            // keyboard to.
            edtSeach.requestFocus();

            //open the keyboard focused in the edtSearch
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSeach, InputMethodManager.SHOW_IMPLICIT);


            //add the close icon
            mSearchAction.setIcon(getResources().getDrawable(R.drawable.baseline_close_white_48));

            isSearchOpened = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search bar first, and only a second press leaves the activity.
        if (isSearchOpened) {
            handleMenuSearch();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Trims the typed text, so "  bus 3 " searches "bus 3", then reloads the fragment; the bar
     * stays open, so its close icon can still clear the filter.
     */
    private void doSearch() {
        edtSeach.clearFocus();
        unomas.trackingNotificationsFragment._search = edtSeach.getText().toString().trim();
        unomas.trackingNotificationsFragment.reload();
    }

    /**
     * Builds the title bar from currentTracker. It runs from onCreate and again after a device is
     * picked, and each call ends with a fragment reload.
     */
    public void customToolbar() {
        View v = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);

        TextView toolbarTitle = (TextView) v.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(unomas.currentTracker.getName());

        TextView toolbarSubtitle = (TextView) v.findViewById(R.id.toolbar_subtitle);
        toolbarSubtitle.setText(getResources().getString(R.string.notifications));

        ImageView toolbarStatus = (ImageView) v.findViewById(R.id.status);
        toolbarStatus.setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        CircularImageView logo = v.findViewById(R.id.toolbar_logo);
        // Fallback icon by tracker type: "P" gives a watch, "M" a two-wheeler, any other value a
        // car. It is the error image when a photo fails and the whole image when there is no photo
        // name.
        int placeholder_fallback = R.drawable.baseline_directions_car_white_48;
        if (unomas.currentTracker.getTipo().equals("P")) {
            placeholder_fallback = R.drawable.baseline_watch_white_48;
        } else if (unomas.currentTracker.getTipo().equals("M")) {
            placeholder_fallback = R.drawable.baseline_two_wheeler_white_48;
        }
        if (!unomas.currentTracker.getPhoto().equals("")) {
            // The URL is s3Url + "/photos/" + photo name; RGB_565 stores 2 bytes per pixel instead
            // of 4 for ARGB_8888, halving bitmap memory.
            Picasso.get().load(s3Url + "/photos/" + unomas.currentTracker.getPhoto())
                    .placeholder(R.drawable.baseline_timelapse_white_48)
                    .error(placeholder_fallback)
                    .config(Bitmap.Config.RGB_565)
                    .fit().centerCrop()
                    .into(logo);
        } else {
            Picasso.get().load(placeholder_fallback).fit().centerCrop().into(logo);
        }

        // Tapping anywhere on the custom bar opens the device picker.
        v.setOnClickListener(view -> {
            loadTracking();
        });

        actionBar.setCustomView(v);
        // Reloads so the fragment shows notifications for whichever tracker is now current.
        unomas.trackingNotificationsFragment.reload();
    }

    /**
     * Shows a blocking, non-cancellable spinner; only the request handlers in loadTracking dismiss
     * it.
     */
    public void showProgress (String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Posts the token to host + "tracking". On success it builds one Tracker per device entry and
     * opens the picker; otherwise it shows a toast and the progress dialog is dismissed in every
     * handler.
     */
    public void loadTracking() {
        showProgress(getResources().getString(R.string.loading));
        String url = host+"tracking";
        Log.e("URL",url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    JSONObject jsonObject;

                    try {
                        jsonObject = new JSONObject(response);
                        // Every top-level value is copied as a string, so nested arrays such as
                        // "devices" become JSON text that is parsed again below.
                        Iterator<String> keys = jsonObject.keys();
                        Map<String, String> jsonData = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = jsonObject.getString(key);
                            jsonData.put(key, value);
                        }

                        String status = jsonData.get("status");

                        if (status.equals("OK")) {
                            ArrayList<Tracker> dispositivos = new ArrayList<>();
                            // The devices array arrives as text in jsonData and is re-parsed here.
                            JSONArray jsonDevicesArray = new JSONArray(jsonData.get("devices"));
                            for (int i = 0; i < jsonDevicesArray.length(); i++) {
                                JSONObject jsonDeviceObject = jsonDevicesArray.getJSONObject(i);

                                Iterator<String> keyDeviceIterator = jsonDeviceObject.keys();
                                Map<String, String> deviceJsonData = new HashMap<>();
                                while (keyDeviceIterator.hasNext()) {
                                    String key = keyDeviceIterator.next();
                                    String value = jsonDeviceObject.getString(key);
                                    deviceJsonData.put(key, value);
                                }

                                Tracker tracker = new Tracker();
                                tracker.setId(deviceJsonData.get("id"));
                                tracker.setTipo(deviceJsonData.get("tipo"));
                                tracker.setPhoto(deviceJsonData.get("photo"));
                                tracker.setName(deviceJsonData.get("name"));
                                tracker.setImei(deviceJsonData.get("imei"));
                                tracker.setPhone(deviceJsonData.get("phone"));
                                tracker.setPassword(deviceJsonData.get("password"));
                                // location is [lng, lat]
                                JSONArray location = new JSONArray(deviceJsonData.get("location"));
                                // With a location of [-78.5, -0.2], lat becomes -0.2 from index 1
                                // and lng becomes -78.5 from index 0.
                                tracker.setLat(Double.parseDouble(location.get(1).toString()));
                                tracker.setLng(Double.parseDouble(location.get(0).toString()));
                                tracker.setSpeed(Double.parseDouble(deviceJsonData.get("speed")));
                                tracker.setEngine(deviceJsonData.get("engine"));
                                tracker.setTrackedAt(deviceJsonData.get("tracked_at"));
                                tracker.setUserId(deviceJsonData.get("user_id"));
                                dispositivos.add(tracker);
                            }
                            showDevicesBox(dispositivos);
                        } else {
                            // For a status other than "OK", the server's "error" text is shown
                            // as-is.
                            Toast.makeText(getApplicationContext(), jsonData.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Volley network or HTTP errors land here; the spinner is dismissed before the
                    // toast.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Zero retries, so a failed POST is reported once and never resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(stringRequest);
    }

    /**
     * The dialog must be built before its custom view's ListView can be looked up; the dialog
     * reference is kept so row clicks can dismiss it.
     */
    private void showDevicesBox(final ArrayList<Tracker> dispositivos) {
        devices_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.devices))
                .customView(R.layout.content_devices, true)
                .negativeText(R.string.close)
                .build();

        ListView devicesListView = (ListView) devices_dialog.findViewById(R.id.list_devices);

        DevicesListAdapter adapter = new DevicesListAdapter(this, dispositivos);
        devicesListView.setAdapter(adapter);

        devices_dialog.show();
    }

    /**
     * Binds the parsed trackers to rows that show a name and an avatar chosen the same way as the
     * toolbar logo.
     */
    private class DevicesListAdapter extends BaseAdapter {
        private List<Tracker> listData;
        private LayoutInflater layoutInflater;

        private DevicesListAdapter(Context context, List<Tracker> dispositivos) {
            this.listData = dispositivos;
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
            // Row position doubles as the item id; no stable ids are used.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder;

            // A new row is inflated only when none is recycled; otherwise the holder stored in its
            // tag is reused.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_friends_white, null);

                holder = new ViewHolder();

                holder.avatar = view.findViewById(R.id.avatar);
                holder.name = view.findViewById(R.id.name);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The tracker is stored on the holder on every bind, because recycled rows must carry
            // the tracker for their current position.
            holder.tracker = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            int placeholder_fallback = R.drawable.baseline_directions_car_white_48;
            if (listData.get(position).getTipo().equals("P")) {
                placeholder_fallback = R.drawable.baseline_watch_white_48;
            } else if (listData.get(position).getTipo().equals("M")) {
                placeholder_fallback = R.drawable.baseline_two_wheeler_white_48;
            }

            if (!listData.get(position).getPhoto().equals("")) {
                Picasso.get().load(s3Url + "/photos/" + listData.get(position).getPhoto())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(placeholder_fallback)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into(holder.avatar);
            } else {
                // When there is no photo name, the type icon is loaded directly, without the fit
                // and crop used for photos.
                Picasso.get().load(placeholder_fallback).into(holder.avatar);
            }

            // The listener reads the tracker through the clicked view's tag, so a recycled row
            // yields the tracker it currently shows.
            view.setOnClickListener(clicked -> {
                ViewHolder clickedHolder = (ViewHolder) clicked.getTag();
                unomas.currentTracker = clickedHolder.tracker;
                // Rebuilding the toolbar also reloads the fragment for the newly chosen tracker.
                customToolbar();
                devices_dialog.dismiss();
            });

            return view;
        }

        /**
         * Caches a row's views and its tracker so rebinding avoids repeated findViewById calls.
         */
        class ViewHolder {
            TextView name;
            Tracker tracker;
            CircularImageView avatar;
        }
    }
}
