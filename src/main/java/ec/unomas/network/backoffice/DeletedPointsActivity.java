/*
 * Shows one deleted-points total. The label starts at 0 PTS, then loadPuntos POSTs the session's
 * auth token to network/puntos/eliminados/load. An OK reply replaces the label with the puntos
 * value followed by PTS. A reply whose status is not OK shows the server's error text. A network
 * error or an unparseable reply leaves the label as it was.
 */
package ec.unomas.network.backoffice;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeletedPointsActivity extends AppCompatActivity {
    SessionManager session;
    private User usuario=new User();
    private String host;
    private TextView points;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deleted_points);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The id is stored on usuario, but only the token is sent with the request.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        host=getString(R.string.api_url);

        points=(TextView)findViewById(R.id.points);
        // Placeholder shown until the reply arrives, and kept if the request fails.
        points.setText("0 PTS");

        loadPuntos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void loadPuntos() {
        String URl=host+"network/puntos/eliminados/load";
        Log.e("URL",URl);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, URl,
                response -> {
                    JSONObject jresponse = null;
                    try {
                        // The reply is flattened into a string map, so puntos is shown as the raw
                        // text of whatever value the server sent; a value of 150 becomes 150 PTS.
                        jresponse = new JSONObject(response);
                        Iterator<?> keys = jresponse.keys();
                        Map<String, String> mResponse = new HashMap<>();
                        while( keys.hasNext() ){
                            String key = (String) keys.next();
                            String value = jresponse.getString(key);
                            mResponse.put(key, value);
                        }

                        if(mResponse.get("status").equals("OK")){
                            points.setText(mResponse.get("puntos")+" PTS");
                        }else{
                            Toast.makeText(getApplicationContext(), mResponse.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());
                return params;
            }
        };
        // With zero retries the POST is sent once; a failure reaches the empty error callback, so
        // nothing is shown and the label keeps its current text.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }
}
