/*
 * Collects a support ticket (subject, message, department and an optional photo) and posts it to
 * the API in one or two Volley requests. saveTicket runs validate, then either calls save with an
 * empty photo value or first runs uploadPhoto, whose OK reply passes the server's filename on to
 * save. Both requests send the session's auth token and share progressDialog and the save button's
 * enabled state. Once a ticket is stored, the application's ticketsFragment reloads its list if
 * one is registered, and the activity finishes.
 */
package ec.unomas.network.support;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.dialogs.SupportDepartmentFragment;
import ec.unomas.network.models.Department;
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

public class CreateTicketActivity extends AppCompatActivity{
    /**
     * These views are filled in by ButterKnife.bind in onCreate through
     * CreateTicketActivity_ViewBinding, and they would be null again after that binding's unbind.
     */
    @BindView(R.id.department_btn) Button _department_btn;
    @BindView(R.id.attachment) ImageView _picture;
    @BindView(R.id.add_photo_btn) Button _add_photo_btn;
    @BindView(R.id.subject) EditText _subjectText;
    @BindView(R.id.message_txt) EditText _messageText;
    @BindView(R.id.save_btn) Button _save_btn;

    SessionManager session;
    private NETWORK unomas;
    /**
     * Each showProgress call replaces this dialog. The response listeners dismiss whichever dialog
     * it holds at that moment, so one request's dialog has to be dismissed before the next request
     * shows its own.
     */
    private ProgressDialog progressDialog;
    private String s3;
    private String host;
    /**
     * Local path of the chosen photo. The empty string means no photo, and saveTicket uses that to
     * decide whether to skip the upload.
     */
    private String _filePath = "";
    private FragmentManager fm;
    /**
     * Stays null until setDepartment runs. validate refuses to save while it is null, and save
     * sends its id as department_id.
     */
    private Department currentDepartment;
    /**
     * Only the session id and auth token are set here, and the requests send just the token.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_ticket);
        // Must come after setContentView, because the binding searches the window's decor view.
        // The listeners set up below rely on the bound fields.
        ButterKnife.bind(this);
        unomas = (NETWORK) getApplication();
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        fm = getSupportFragmentManager();
        // session
        session = new SessionManager(getApplicationContext());
        // The session map supplies the _id and auth_token keys read below.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Opens the department picker as a dialog and passes it this activity's name and a biz_id
        // of "2" as arguments.
        _department_btn.setOnClickListener(view -> {
            SupportDepartmentFragment newFragment = new SupportDepartmentFragment();
            Bundle args = new Bundle();
            args.putString("activity", "CreateTicketActivity");
            args.putString("biz_id", "2");
            newFragment.setArguments(args);
            newFragment.show(fm, "select_department");
        });

        _add_photo_btn.setOnClickListener(view -> showAddPhotoBox());
        _save_btn.setOnClickListener(view -> saveTicket());

        // Hide Keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /*
    * MENU
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item closes this screen. Other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps the chosen department for validate and save, and shows its name on the button that
     * opened the picker.
     */
    public void setDepartment(Department department){
        currentDepartment = department;
        _department_btn.setText(department.getName());
    }

    /**
     * Builds a dialog from dialog_add_foto with camera and gallery buttons. Each button dismisses
     * the dialog and then starts a PickerBuilder in its own mode, with the same image name, folder
     * and crop colour. photoSelected receives the resulting Uri.
     */
    public void showAddPhotoBox(){
        MaterialDialog dialog = new MaterialDialog.Builder(CreateTicketActivity.this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        View customView = dialog.getCustomView();

        ImageButton cameraBtn = customView.findViewById(R.id.camera);
        cameraBtn.setOnClickListener(v -> {
            dialog.dismiss();
            new PickerBuilder(CreateTicketActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> photoSelected(imageUri))
                    .setImageName("support")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        ImageButton galleryBtn = customView.findViewById(R.id.gallery);
        galleryBtn.setOnClickListener(v -> {
            dialog.dismiss();
            new PickerBuilder(CreateTicketActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> photoSelected(imageUri))
                    .setImageName("support")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        dialog.show();
    }

    /**
     * Turns the picked Uri into a file path with FilePath.getPath and keeps it in _filePath for
     * uploadPhoto. It also labels the photo button with the file name and loads a preview. RGB_565
     * uses two bytes per pixel instead of four, and fit plus centerCrop scale the image to the
     * ImageView's size.
     */
    public void photoSelected(Uri imageUri){
        _filePath = FilePath.getPath(CreateTicketActivity.this, imageUri);
        File file = new File(_filePath);
        _add_photo_btn.setText(file.getName());
        Picasso.get().load(imageUri)
                .placeholder(R.drawable.baseline_timelapse_white_48)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(_picture);
    }

    /**
     * Runs every check without stopping at the first failure, so all problems show at once. For
     * example, an empty subject with no department marks the subject field, shows the
     * select_department message and returns false.
     */
    public boolean validate(){
        boolean valid = true;
        String subjectText = _subjectText.getText().toString().trim();
        String messageText = _messageText.getText().toString().trim();

        // clean errors
        _subjectText.setError(null);
        // Errors from the previous attempt are cleared first, so a field fixed since then loses
        // its marker.
        _messageText.setError(null);

        if (subjectText.isEmpty()) {
            _subjectText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if(messageText.isEmpty()){
            _messageText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if(currentDepartment == null){
            ShowMessage.info(getResources().getString(R.string.select_department), findViewById(android.R.id.content));
            valid = false;
        }

        return valid;
    }

    /**
     * Shows an indeterminate dialog with a transparent window background. It cannot be cancelled
     * by back press or by an outside tap, so it stays until a response listener dismisses it.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(CreateTicketActivity.this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * First of two requests when a photo is chosen. It posts the image to host + "uploads/image"
     * and, on an OK status, hands the returned filename to save. The save button stays disabled
     * through that second request.
     */
    public void uploadPhoto() {
        // disabled until a reply re-enables it, so a second tap cannot send the ticket twice
        _save_btn.setEnabled(false);

        // progressDialog
        showProgress(getResources().getString(R.string.uploading));

        RequestQueue requestQueue = NETWORK.requestQueue(CreateTicketActivity.this);
        // PATH
        String URL = host + "uploads/image";
        Log.e("URL", URL);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // progressDialog
                progressDialog.dismiss();

                try {
                    // Each top-level key is copied into a map as text via getString, so status,
                    // filename and error can be read as plain strings.
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> iter = jsonObject.keys();
                    Map<String, String> responses = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jsonObject.getString(key);
                        responses.put(key, value);
                    }
                    // save shows its own dialog and overwrites progressDialog, which is why the
                    // upload dialog was dismissed before this call.
                    if(responses.get("status").equals("OK")){
                        save(responses.get("filename"));
                    }else{
                        // Any status other than OK shows the server's error text and re-enables
                        // the button so the user can try again.
                        ShowMessage.danger(responses.get("error"),  findViewById(android.R.id.content));
                        _save_btn.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON object is reported as a connection error.
                    _save_btn.setEnabled(true);
                    ShowMessage.danger(getResources().getString(R.string.error_conexion),  findViewById(android.R.id.content));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // progressDialog
                progressDialog.dismiss();
                _save_btn.setEnabled(true);
                ShowMessage.danger(getResources().getString(R.string.error_conexion),  findViewById(android.R.id.content));
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                // Volley calls getParams when it builds the form body, so _filePath is read at
                // that point. The body carries the token, the string from Utils.getStringImage for
                // the file, the file's name and content type, and the fixed type "photo".
                Map<String, String> params = new HashMap<String, String>();
                File photo = new File(_filePath);
                Uri uri = Uri.fromFile(photo);
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(uri));
                params.put("filename", photo.getName());
                params.put("content-type", Utils.getContentType(photo));
                params.put("type", "photo");
                return params;
            }
        };

        // no timeout, no retries
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * Handler for the save button, and nothing is sent unless validate passes. An empty _filePath
     * sends the ticket straight away with an empty photo value. Otherwise the photo is uploaded
     * first and save runs from that reply.
     */
    private void saveTicket() {
        if (!validate()) return;
        if(_filePath.equals("")){
            save("");
        }else{
            uploadPhoto();
        }
    }

    /**
     * Posts the ticket to host + "support/tickets/store". photoPath is either the empty string or
     * the filename returned by the upload. The button stays disabled and a sending dialog shows
     * until a listener runs.
     */
    public void save(String photoPath){
        _save_btn.setEnabled(false);
        // progressDialog
        showProgress(getResources().getString(R.string.sending));

        // Subject and message are trimmed, and the subject is also upper-cased. For example, "
        // printer broken " is sent as "PRINTER BROKEN".
        final String subject = _subjectText.getText().toString().trim().toUpperCase();
        final String message = _messageText.getText().toString().trim();

        // PATH
        String URL = host+"support/tickets/store";

        // volley
        RequestQueue requestQueue = NETWORK.requestQueue(getApplicationContext());

        // loading request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // progressDialog
                progressDialog.dismiss();
                // The button is re-enabled before parsing, so any outcome, including a rejected
                // ticket, leaves it usable. On success the activity finishes anyway.
                _save_btn.setEnabled(true);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> iter = jsonObject.keys();
                    Map<String, String> responses = new HashMap<String, String>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jsonObject.getString(key);
                        responses.put(key, value);
                    }

                    // On OK, the registered ticketsFragment, if any, reloads its first page so the
                    // new ticket appears, and then this screen closes.
                    if(responses.get("status").equals("OK")){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        if(unomas.ticketsFragment != null){
                            unomas.ticketsFragment.reload();
                        }
                        finish();
                    }else{
                        // A rejected ticket shows the server's error text and leaves the form as
                        // it is for another try.
                        Toast.makeText(getApplicationContext(), responses.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // progressDialog
                progressDialog.dismiss();
                _save_btn.setEnabled(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                // params
                params.put("token", usuario.getAuthToken());
                // save is reached from saveTicket only after validate has checked that
                // currentDepartment is set.
                params.put("department_id", currentDepartment.getId());
                params.put("photo", photoPath);
                params.put("subject", subject);
                params.put("message", message);
                return params;
            }
        };

        // no timeout, no retries
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }
}
