/*
 * Shows a Conyuge record fetched for the session's auth token. onCreate reads the token, binds the
 * views and calls loadData, which POSTs the token to network/conyuge and turns the JSON reply into
 * a Conyuge. fillList then renders that record as six label/value rows plus an avatar image. A
 * progress dialog covers the screen from the request until either callback runs. A reply whose
 * status is not OK shows the server's error text and opens EditConyugeActivity, the same screen
 * the edit menu item opens.
 */
package ec.unomas.network.backoffice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Conyuge;
import ec.unomas.network.models.Info;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConyugeActivity extends AppCompatActivity {

    /**
     * Application object, cast in onCreate, which stores this activity on it.
     */
    private NETWORK unomas;
    SessionManager session;
    private User usuario=new User();
    private ProgressDialog progressDialog;
    private ListView list_data;
    private CircularImageView avatar;
    /**
     * host is the API base URL and s3 the base URL for avatar images, both read from string
     * resources in onCreate; s3 starts empty so it is non-null before then.
     */
    private String host,s3="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conyuge);
        // The cast holds only if the app's application class is NETWORK; storing this activity
        // there lets code holding the application reach this screen.
        unomas = (NETWORK) getApplication();
        unomas.conyugeActivity=this;

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is copied into usuario; it is the one parameter loadData sends.
        usuario.setAuthToken(user.get("auth_token"));
        s3=getString(R.string.s3);
        host=getString(R.string.api_url);

        // The views must be bound before loadData runs, since its reply handler fills list_data
        // and avatar.
        avatar=(CircularImageView)findViewById(R.id.avatar);
        list_data=(ListView)findViewById(R.id.list_data);
        loadData();
    }

    @Override
    protected void onDestroy() {
        // The dialog's window goes with this screen; a reply that comes later finds it dismissed.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }else if(id == R.id.action_edit) {
            Intent a = new Intent(getApplicationContext(), EditConyugeActivity.class);
            startActivity(a);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new non-cancelable, indeterminate dialog on each call and keeps it in
     * progressDialog, which the loadData callbacks and onDestroy dismiss; the transparent window
     * background leaves the styled content over no frame.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void loadData(){
        showProgress(getResources().getString(R.string.loading));
        // The path is appended to host with no separator, so the resource value supplies any
        // trailing slash.
        String URl=host+"network/conyuge";
        RequestQueue queue = NETWORK.requestQueue(getApplicationContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, URl,
                response -> {
                    // Dismissing first means the dialog closes even when parsing below throws.
                    progressDialog.dismiss();
                    JSONObject jresponse = null;
                    try {
                        jresponse = new JSONObject(response);
                        // Flattens the top-level object into strings; org.json's getString returns
                        // a nested object as its JSON text, so
                        // {"status":"OK","conyuge":{"id":...}} maps status to OK and conyuge to
                        // that object's text, which is parsed again below.
                        Iterator<?> keys = jresponse.keys();
                        Map<String, String> mResponse = new HashMap<>();
                        while( keys.hasNext() ){
                            String key = (String) keys.next();
                            String value = jresponse.getString(key);
                            mResponse.put(key, value);
                        }

                        if(mResponse.get("status").equals("OK")){
                            JSONObject conyugeJson = new JSONObject(mResponse.get("conyuge"));
                            Iterator<?> conyugeKeys = conyugeJson.keys();
                            Map<String, String> conyugeData = new HashMap<>();
                            while( conyugeKeys.hasNext() ){
                                String key = (String) conyugeKeys.next();
                                String value = conyugeJson.getString(key);
                                conyugeData.put(key, value);
                            }

                            // A key absent from the reply makes the map return null, which is
                            // passed to that setter.
                            Conyuge conyuge = new Conyuge();
                            conyuge.setId(conyugeData.get("id"));
                            conyuge.setFirstName(conyugeData.get("first_name"));
                            conyuge.setLastName(conyugeData.get("last_name"));
                            conyuge.setAvatar(conyugeData.get("avatar"));
                            conyuge.setCedula(conyugeData.get("cedula"));
                            conyuge.setEmail(conyugeData.get("email"));
                            conyuge.setPhone(conyugeData.get("phone"));
                            conyuge.setBorn(conyugeData.get("born"));
                            fillList(conyuge);
                        }else{
                            // Any status other than OK shows the server's error text and starts
                            // the edit screen on top of this one, which stays open beneath it.
                            Toast.makeText(getApplicationContext(), mResponse.get("error"), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(getApplicationContext(), EditConyugeActivity.class);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON gets the same connection-error message as
                        // a network failure.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                })
        {
            // Volley builds the form body from these parameters when it sends the POST; the token
            // is the only one.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());
                return params;
            }
        };
        // Zero retries: the POST is sent once and any failure goes straight to the error callback.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Builds the rows in fixed display order: cédula, first name, last name, email, phone and
     * birth date. Each row pairs the record's field with a label string resource, and the result
     * replaces the list's adapter.
     */
    public void fillList(Conyuge data){
        ArrayList<Info> listData = new ArrayList<Info>();
        listData.add(new Info(data.getCedula(),getResources().getString(R.string.cedula)));
        listData.add(new Info(data.getFirstName(), getResources().getString(R.string.prompt_first_name)));
        listData.add(new Info(data.getLastName(), getResources().getString(R.string.prompt_last_name)));
        listData.add(new Info(data.getEmail(), getResources().getString(R.string.prompt_email)));
        listData.add(new Info(data.getPhone(), getResources().getString(R.string.prompt_phone)));
        listData.add(new Info(data.getBorn(), getResources().getString(R.string.born_date)));

        CustomListAdapter adapterCustom = new CustomListAdapter(ConyugeActivity.this, listData);
        list_data.setAdapter(adapterCustom);

        // An empty avatar name skips the load and keeps the layout's image; otherwise the URL is
        // s3, then /avatars/, then the file name, and a failed load shows default_photo.
        if(!data.getAvatar().equals("")){
            Picasso.get().load(""+s3+"/avatars/"+data.getAvatar()).error(R.mipmap.default_photo).into(avatar);
        }
    }

    /**
     * Read-only adapter over the rows built by fillList; each item's id is its position.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Info> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<Info> listData) {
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

        /**
         * Recycles row views through the ViewHolder tag, so inflation and the findViewById lookups
         * run only for new views.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Keeping the Info on the holder lets the click listener read the row's current item
            // from the view's tag at click time, which stays correct after the view is reused for
            // another position.
            holder.info = listData.get(position);
            holder.nameView.setText(listData.get(position).getName());
            holder.valueView.setText(listData.get(position).getValue());

            // Exceptions thrown while choosing the listener are caught and ignored, and the row is
            // returned either way.
            try {
                // A row whose getName() text contains http opens that text as a URL with
                // ACTION_VIEW.
                if(listData.get(position).getName().contains("http")){
                    convertView.setOnClickListener(view -> {
                        ViewHolder clicked = (ViewHolder) view.getTag();
                        if (!clicked.info.getName().isEmpty()) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clicked.info.getName())));
                        }
                    });
                }else{
                    // The empty listener replaces any link listener left on a recycled view, so a
                    // non-link row opens nothing.
                    convertView.setOnClickListener(view -> {
                    });
                }
            }catch (Exception e){}

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView valueView;
            Info info;
        }

    }
}
