/*
 * Guides the user through picking an id photo, previewing it, and sending it in two chained POSTs.
 * showAddPhotoBox starts a camera or gallery picker whose result goes to photoSelected, which
 * stores the file path in _filePath. sendVerification refuses to start without that path.
 * uploadPhoto sends the file and, only on OK, passes the server's filename to save, which stores
 * the request. _sendBtn stays disabled across both requests and is enabled again wherever the
 * chain stops.
 */
package ec.unomas.network.profile;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the account verification request: the photo of the user's id document is uploaded first,
 * then the request is stored with the uploaded filename. The server's state then becomes
 * PENDIENTE.
 */
public class UserVerificationActivity extends AppCompatActivity {

    private ImageView _idPhoto;
    private Button _addPhotoBtn;
    private Button _sendBtn;

    private NETWORK unomas;
    /**
     * Replaced by each showProgress call. uploadPhoto dismisses its dialog before save shows a new
     * one.
     */
    private ProgressDialog progressDialog;
    private String host;
    /**
     * An empty string means no photo has been chosen yet; sendVerification checks for exactly this
     * value.
     */
    private String _filePath = "";

    SessionManager session;
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_verification);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.verification_title));

        unomas = (NETWORK) getApplication();
        host = getString(R.string.api_url);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        _idPhoto = findViewById(R.id.id_photo);
        _addPhotoBtn = findViewById(R.id.add_photo_btn);
        _sendBtn = findViewById(R.id.send_btn);

        _addPhotoBtn.setOnClickListener(v -> showAddPhotoBox());
        _sendBtn.setOnClickListener(v -> sendVerification());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both buttons close the chooser first and then start a PickerBuilder with the same name,
     * folder and crop color. They differ only in the image source, and both deliver their result
     * to photoSelected.
     */
    public void showAddPhotoBox() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        View view = dialog.getCustomView();

        ImageButton cameraBtn = view.findViewById(R.id.camera);
        cameraBtn.setOnClickListener(v -> {
            dialog.dismiss();
            new PickerBuilder(UserVerificationActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> photoSelected(imageUri))
                    .setImageName("verification")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        ImageButton galleryBtn = view.findViewById(R.id.gallery);
        galleryBtn.setOnClickListener(v -> {
            dialog.dismiss();
            new PickerBuilder(UserVerificationActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> photoSelected(imageUri))
                    .setImageName("verification")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        dialog.show();
    }

    /**
     * Picking again overwrites _filePath, so only the last photo chosen is sent.
     */
    public void photoSelected(Uri imageUri) {
        _filePath = FilePath.getPath(UserVerificationActivity.this, imageUri);
        // The button label becomes the last segment of the file path, showing that a photo is
        // attached.
        _addPhotoBtn.setText(new File(_filePath).getName());
        // The preview loads from the Uri itself, not from the path. RGB_565 uses two bytes per
        // pixel instead of four, and fit with centerCrop scales the image to the ImageView's size.
        Picasso.get().load(imageUri)
                .placeholder(R.drawable.baseline_timelapse_white_48)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(_idPhoto);
    }

    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // The dialog cannot be dismissed by the user; only the request callbacks close it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Converts each top-level JSON value to its string form, nested objects and arrays included,
     * so callers can read status, error and filename from one map. It throws JSONException when
     * the body is not a JSON object, and both callers treat that as a connection error.
     */
    private Map<String, String> flatten(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        Iterator<String> iter = json.keys();
        Map<String, String> map = new HashMap<>();
        while (iter.hasNext()) {
            String key = iter.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    private void sendVerification() {
        // Nothing is uploaded without a photo. The message appears over the root content view and
        // the button stays enabled.
        if (_filePath.equals("")) {
            ShowMessage.info(getResources().getString(R.string.select_id_photo), findViewById(android.R.id.content));
            return;
        }
        // Re-enabled by whichever callback ends the chain. Sending again after any failure starts
        // over from the upload.
        _sendBtn.setEnabled(false);
        uploadPhoto();
    }

    private void uploadPhoto() {
        showProgress(getResources().getString(R.string.uploading));

        String url = host + "uploads/image";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        // Success here does not re-enable the button, because save continues the chain.
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                Map<String, String> map = flatten(response);
                if (map.get("status").equals("OK")) {
                    // The name returned by the server, not the local file name, is what save
                    // sends.
                    save(map.get("filename"));
                } else {
                    _sendBtn.setEnabled(true);
                    ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));
                }
            } catch (JSONException e) {
                _sendBtn.setEnabled(true);
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, error -> {
            progressDialog.dismiss();
            _sendBtn.setEnabled(true);
            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                File photo = new File(_filePath);
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(Uri.fromFile(photo)));
                params.put("filename", photo.getName());
                params.put("content-type", Utils.getContentType(photo));
                params.put("type", "photo");
                return params;
            }
        };
        // No retries, so each step is posted at most once per tap.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Stores the request with the uploaded filename. On OK it asks the profile screen, if it
     * exists, to reload, and then closes this screen.
     */
    private void save(String photo) {
        showProgress(getResources().getString(R.string.sending));

        String url = host + "account/verification/store";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            // Enabled again for every outcome; on OK the screen closes anyway.
            _sendBtn.setEnabled(true);
            try {
                Map<String, String> map = flatten(response);
                if (map.get("status").equals("OK")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.verification_sent), Toast.LENGTH_SHORT).show();
                    if (unomas.profileFragment != null)
                        unomas.profileFragment.loadList();
                    finish();
                } else {
                    // On a server error the screen stays open, and pressing send again uploads the
                    // photo again before storing.
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            _sendBtn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("photo", photo);
                return params;
            }
        };
        // No retries, so a failed store is never resent automatically.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}
