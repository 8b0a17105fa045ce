/*
 * Lists courses fetched page by page from the API's courses endpoint, with pull-to-refresh and
 * incremental loading driven by the base RecyclerFragment's interaction listener. onCreate reads
 * the auth token and both hosts, and onViewCreated hands mItemList to the adapter.
 * ItemInteractionListener posts token, limit, skip and search, then turns each JSON response into
 * Courses through fillList. A refresh restarts at skip 0 and replaces the list, while requestMore
 * appends, and both advance skip by limit after each successful page. ItemViewHolder draws each
 * course and opens CursoActivity on tap.
 */
package ec.unomas.network.cursos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.models.Courses;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.DragDistanceConverterEg;
import ec.unomas.network.utils.RecyclerFragment;
import ec.unomas.network.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state: mItemList holds every loaded course, skip is the offset for the next request and
 * _search filters results. The hosting activity's application must be a NETWORK instance, or the
 * cast in onCreate throws.
 */
public class CursosFragment extends RecyclerFragment<Courses> {
    SessionManager session;
    private FragmentManager fm;
    private NETWORK unomas;
    private User usuario;
    private String host;
    /**
     * Public so outside code can set the filter. It is read when Volley builds each request body,
     * so a change applies to the next refresh or page.
     */
    public String _search = "";
    private List<Courses> mItemList = new ArrayList<>();
    private String s3 = "";
    /**
     * Page size: the server is asked for this many courses per request. A shorter reply is taken
     * as the last page.
     */
    private int limit = 20;
    /**
     * Offset sent as skip. It grows by limit after each successful page, so it runs 0, 20, 40 and
     * so on.
     */
    private int skip = 0;

    public static CursosFragment newInstance() {
        return new CursosFragment();
    }

    public CursosFragment() {
        usuario = new User();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = ((NETWORK) getActivity().getApplication());
        // Stores this instance on the application object, where other code holding NETWORK can
        // reach it.
        unomas.coursesFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token read here is sent as the token parameter of every courses request.
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The adapter gets mItemList itself. Later responses change that list in place and then
        // notify the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }
    @Override
    public RecyclerListAdapter createAdapter() {
        // Double-brace subclass: the instance initializer registers ItemViewHolder as the view
        // holder for Courses items.
        return new RecyclerListAdapter() {{
            addViewType(Courses.class, parent -> new ItemViewHolder(parent));
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }
    /**
     * Resets paging and fetches the first page again, replacing what mItemList held.
     */
    public void reload(){
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before queueing so getParams sends skip 0 and the reply replaces the list
            // instead of extending it.
            skip = 0;
            // Each call adds its request to the app's one Volley queue.
            RequestQueue queue = NETWORK.requestQueue(getContext());
            String url = host+"courses";
            Log.e("URL",url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // A reply can arrive after the fragment is detached. getActivity and
                        // getResources would then fail, so the reply is dropped.
                        if (!isAdded()) return;
                        try {
                            // Every top-level value is flattened to a string. The courses array
                            // becomes its JSON text, which is parsed again below.
                            JSONObject obj = new JSONObject(response);
                            HashMap<String, String> map = new HashMap<String, String>();
                            Iterator<String> iter = obj.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                map.put(key, obj.getString(key));
                            }
                            if (map.get("status").equals("OK")) {
                                // skip advances before parsing, so the next requestMore asks for
                                // the following page even if some items fail to parse.
                                skip = skip + limit;
                                JSONArray jsonArray = new JSONArray(map.get("courses"));
                                List<Courses> courses = fillList(jsonArray);
                                // Clearing first makes a refresh replace the list rather than
                                // append to it.
                                mItemList.clear();
                                mItemList.addAll(courses);
                                getHeaderAdapter().notifyDataSetChanged();
                                // Example with limit 20: a reply of 12 courses calls
                                // requestComplete, while exactly 20 calls the base listener's
                                // requestMore.
                                if (courses.size()<limit)
                                    super.requestComplete();
                                else
                                    super.requestMore();
                            } else {
                                // A non-OK status shows the server's own error text from the error
                                // key.
                                super.requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON, or lacks a courses array, ends as a
                            // failure with the generic connection message.
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // Volley network or HTTP errors mark the request failed without any toast.
                        super.requestFailure();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // the POST parameters:
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    // the auth token is left out of the log
                    Log.e("PARAMS", "limit=" + limit + ", skip=" + skip + ", search=" + _search);
                    return params;
                }
            };
            // Zero retries and zero backoff: each request is sent once, and any failure goes
            // straight to the error listener.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
            queue.add(postRequest);
        }
        @Override
        public void requestMore() {
            // Same request as requestRefresh, but skip is not reset and results are appended after
            // the current items.
            RequestQueue queue = NETWORK.requestQueue(getContext());
            String url = host+"courses";

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (!isAdded()) return;
                        try {
                            JSONObject obj = new JSONObject(response);
                            HashMap<String, String> map = new HashMap<String, String>();
                            Iterator<String> iter = obj.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                map.put(key, obj.getString(key));
                            }
                            if (map.get("status").equals("OK")) {
                                skip = skip + limit;
                                JSONArray jsonArray = new JSONArray(map.get("courses"));
                                List<Courses> courses = fillList(jsonArray);
                                // Appends only; mItemList keeps the earlier pages.
                                mItemList.addAll(courses);
                                getHeaderAdapter().notifyDataSetChanged();
                                if (courses.size()<limit)
                                    super.requestComplete();
                                else
                                    super.requestMore();
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        super.requestFailure();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // the POST parameters:
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
            queue.add(postRequest);
        }
    }
    /**
     * Builds a Courses object from each array element. Each value is read as a string and then
     * parsed into the numeric fields.
     */
    private List<Courses> fillList(JSONArray jsonArray) {
        List<Courses> itemList = new ArrayList<Courses>();
        try {
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                Iterator<String> iter = jsonObject.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, jsonObject.getString(key));
                }
                Courses course = new Courses();
                course.setId(map.get("id"));
                course.setName(map.get("name"));
                course.setImage(map.get("image"));
                // videos is parsed as an int and amount and puntos as doubles. For example, "3"
                // becomes 3 and "25" becomes 25.0.
                course.setVideos(Integer.parseInt(map.get("videos")));
                course.setAmount(Double.parseDouble(map.get("amount")));
                course.setPuntos(Double.parseDouble(map.get("puntos")));
                itemList.add(course);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemList;
    }

    /**
     * Inflates list_cursos once per holder and keeps its child views in holder, so bind only sets
     * values.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Courses> {
        class ViewHolder {
            RelativeLayout item;
            TextView name;
            TextView precio;
            ImageView portada;
            TextView videos;
            TextView puntos;

        }

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_cursos, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.portada = (RoundedImageView) itemView.findViewById(R.id.portada);
            holder.videos = itemView.findViewById(R.id.videos);
            holder.puntos = itemView.findViewById(R.id.puntos);
            holder.precio = itemView.findViewById(R.id.precio);

        }

        @Override
        public void bind(Courses item, int position) {
            holder.name.setText(item.getName());

            // An empty image name shows the local placeholder. Otherwise the URL is s3 followed by
            // "/images/" and the name, so "a.jpg" gives s3 + "/images/a.jpg".
            if(!item.getImage().equals("")){
                // RGB_565 uses 2 bytes per pixel instead of 4. fit with centerCrop scales the
                // image to fill the view's measured size.
                Picasso.get().load(s3+"/images/"+item.getImage())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(R.drawable.baseline_image_white_48)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.portada);
            }else{
                Picasso.get().load(R.drawable.baseline_image_white_48)
                        .into(holder.portada);
            }
            // The resource labels are upper-cased and followed by the count, giving text in the
            // form LABEL: value.
            holder.videos.setText(getResources().getString(R.string.videos).toUpperCase()+": "+item.getVideos());
            holder.puntos.setText(getResources().getString(R.string.puntos).toUpperCase()+": "+item.getPuntos());
            // A positive amount shows as the double plus " USD", so 25.0 shows as "25.0 USD". Zero
            // or less shows the upper-cased gratis text with the success background.
            if(item.getAmount()>0){
                holder.precio.setText(item.getAmount()+" USD");
                holder.precio.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }else{
                holder.precio.setText(getResources().getString(R.string.gratis).toUpperCase());
                holder.precio.setBackground(getResources().getDrawable(R.drawable.label_success));
            }
            // Tapping opens CursoActivity and passes the course id as the curso_id extra.
            holder.item.setOnClickListener(v -> {
                Intent curso = new Intent(getActivity(), CursoActivity.class);
                curso.putExtra("curso_id", item.getId());
                startActivity(curso);
            });
        }
    }
}
