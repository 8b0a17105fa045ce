/*
 * Lets the user edit the tracker held in the application's currentTracker. It fills four text
 * fields and a round photo from that tracker, then sends changes to the server as Volley POST
 * requests whose form parameters carry the session's auth token. Tapping the photo opens a
 * camera-or-gallery dialog, and the chosen image goes to uploadPhoto. Once the server accepts an
 * image, a background HEAD poll waits until the stored photo URL answers before showing it. The
 * update button runs validate, then updateVehicle copies the fields into the shared tracker and
 * posts them. On success it asks the registered TrackerActivity to redraw and closes this screen.
 * Both network flows show a non-cancelable progress dialog that their response and error callbacks
 * dismiss.
 */
package ec.unomas.network.tracking.tracker;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.FilePath;
import ec.unomas.network.utils.PickerBuilder;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.ShowMessage;
import ec.unomas.network.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTrackerActivity extends AppCompatActivity {
    /**
     * Only carries the auth token read from the session in onCreate, which both requests send as
     * the "token" parameter.
     */
    private User usuario = new User();
    /**
     * Replaced on every showProgress call; the response and error callbacks dismiss whichever
     * dialog was created last.
     */
    private ProgressDialog progressDialog;
    SessionManager session;
    @BindView(R.id.photo) CircularImageView photo;
    @BindView(R.id.tracker_name) EditText _tracker_name;
    @BindView(R.id.phone) EditText _phone;
    @BindView(R.id.tracker_imei) EditText _tracker_imei;
    @BindView(R.id.tracker_password) EditText _tracker_password;
    @BindView(R.id.update_btn) Button _update_btn;
    private FragmentManager fm;
    private NETWORK unomas;
    private String host;
    /**
     * Base address for stored photos; every photo URL here is built as s3 + "/photos/" + filename.
     */
    private String s3;
    /**
     * Created on the main thread in onCreate, so runnables posted to it run on the UI thread; the
     * photo poll uses it both for the one-second retry delay and for the final view update.
     */
    private Handler mHandler;
    /**
     * Kept in a field because the polling runnable must post itself again, and a lambda cannot
     * refer to itself from a local variable.
     */
    private Runnable validatingURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tracker);
        this.unomas = (NETWORK) getApplication();
        this.fm = getSupportFragmentManager();
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        this.s3 = getString(R.string.s3);
        this.host = getString(R.string.api_url);
        this.mHandler = new Handler();
        int vehicleLogo = R.drawable.baseline_directions_car_white_48;
        // Picks the fallback icon by tracker type: "P" gives the watch, "M" the two-wheeler, and
        // any other value gives the car.
        if (unomas.currentTracker.getTipo().equals("P"))
            vehicleLogo = R.drawable.baseline_watch_white_48;
        else if (unomas.currentTracker.getTipo().equals("M"))
            vehicleLogo = R.drawable.baseline_two_wheeler_white_48;
        // A non-empty photo name is loaded from storage, with the type icon as the error image.
        // RGB_565 uses 2 bytes per pixel instead of 4, and fit().centerCrop() scales the image to
        // the view's size.
        if (!unomas.currentTracker.getPhoto().equals("")) {
            Picasso.get().load(s3 + "/photos/" + unomas.currentTracker.getPhoto()).placeholder(R.drawable.baseline_timelapse_white_48).error(vehicleLogo).config(Bitmap.Config.RGB_565).fit().centerCrop().into(photo);
        } else Picasso.get().load(vehicleLogo).into(photo);
        _tracker_name.setText(unomas.currentTracker.getName());
        _phone.setText(unomas.currentTracker.getPhone());
        _tracker_imei.setText(unomas.currentTracker.getImei());
        _tracker_password.setText(unomas.currentTracker.getPassword());
        // The update runs only when every field passes validate; updateVehicle then checks the
        // fields again itself.
        _update_btn.setOnClickListener((View v) -> {
            if (validate()) {
                updateVehicle();
            }
        });
        // Keeps the keyboard closed on entry even though the fields already hold text.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and returns to the one below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound to the photo view by the generated binding class; the dialog's custom layout has to
     * contain the camera and gallery buttons looked up below.
     */
    @OnClick(R.id.photo) public void showAddFotoDialog() {
        final MaterialDialog photoDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        final ImageButton camera = photoDialog.getCustomView().findViewById(R.id.camera);
        final ImageButton gallery = photoDialog.getCustomView().findViewById(R.id.gallery);
        camera.setOnClickListener((View view) -> {
            // Closing the dialog first keeps it from staying open behind the picker.
            photoDialog.dismiss();
            // The camera button passes 1 and the gallery button 0. Both pickers use the same image
            // name, folder and crop colour, and both hand the resulting Uri to uploadPhoto.
            new PickerBuilder(this, 1)
                .setOnImageReceivedListener((Uri imageUri) -> uploadPhoto(imageUri))
                .setImageName("photo")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
        });
        gallery.setOnClickListener((View view) -> {
            photoDialog.dismiss();
            new PickerBuilder(this, 0)
                .setOnImageReceivedListener((Uri imageUri) -> uploadPhoto(imageUri))
                .setImageName("photo")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
        });
        photoDialog.show();
    }

    public void showProgress(String text) {
        // A NullPointerException thrown while building or showing the dialog is swallowed, so the
        // caller goes on with no dialog on screen.
        try {
            // A new dialog is built on each call. Neither the back key nor a touch outside closes
            // it, so only the request callbacks do.
            this.progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage(text);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        } catch(NullPointerException npe) {
            
        }
    }

    public void uploadPhoto(Uri uri) {
        // The path is resolved here, before the request is queued; getParams later reads the image
        // file from this path.
        String selectedFilePath = FilePath.getPath(this, uri);
        showProgress(getResources().getString(R.string.uploading));
        RequestQueue queue = NETWORK.requestQueue(this);
        String url = host + "uploads/image";
        Log.e("URL", url);
        // Every key of the JSON reply is copied into a string map through getString, so numbers
        // become text. For example, {"status":"OK","filename":"a.jpg"} gives status "OK" and
        // filename "a.jpg".
        StringRequest uploadRequest = new StringRequest(Request.Method.POST, url, (String response) -> {
            this.progressDialog.dismiss();
            try {
                JSONObject obj = new JSONObject(response);
                Iterator<String> iter = obj.keys();
                Map<String, String> params = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = obj.getString(key);
                    params.put(key, value);
                }
                String status = params.get("status");
                if (status.equals("OK")) {
                    String uploaded_filename = params.get("filename");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                    // Stores the server's filename on the shared tracker, so
                    // TrackerActivity.fillList and later visits to this screen build the photo URL
                    // from it.
                    if (this.unomas.currentTracker != null) this.unomas.currentTracker.setPhoto(uploaded_filename);
                    // Shows the timelapse placeholder while the new photo is not yet reachable.
                    Picasso.get().load(R.drawable.baseline_timelapse_white_48).into(photo);
                    final String photoUrl = s3 + "/photos/" + uploaded_filename;
                    // Poll the photo URL every second until it is available, then refresh the
                    // views; polling ends once this screen is destroyed.
                    validatingURL = () -> {
                        if (isDestroyed()) return;
                        // The HEAD check runs on a new thread because Android does not allow
                        // network calls on the main thread; HEAD fetches only the status, not the
                        // image itself.
                        new Thread(() -> {
                            try { 
                                HttpURLConnection connection = (HttpURLConnection) new URL(photoUrl).openConnection();
                                connection.setRequestMethod("HEAD");
                                int code = connection.getResponseCode();
                                // Any status of 400 or above counts as not yet available and
                                // retries in 1000 ms. For example, 403 retries and 200 shows the
                                // photo; an exception below retries the same way.
                                if (code >= 400) {
                                    mHandler.postDelayed(validatingURL, 1000);
                                } else {
                                    // Views may only be touched on the main thread, so the list
                                    // refresh and photo load are posted back through the handler.
                                    mHandler.post(() -> {
                                        if (unomas.trackerActivity != null) unomas.trackerActivity.fillList();
                                        Picasso.get().load(photoUrl).placeholder(R.drawable.baseline_timelapse_white_48).into(photo);
                                    });
                                }
                            } catch (Exception e) {
                                mHandler.postDelayed(validatingURL, 1000);
                            }
                        }).start();
                    };
                    // The first check is queued at once; later ones follow at one-second
                    // intervals.
                    mHandler.post(validatingURL);
                } else {                    
                    // The server's own "error" text is shown when status is not "OK".
                    ShowMessage.danger(params.get("error"), findViewById(android.R.id.content));
                }
            } catch(JSONException e) {
                // A reply that is not valid JSON is reported the same way as a network failure.
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, (VolleyError error) -> {
            this.progressDialog.dismiss();
            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {            
            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                File file = new File(selectedFilePath);
                Uri imageUri = Uri.fromFile(file);
                String image = Utils.getStringImage(imageUri);
                params.put("token", usuario.getAuthToken());
                params.put("image", image);
                params.put("filename", file.getName());
                params.put("content-type", Utils.getContentType(file));
                params.put("type", "tracker");
                params.put("tracker_id", unomas.currentTracker.getId());
                return params;
            }
        };
        // Zero retries, so Volley never sends the upload a second time on its own.
        uploadRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(uploadRequest);        
    }
    
    /**
     * Clears the old error marks first, then checks all four fields without stopping at the first
     * failure, so every bad field is marked in one pass.
     */
    public boolean validate() {
        String name = _tracker_name.getText().toString().trim();
        String phone = _phone.getText().toString().trim();
        String imei = _tracker_imei.getText().toString().trim();
        String password = _tracker_password.getText().toString().trim();
        boolean valid = true;
        _tracker_name.setError(null);
        _phone.setError(null);
        _tracker_imei.setError(null);
        _tracker_password.setError(null);        
        if (name.isEmpty()) {
            valid = false;
            _tracker_name.setError(getString(R.string.error_field_required));
        }
        if (phone.isEmpty()) {
            valid = false;
            _phone.setError(getString(R.string.error_field_required));
        }
        if (imei.isEmpty()) {
            valid = false;
            _tracker_imei.setError(getString(R.string.error_field_required));
        }
        // The trimmed password must be exactly six characters: "12345" and "1234567" fail, while
        // "123456" passes.
        if (password.length() != 6) {
            valid = false;
            _tracker_password.setError(getString(R.string.error_length_6));
        }
        return valid;
    }

    public void updateVehicle() {
        // Checks the fields again, so this method can also be called on its own.
        if (!validate()) {
            _update_btn.setEnabled(true);
            return;
        }
        // The button stays disabled while the request is in flight, so a second tap cannot send it
        // twice; both callbacks enable it again.
        _update_btn.setEnabled(false);
        // The name is stored upper-cased, so " truck 1 " becomes "TRUCK 1". getParams reads the
        // values back from the shared tracker, which is why they are copied there before the
        // request is queued.
        unomas.currentTracker.setName(_tracker_name.getText().toString().trim().toUpperCase());
        unomas.currentTracker.setPhone(_phone.getText().toString().trim());
        unomas.currentTracker.setImei(_tracker_imei.getText().toString().trim());
        unomas.currentTracker.setPassword(_tracker_password.getText().toString().trim());
        showProgress(getResources().getString(R.string.updating));
        String url = host + "tracking/devices/update";
        RequestQueue queue = NETWORK.requestQueue(getApplicationContext());
        StringRequest updateRequest = new StringRequest(Request.Method.POST, url, (String response) -> {
            this.progressDialog.dismiss();
            _update_btn.setEnabled(true);
            try {
                JSONObject obj = new JSONObject(response);
                Iterator<String> iter = obj.keys();
                Map<String, String> params = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = obj.getString(key);
                    params.put(key, value);
                }
                String status = params.get("status");
                if (status.equals("OK")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                    // Redraws the list screen below with the new values, then closes this one.
                    if (this.unomas.trackerActivity != null) this.unomas.trackerActivity.fillList();
                    finish();
                } else {                    
                    // On a server error the screen stays open with the edited fields, so the user
                    // can correct them and send again.
                    Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch(JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, (VolleyError error) -> {
            this.progressDialog.dismiss();
            _update_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){            
            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("tracker_id", unomas.currentTracker.getId());
                params.put("name", unomas.currentTracker.getName());
                params.put("phone", unomas.currentTracker.getPhone());
                params.put("imei", unomas.currentTracker.getImei());
                params.put("pass", unomas.currentTracker.getPassword());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // As with the upload, Volley makes no automatic retry.
        updateRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(updateRequest);        
    }
}
