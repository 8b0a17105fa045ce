/*
 * Shows one member's network as a top-to-bottom tree, starting from the "user_id" passed in the
 * launching intent. onCreate reads the session, sets up the graph view and calls loadNodes, which
 * posts to "network/tree" behind a blocking progress dialog. On an OK reply, getNode and
 * getChildrens parse the nested "nodes" object into a tree of User objects. fillNodes copies that
 * tree into the Graph, and fillTree binds each node to a card and applies a Buchheim-Walker
 * layout. Tapping a card opens a details dialog for that member, and its "see more" area opens a
 * new instance of this activity rooted at that member.
 */
package ec.unomas.network.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import de.blox.graphview.BaseGraphAdapter;
import de.blox.graphview.Graph;
import de.blox.graphview.GraphView;
import de.blox.graphview.Node;
import de.blox.graphview.ViewHolder;
import de.blox.graphview.tree.BuchheimWalkerAlgorithm;
import de.blox.graphview.tree.BuchheimWalkerConfiguration;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.dialogs.ViewNetworkerFragment;
import ec.unomas.network.models.Combo;
import ec.unomas.network.models.Network;
import ec.unomas.network.models.Profile;
import ec.unomas.network.models.Rango;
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

public class NetworkTreeActivity extends AppCompatActivity {
    private FragmentManager fm;
    private NETWORK unomas;
    private String host;
    private ProgressDialog progressDialog;
    SessionManager session;
    /**
     * Holds the logged-in user's id and token. The token authorises the request, and the id
     * decides whose cards hide their points.
     */
    private User usuario = new User();
    private GraphView graphView;
    /**
     * Filled once by fillNodes from the parsed reply, then handed to the adapter in fillTree.
     */
    private Graph graph;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_tree);
        unomas = (NETWORK) getApplication();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        fm = getSupportFragmentManager();

        graphView = findViewById(R.id.graph);
        graphView.setMaxZoom(20.f, 0);
        graph= new Graph();

        // The root of the tree comes from the intent; the see-more click further down supplies it
        // when this activity reopens itself.
        loadNodes(getIntent().getStringExtra("user_id"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes this screen, returning to the previous tree level or to
        // the caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new non-cancelable dialog on each call; loadNodes dismisses it in both the success
     * and the error callback.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(NetworkTreeActivity.this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void loadNodes(String user_id){
        showProgress(getResources().getString(R.string.loading));
        RequestQueue requestQueue = NETWORK.requestQueue(this);
        String url = host + "network/tree";
        Log.e("URL", url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed first, so the dialog closes whatever the reply contains.
            progressDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> iterator = jsonObject.keys();
                Map<String, String> json = new HashMap<>();
                String key;
                while (iterator.hasNext()){
                    key = iterator.next();
                    // getString stores nested values as text, so "nodes" is parsed again into a
                    // JSONObject below.
                    json.put(key, jsonObject.getString(key));
                }
                if (json.get("status").equals("OK")){
                    JSONObject node = new JSONObject(json.get("nodes"));
                    User user = getNode(node);
                    fillNodes(user);
                    // The Graph is filled before fillTree creates the adapter around it.
                    fillTree();
                }
                else {
                    Toast.makeText(getApplicationContext(), json.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @NonNull
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("user_id", user_id);
                return params;
            }
        };
        // A 30-second timeout with no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                0));
        requestQueue.add(stringRequest);
    }

    /**
     * Maps one node object onto a User with its Profile and Network, then recurses into "children"
     * through getChildrens, so this one call builds the whole subtree.
     */
    private User getNode(JSONObject jsonObject){
        User user = new User();
        try {
            Iterator<String> iterator = jsonObject.keys();
            String key;
            Map<String, String> json = new HashMap<>();
            while (iterator.hasNext()) {
                key = iterator.next();
                json.put(key, jsonObject.getString(key));
            }
            // Every field comes from the string map; the numeric ones (rank and the three point
            // totals) go through Double.parseDouble.
            user.setId(json.get("id"));
            user.setFirstName(json.get("first_name"));
            user.setLastName(json.get("last_name"));
            user.setUsername(json.get("username"));
            user.setEmail(json.get("email"));

            Profile profile = new Profile();
            profile.setAvatar(json.get("avatar"));
            profile.setGender(json.get("gender"));
            profile.setPhone(json.get("phone"));
            profile.setRank(Double.parseDouble(json.get("rank")));
            user.setProfile(profile);

            Network network = new Network();
            network.setCode(json.get("code"));
            network.setNivel(json.get("nivel"));
            network.setPuntosLeft(Double.parseDouble(json.get("puntos_left")));
            network.setPuntosRight(Double.parseDouble(json.get("puntos_right")));
            network.setPuntos(Double.parseDouble(json.get("puntos")));
            network.setDirecto(json.get("directo"));
            // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
            // "1" reads as inactive.
            network.setActive(Boolean.parseBoolean(json.get("is_active")));
            // A plan colour is stored only for active members, and onBindViewHolder reads it only
            // for them too.
            if (network.isActive()){
                Combo combo = new Combo();
                combo.setColor(json.get("color"));
                network.setPlan(combo);
            }

            Rango userRango = new Rango();
            userRango.setName(json.get("rango"));
            network.setRango(userRango);

            user.setNetwork(network);

            JSONArray array = new JSONArray(json.get("children"));
            List<User> users = getChildrens(array);
            user.setChildrens(users);
        } catch (JSONException e) {
            // On a JSONException the partly filled User is still returned, holding whatever fields
            // were set before the failure.
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Builds one User per array element through getNode; the two methods recurse until a node's
     * children array is empty.
     */
    private List<User> getChildrens(JSONArray jsonArray){
        List<User> users = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                User user = getNode(jsonObject);
                users.add(user);
            }
        } catch (JSONException e) {
            // A bad element stops the loop, and the children parsed before it are kept.
            e.printStackTrace();
        }
        return users;
    }

    /**
     * Depth-first: adds each member, an edge from it to each child, then descends into that child.
     */
    private void fillNodes(User user){
        Node from = new Node(user);
        graph.addNode(from);
        for (User child : user.getChildrens()){
            Node to = new Node(child);
            graph.addEdge(from, to);
            fillNodes(child);
        }
    }

    /**
     * Holds the views of one R.layout.node card: the name text, the card, the colour stripe and
     * the "see more" area.
     */
    class SimpleViewHolder extends ViewHolder {
        TextView textView;
        CardView cardView;
        LinearLayout see_more;
        View linea;

        SimpleViewHolder(View itemView) {
            super(itemView);
            linea = itemView.findViewById(R.id.linea);
            textView = itemView.findViewById(R.id.username);
            cardView = itemView.findViewById(R.id.card_view);
            see_more = itemView.findViewById(R.id.see_more);
        }
    }

    /**
     * Creates the adapter that draws each graph node, then attaches the layout algorithm to it.
     */
    private void fillTree(){
        BaseGraphAdapter<ViewHolder> adapter = new BaseGraphAdapter<ViewHolder>(graph) {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.node, parent, false);
                return new SimpleViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ViewHolder viewHolder, Object data, int position) {
                User user = (User) data;
                // Cards of direct members ("SI") use the success colour; any other value uses
                // turquoise.
                if (user.getNetwork().getDirecto().equals("SI")){
                    ((SimpleViewHolder) viewHolder).cardView.setCardBackgroundColor(getResources().getColor(R.color.success));
                }
                else {
                    ((SimpleViewHolder) viewHolder).cardView.setCardBackgroundColor(getResources().getColor(R.color.turquoise));
                }

                // For active members the stripe shows the plan colour. Color.parseColor needs a
                // colour string such as "#RRGGBB".
                if (user.getNetwork().isActive()){
                    ((SimpleViewHolder) viewHolder).linea.setVisibility(View.VISIBLE);
                    ((SimpleViewHolder) viewHolder).linea.setBackgroundColor(Color.parseColor(user.getNetwork().getPlan().getColor()));
                } else {
                    ((SimpleViewHolder) viewHolder).linea.setVisibility(View.GONE);
                }

                String text = user.getNetwork().getCode() + "\n" +
                        user.getFirstName() + "\n" + user.getLastName();
                // Points are shown for active members other than the logged-in user. For example,
                // 1234.5 formats as "1,234.50 PTS", with the device locale's separators.
                if (user.getNetwork().isActive() && !user.getId().equals(usuario.getId())){
                    text += "\n" +  String.format("%,.2f", user.getNetwork().getPuntos()) + " PTS";
                }
                ((SimpleViewHolder) viewHolder).textView.setText(text);
                ((SimpleViewHolder) viewHolder).cardView.setOnClickListener(v -> {
                    // Stores the tapped member on the shared application object before showing the
                    // dialog.
                    unomas.currentUser = user;
                    ViewNetworkerFragment viewNetworkerFragment = new ViewNetworkerFragment();
                    viewNetworkerFragment.show(fm, "view_networker");
                });
                ((SimpleViewHolder) viewHolder).see_more.setOnClickListener(v -> {
                    // Opens another tree rooted at this member, and the new activity repeats the
                    // whole load for that id.
                    Intent i = new Intent(getApplicationContext(), NetworkTreeActivity.class);
                    i.putExtra("user_id", user.getId());
                    startActivity(i);
                });
            }
        };
        graphView.setAdapter(adapter);
        // Layout gaps are 100 between siblings and 300 between levels and between subtrees, with
        // the root at the top.
        BuchheimWalkerConfiguration configuration = new BuchheimWalkerConfiguration.Builder()
                .setSiblingSeparation(100)
                .setLevelSeparation(300)
                .setSubtreeSeparation(300)
                .setOrientation(BuchheimWalkerConfiguration.ORIENTATION_TOP_BOTTOM)
                .build();
        adapter.setAlgorithm(new BuchheimWalkerAlgorithm(configuration));
    }
}
