/*
 * Shows the signed-in user's courses as a horizontal strip of image-and-name cards, and keeps the
 * whole card hidden until at least one course arrives. onCreateView reads the session token, wires
 * the views and then calls loadMyCourses. That method POSTs the token with paging fields through
 * Volley, and its response listener parses the JSON into my_courses and calls fillMyCourses, which
 * attaches a fresh ItemListAdapter. Each row's holder loads the course image with Picasso and
 * opens the course screen when the image is tapped. The adapter and holder are inner classes so
 * they can use the fragment's s3, activity and startActivity.
 */
package ec.unomas.network.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.cursos.CursoActivity;
import ec.unomas.network.cursos.MisCursosActivity;
import ec.unomas.network.models.Courses;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CursosFragment extends Fragment{


    private TextView ver_courses;
    private CardView card_view_courses;
    private RecyclerView myCoursesRecyclerView;

    /**
     * Replaced by a new list on every OK response and then handed to the adapter. It starts empty.
     */
    private ArrayList<Courses> my_courses = new ArrayList<>();

    private FragmentActivity activity;
    private User usuario = new User();

    private NETWORK unomas;

    private String s3;
    private String host;
    private ProgressDialog progressDialog;

    private FragmentManager fm;

    SessionManager session;

    public static CursosFragment newInstance() {
        CursosFragment fragment = new CursosFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cursos, container, false);

        // Casts the application to NETWORK and publishes this instance on it, so anything holding
        // the application can reach the live fragment.
        this.unomas = (NETWORK) getActivity().getApplication();
        this.unomas.cursosFragment = this;

        activity = getActivity();

        // Base address for course images. ItemViewHolder.bind puts it in front of each image name.
        this.s3 = getString(R.string.s3);

        fm = getActivity().getSupportFragmentManager();

        // Read the stored session of the logged-in user
        session = new SessionManager(activity.getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));

        usuario.setAuthToken(user.get("auth_token"));

        this.host = getString(R.string.api_url);

        card_view_courses = (CardView) rootView.findViewById(R.id.card_view_courses);
        // Stays hidden until fillMyCourses finds at least one course, so an empty or failed load
        // shows nothing.
        card_view_courses.setVisibility(View.GONE);

        ver_courses  = (TextView) rootView.findViewById(R.id.ver_courses);

        ver_courses.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, MisCursosActivity.class);
                startActivity(intent);
            }
        });

        // Setting the LinearLayoutManager to HORIZONTAL makes the list scroll sideways instead of
        // down.
        myCoursesRecyclerView = rootView.findViewById(R.id.my_courses_recycler_view);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(activity);
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        myCoursesRecyclerView.setLayoutManager(horizontalLayoutManager);

        setHasOptionsMenu(true);
        // Loading starts only after every view field is assigned, because the response handler
        // updates card_view_courses and myCoursesRecyclerView.
        loadMyCourses();
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides each of these actions while this fragment is shown. It relies on the host menu
        // having every one of these ids, because findItem returns null for an id that is absent.
        menu.findItem(R.id.action_add_publication).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_mark_as_read).setVisible(false);
        menu.findItem(R.id.action_send).setVisible(false);
        menu.findItem(R.id.action_ganancias).setVisible(false);
        menu.findItem(R.id.action_conyuge).setVisible(false);
        menu.findItem(R.id.action_reportes).setVisible(false);
        menu.findItem(R.id.action_deleted_points).setVisible(false);
        menu.findItem(R.id.acciones_winner).setVisible(false);
        menu.findItem(R.id.action_scann).setVisible(false);
        menu.findItem(R.id.action_add).setVisible(false);
        menu.findItem(R.id.administration).setVisible(false);
    }

    /**
     * Builds a new indeterminate dialog on each call and keeps it in progressDialog. Because it
     * ignores back presses and outside touches, only a dismiss call closes it.
     */
    public void showProgress(final String message) {
        progressDialog = new ProgressDialog(getActivity(),
                R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /** My Courses */

    public void loadMyCourses(){
        String URL = host+"courses/my";
        RequestQueue queue = NETWORK.requestQueue(activity);
        // Volley calls both listeners on the main thread, possibly after the fragment has already
        // left its activity.
        StringRequest strRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Drops responses that arrive after the fragment is detached, because getResources
                // and the view updates below need an attached fragment.
                if (!isAdded()) return;
                try {
                    JSONObject json = new JSONObject(response);

                    // Flattens the top-level object into string pairs. getString turns a nested
                    // array into its JSON text, which is why courses is parsed again with new
                    // JSONArray.
                    Iterator<String> iter = json.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        map.put(key, json.getString(key));
                    }

                    // For example,
                    // {"status":"OK","courses":[{"id":"a1","name":"Algebra","image":"","videos":3}]}
                    // yields one Courses with videos 3 and an empty image, so its row shows the
                    // placeholder drawable. Any other status shows a toast with the server's error
                    // text.
                    if(map.get("status").equals("OK")){
                        my_courses = new ArrayList<>();
                        JSONArray jsonArray = new JSONArray(map.get("courses"));
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObj = jsonArray.getJSONObject(i);

                            iter = jsonObj.keys();
                            map = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                map.put(key, jsonObj.getString(key));
                            }

                            Courses courses = new Courses();
                            courses.setId(map.get("id"));
                            courses.setName(map.get("name"));
                            courses.setImage(map.get("image"));
                            // getString gives the text of videos whether it arrived as a number or
                            // a string, and parseInt turns that text back into an int.
                            courses.setVideos(Integer.parseInt(map.get("videos")));
                            my_courses.add(courses);
                        }
                        fillMyCourses();
                    }else{
                        Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and reported with the generic connection-error
                    // text, and the list is left unchanged.
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                // Network and HTTP failures get the same connection-error toast, and the current
                // list stays as it was.
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Sent as form fields of the POST body: the session token plus limit 10 and skip 0,
            // which ask for the first ten courses.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("limit", String.valueOf(10));
                params.put("skip", String.valueOf(0));
                return params;
            }
        };
        // Zero retries means a failed attempt is not resent and goes straight to the error
        // listener.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(strRequest);
    }

    /**
     * Wraps the current my_courses in a new adapter each time, so the strip always shows the
     * latest response. An empty list hides the card instead.
     */
    private void fillMyCourses(){
        if(my_courses.size() > 0){
            card_view_courses.setVisibility(View.VISIBLE);
            ItemListAdapter myCoursesListAdapter = new ItemListAdapter(activity, my_courses);
            myCoursesRecyclerView.setAdapter(myCoursesListAdapter);
        } else{
            card_view_courses.setVisibility(View.GONE);
        }
    }

    /**
     * Reads rows straight from the list reference it was given and has no way to add or remove
     * items, so a new response is shown by building a new adapter.
     */
    public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {

        private Context mContext;
        private ArrayList<Courses> mListData;

        public ItemListAdapter(Context context, ArrayList<Courses> listData) {
            this.mContext = context;
            this.mListData = listData;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_horizontal_items, parent, false);
            ItemViewHolder viewHolder = new ItemViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder itemViewHolder, int position) {
            final Courses course = mListData.get(position);
            itemViewHolder.bind(course);
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }

        /**
         * The ButterKnife bind in the constructor fills mItemImageView and mTitle, so both are set
         * before bind is ever called.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            private Context mContext;
            @BindView(R.id.photo)
            RoundedImageView mItemImageView;
            @BindView(R.id.title)
            TextView mTitle;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                mContext = itemView.getContext();
            }

            public void bind(Courses course) {
                mTitle.setText(course.getName());
                // An empty image name skips the network and shows the placeholder drawable.
                // Otherwise the URL is s3 + "/images/" + name, so image c.jpg loads
                // s3/images/c.jpg, showing the timelapse drawable while it loads and the
                // placeholder if it fails.
                if(!course.getImage().equals("")){
                    Picasso.get().load(s3+"/images/"+course.getImage())
                            .placeholder(R.drawable.baseline_timelapse_white_48)
                            .error(R.drawable.placeholder)
                            .into(mItemImageView);
                }else{
                    Picasso.get().load(R.drawable.placeholder).into(mItemImageView);
                }
                // The tag keeps the row's course on the view. The click listener is replaced on
                // every bind, so a recycled row opens the course it currently shows.
                mItemImageView.setTag(course);
                mItemImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, CursoActivity.class);
                        // CursoActivity receives the course id under the extra key curso_id.
                        intent.putExtra("curso_id", course.getId());
                        startActivity(intent);
                    }
                });
            }

        }
    }
}
