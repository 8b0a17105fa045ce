/*
 * Shows the signed-in user's point total for one side, chosen by the "lado" intent extra, and
 * hosts the search box that filters the points list in PuntosFragment. On creation it reads the
 * user id and auth token from SessionManager, labels the side, and posts to network/puntos to fill
 * in the total. Each change to the search text posts to network/tree/suggestions and rebuilds the
 * suggestion rows. Submitting a query, or tapping a suggestion, passes the text or the person's id
 * to the fragment held on the NETWORK application object and reloads it. The search wiring needs
 * onPrepareOptionsMenu to have stored the menu item first.
 */
package ec.unomas.network.puntos;

import android.app.SearchManager;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.SearchSuggestionAdapter;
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

public class PuntosActivity extends AppCompatActivity {

    /**
     * Application object; doSearch reaches the points fragment through its puntosFragment field.
     */
    private NETWORK unomas;
    private TextView points;
    /**
     * When true, a back press re-runs handleMenuSearch instead of leaving the activity.
     */
    private boolean isSearchOpened = false;
    /**
     * Set in onPrepareOptionsMenu. Both handleMenuSearch and doSearch dereference it, so they need
     * the menu to have been prepared first.
     */
    private MenuItem mSearchAction;
    private SearchView searchView;
    /**
     * People from the latest successful suggestions response, in the same order as the suggestion
     * cursor rows. A tapped suggestion's position therefore indexes straight into this list.
     */
    private List<User> people_list;
    /**
     * Holds the id and auth token read from the session; the token is sent as "token" with every
     * request.
     */
    private User usuario = new User();
    /**
     * Base URL for avatar images; icons are built as s3Url + "/avatars/" + avatar file name.
     */
    private String s3Url = "" ;
    /**
     * API base URL; each request appends its endpoint path to it.
     */
    private String host;

    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puntos);

        unomas = ((NETWORK) getApplication());

        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));

        usuario.setAuthToken(user.get("auth_token"));
        host = this.getString(R.string.api_url);
        s3Url = this.getString(R.string.s3);

        points = (TextView) findViewById(R.id.points);
        // Placeholder shown until loadPuntos gets an OK response; it stays if the request fails.
        points.setText("0 PTS");

        // The side selector: "L" shows the lado_a label and any other value shows lado_b. The same
        // value is sent as the "lado" parameter, and PuntosFragment reads this extra too, so the
        // total and the list show the same side.
        String _lado = getIntent().getStringExtra("lado");

        TextView lado = (TextView) findViewById(R.id.lado);

        if (_lado.equals("L")){
            lado.setText(getResources().getString(R.string.lado_a));
        } else {
            lado.setText(getResources().getString(R.string.lado_b));
        }

        loadPuntos(_lado);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Stores the search item each time the menu is prepared, so handleMenuSearch can get its
        // action view.
        mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_search:
                // Wires up the search view first, then lets the default handling expand the item.
                handleMenuSearch();
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Binds the search view to this activity's searchable configuration, sets the hint to the
     * search string plus "...", and attaches the query, suggestion and expand listeners. It runs
     * on every tap of the search item, so each run replaces the previous listeners.
     */
    protected void handleMenuSearch(){
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) mSearchAction.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getResources().getString(R.string.search) + "...");
        searchView.setIconifiedByDefault(true);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                PuntosActivity.this.doSearch(query);
                // Returning false leaves the SearchView's own submit handling in place, as well as
                // the local search.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                PuntosActivity.this.getSuggestions(newText);
                // Every keystroke sends one suggestions request with the current text.
                return true;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The search uses the person's id, not the typed text. The position lines up with
                // people_list because the cursor rows were added in list order.
                PuntosActivity.this.doSearch(people_list.get(position).getId());
                return false;
            }
        });

        mSearchAction.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true from both callbacks lets the item collapse and expand normally.
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (isSearchOpened) {
            handleMenuSearch();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Posts the typed text and, on an OK status, rebuilds people_list and the suggestion adapter.
     * Any other status shows the server's "error" text.
     */
    private void getSuggestions(final String text){
        final String url = host + "network/tree/suggestions";

        Log.e("URL", url);

        RequestQueue queue = NETWORK.requestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject myObject = new JSONObject(response);
                            Iterator<String> keys = myObject.keys();
                            // Every top-level value is read as a string, so the "people" array
                            // arrives as JSON text and is parsed again below.
                            Map<String,String> res = new HashMap<String,String>();

                            while( keys.hasNext() ){
                                String key = keys.next();
                                res.put(key, myObject.getString(key));
                            }

                            if (res.get("status").equals("OK")){
                                // Replaced on every successful response, so positions stay in step
                                // with the adapter set below.
                                people_list = new ArrayList<>();

                                JSONArray people = new JSONArray(res.get("people"));
                                for (int i = 0; i < people.length(); i++) {
                                    JSONObject friendDetail = people.getJSONObject(i);
                                    Iterator<String> keys_p = friendDetail.keys();
                                    Map<String,String> person = new HashMap<String,String>();

                                    while( keys_p.hasNext() ){
                                        String key = keys_p.next();
                                        person.put(key, friendDetail.getString(key));
                                    }

                                    User u = new User();
                                    u.setId(person.get("id"));
                                    // The server's "fullname" is stored as the first name, and the
                                    // cursor shows it as the first line.
                                    u.setFirstName(person.get("fullname"));
                                    u.getProfile().setAvatar(person.get("avatar"));

                                    people_list.add(u);
                                }

                                // Column names used by the platform's search suggestion cursor:
                                // row id, first and second text lines, and the icon.
                                String[] columns = {
                                        "_id",
                                        "suggest_text_1",
                                        "suggest_text_2",
                                        "suggest_icon_1"
                                };

                                MatrixCursor cursor = new MatrixCursor(columns);
                                for(User u : people_list) {
                                    // An empty avatar gives an empty icon column. For example,
                                    // avatar "a.png" gives s3Url + "/avatars/a.png".
                                    String icon_1 = "";
                                    if(!u.getProfile().getAvatar().isEmpty()){
                                        icon_1 =  s3Url + "/avatars/" + u.getProfile().getAvatar();
                                    }
                                    String[] row = {u.getId(), u.getFirstName(), u.getUsername(), icon_1};
                                    cursor.addRow(row);
                                }

                                // A new adapter per response replaces the previous suggestions.
                                searchView.setSuggestionsAdapter(new SearchSuggestionAdapter(getApplicationContext(),cursor));

                            } else {
                                Toast.makeText(getApplicationContext(), res.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unparseable responses show the same message as a network failure.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                // The text is sent untrimmed; only doSearch trims.
                params.put("text", text);

                // The auth token is left out of the log
                Log.e("PARAMS", "text=" + text);

                return params;
            }
        };

        // Volley retry policy with a zero timeout, no retries and no backoff multiplier, so each
        // keystroke's request is sent once and any failure goes straight to the error listener.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(postRequest);
    }

    /**
     * Stores the trimmed query in the fragment's public _search, and reload restarts its list from
     * the first page. The search view is then collapsed. This relies on PuntosFragment having
     * registered itself on NETWORK in its onCreate.
     */
    private void doSearch(String q){
        unomas.puntosFragment._search = q.trim();
        unomas.puntosFragment.reload();
        mSearchAction.collapseActionView();
    }

    /**
     * Posts the token and side to network/puntos and shows the returned "puntos" value as the
     * total.
     */
    private void loadPuntos(final String lado){
        final String url = host + "network/puntos";

        Log.e("URL", url);

        RequestQueue queue = NETWORK.requestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject myObject = new JSONObject(response);
                            Iterator<String> keys = myObject.keys();
                            Map<String,String> res = new HashMap<String,String>();

                            while( keys.hasNext() ){
                                String key = keys.next();
                                res.put(key, myObject.getString(key));
                            }

                            if (res.get("status").equals("OK")){
                                // The value is shown exactly as received. For example, "150"
                                // becomes "150 PTS".
                                points.setText(res.get("puntos") + " PTS");

                            } else {
                                Toast.makeText(getApplicationContext(), res.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // A parse failure is only logged, so the label keeps "0 PTS" with no
                            // message.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    // Network errors are ignored, so the label also keeps "0 PTS".
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("lado", lado);

                return params;
            }
        };

        // Same single-attempt policy as the suggestions request.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(postRequest);
    }

}
