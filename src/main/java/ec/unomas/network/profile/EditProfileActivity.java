/*
 * Loads the profile fields from the session into the form, lets the user edit them and pick a
 * city, and posts them to account/update. onCreate fills the views and the starting city from the
 * session. setCity can replace the city at any time before saving. save runs validate, captures
 * the trimmed values, and writes them back to the session only after the server answers OK.
 * progressDialog and _saveBtn are shared between save and its two callbacks.
 */
package ec.unomas.network.profile;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.dialogs.CityFragment;
import ec.unomas.network.models.City;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the names, phone, address and city of the profile. The city comes from CityFragment
 * (cities of the profile's province), which calls setCity. Saving stores the data on the server
 * and in the session, then the profile screen reloads from the session.
 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * Form inputs; their trimmed text is what save sends and stores.
     */
    private EditText _firstNameText;
    private EditText _lastNameText;
    private EditText _phoneText;
    private EditText _addressText;
    private Button _cityBtn;
    private Button _saveBtn;

    private NETWORK unomas;
    /**
     * Recreated by each showProgress call and dismissed by the request callbacks.
     */
    private ProgressDialog progressDialog;
    private String host;
    /**
     * Taken from the session and only passed on to CityFragment; an empty provinceId means the
     * picker is never opened.
     */
    private String countryId;
    private String provinceId;
    /**
     * City to send. It starts as the session's city and setCity replaces it, so an unchanged city
     * is resent as it was stored.
     */
    private City currentCity;

    SessionManager session;
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.edit_profile));

        unomas = (NETWORK) getApplication();
        host = getString(R.string.api_url);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        countryId = user.get("country_id");
        provinceId = user.get("province_id");

        _firstNameText = findViewById(R.id.first_name);
        _lastNameText = findViewById(R.id.last_name);
        _phoneText = findViewById(R.id.phone);
        _addressText = findViewById(R.id.address);
        _cityBtn = findViewById(R.id.city_btn);
        _saveBtn = findViewById(R.id.save_btn);

        _firstNameText.setText(user.get("first_name"));
        _lastNameText.setText(user.get("last_name"));
        _phoneText.setText(user.get("phone"));
        _addressText.setText(user.get("address"));

        // Built from the session so that saving without opening the picker keeps the stored
        // city_id and city_name.
        currentCity = new City();
        currentCity.setId(user.get("city_id"));
        currentCity.setName(user.get("city_name"));
        // With an empty stored name the button keeps its text from the layout.
        if (!currentCity.getName().equals(""))
            _cityBtn.setText(currentCity.getName());

        _cityBtn.setOnClickListener(v -> {
            // Without a province in the session there is no city list to choose from, so only a
            // message is shown.
            if (provinceId.equals("")) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_province_in_profile), Toast.LENGTH_SHORT).show();
            } else {
                CityFragment f = new CityFragment();
                Bundle args = new Bundle();
                args.putString("activity", "EditProfileActivity");
                args.putString("country_id", countryId);
                args.putString("province_id", provinceId);
                f.setArguments(args);
                f.show(getSupportFragmentManager(), "select_city");
            }
        });

        _saveBtn.setOnClickListener(v -> save());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes the screen, and nothing typed is saved.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Changes only the form; the session and the server keep the old city until save succeeds.
     */
    public void setCity(City city) {
        currentCity = city;
        _cityBtn.setText(city.getName());
    }

    public boolean validate() {
        boolean valid = true;

        // Errors from an earlier attempt are cleared first, so a field that is now filled loses
        // its marker.
        _firstNameText.setError(null);
        _lastNameText.setError(null);

        if (_firstNameText.getText().toString().trim().isEmpty()) {
            _firstNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        // Both names are checked even when the first fails, so both errors show at once. A value
        // of only spaces counts as empty, and phone and address have no check.
        if (_lastNameText.getText().toString().trim().isEmpty()) {
            _lastNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        return valid;
    }

    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // The dialog cannot be dismissed by the user, who must wait for one of the request
        // callbacks to close it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void save() {
        if (!validate()) return;

        // Stays disabled until a callback runs, so repeated taps cannot send the same update
        // twice.
        _saveBtn.setEnabled(false);
        showProgress(getResources().getString(R.string.sending));

        // Values are captured now, and getParams and the success callback both use these copies.
        // The session therefore receives exactly what was posted, even if the form changes while
        // the request is in flight.
        final String firstName = _firstNameText.getText().toString().trim();
        final String lastName = _lastNameText.getText().toString().trim();
        final String phone = _phoneText.getText().toString().trim();
        final String address = _addressText.getText().toString().trim();
        final String cityId = currentCity.getId();
        final String cityName = currentCity.getName();

        String url = host + "account/update";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        // Volley delivers both callbacks on the main thread, so they can touch views directly.
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            _saveBtn.setEnabled(true);
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> iter = json.keys();
                Map<String, String> map = new HashMap<>();
                // Every top-level value is turned into its string form, though only status and
                // error are read.
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, json.getString(key));
                }
                // The session is written only on OK. Otherwise the server's error text is shown
                // and the form stays open for another try.
                if (map.get("status").equals("OK")) {
                    session.setValue("first_name", firstName);
                    session.setValue("last_name", lastName);
                    session.setValue("phone", phone);
                    session.setValue("address", address);
                    session.setValue("city_id", cityId);
                    session.setValue("city_name", cityName);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_updated), Toast.LENGTH_SHORT).show();
                    // The profile screen may not exist. When it does, it rebuilds from the session
                    // values just written.
                    if (unomas.profileFragment != null)
                        unomas.profileFragment.loadList();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A body that is not JSON is reported the same way as a network failure.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            _saveBtn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // POST form fields. city_id is the only city value sent; city_name is kept only in
                // the session.
                params.put("token", usuario.getAuthToken());
                params.put("first_name", firstName);
                params.put("last_name", lastName);
                params.put("phone", phone);
                params.put("address", address);
                params.put("city_id", cityId);
                return params;
            }
        };
        // Zero retries, so one tap sends the update at most once; the zero timeout is passed on to
        // the connection as it is.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}
