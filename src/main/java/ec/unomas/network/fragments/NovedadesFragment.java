/*
 * Shows a paged feed of business posts, fetched from the server's "blog" endpoint, in a
 * pull-to-refresh recycler list. onCreate reads the user id and auth token from the session and
 * the API and storage base URLs from resources. onViewCreated then hands the shared mItemList to
 * the adapter. ItemInteractionListener posts token, limit and skip: a refresh resets skip and
 * replaces the list, while requestMore appends to it, and both move skip forward by limit on
 * success. Both requests turn the JSON through fillList into Post objects, which ItemViewHolder
 * renders as image, YouTube or Vimeo cards that open PostActivity when tapped.
 */
package ec.unomas.network.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.models.Business;
import ec.unomas.network.models.Photo;
import ec.unomas.network.models.Post;
import ec.unomas.network.models.User;
import ec.unomas.network.newsfeed.PostActivity;
import ec.unomas.network.utils.DragDistanceConverterEg;
import ec.unomas.network.utils.RecyclerFragment;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovedadesFragment extends RecyclerFragment<Post>{

    /**
     * Set from the host activity in onViewCreated.
     */
    private FragmentManager fm;
    /**
     * Replaced by a new dialog on each showProgress call.
     */
    private ProgressDialog progressDialog;
    /**
     * Base API URL; "blog" is appended to it for both feed requests.
     */
    private String host;
    /**
     * Storage base URL, prefixed to "/companies/" for logos and "/photos/" for post and slider
     * images.
     */
    private String s3;
    /**
     * The one list the adapter holds after onViewCreated: refresh clears and refills it in place
     * and requestMore appends, so the adapter sees each change after notifyDataSetChanged without
     * a new list being set.
     */
    private List<Post> mItemList = new ArrayList<>();
    SessionManager session;
    /**
     * The application object cast to NETWORK; the requests below use the static
     * NETWORK.requestQueue instead.
     */
    private NETWORK unomas;
    /**
     * Holds only the id and auth token from the session; the token is sent with every feed
     * request.
     */
    private User usuario = new User();
    /**
     * Page size sent to the server, and also the test for the last page: a response with fewer
     * posts than this ends paging.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip". It is reset to 0 by requestRefresh and raised by limit after each OK
     * response: refresh sends 0 and leaves 20, the next requestMore sends 20 and leaves 40.
     */
    private int skip= 0;

    public static NovedadesFragment newInstance(){
        return new NovedadesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Needs an attached activity, since getActivity() is cast at once; running before the view
        // exists means host, s3 and the token are ready before any request.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        unomas = (NETWORK) getActivity().getApplication();
        session = new SessionManager(getContext());
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // The session map uses the keys "_id" and "auth_token"; an absent key yields null from
        // HashMap.get.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Show only the menu items used on this screen
        menu.findItem(R.id.action_add_publication).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(true);
        menu.findItem(R.id.action_chat).setVisible(true);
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

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // A vertical list, one card per post.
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
        // Binds the shared list before any response can arrive, so the later clear, addAll and
        // notify calls reach the adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        // Replaces the pull-to-refresh drag behaviour with DragDistanceConverterEg.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Instance initializer of the anonymous adapter: maps Post items to
                // ItemViewHolder, built from the parent group.
                addViewType(Post.class, (group) ->new ItemViewHolder(group));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        // The listener the RecyclerFragment base calls for refresh and load-more.
        return new ItemInteractionListener();
    }

    public void reload(){
        // Uses a fresh listener instance rather than the one from createInteraction, and still
        // resets skip and replaces mItemList just as a pull-to-refresh would.
        new ItemInteractionListener().requestRefresh();
    }

    public void showProgress(String message) {
        // Transparent, indeterminate dialog that neither back nor outside touches can cancel, so
        // whoever shows it must also dismiss it through this field.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // POST to the server to retrieve a new list of items

            skip = 0;
            String route = host+"blog";
            // Logged at error level, so the URL shows even when lower log levels are filtered.
            Log.e("URL",route);
            RequestQueue queue = NETWORK.requestQueue(getContext());
            StringRequest sr = new StringRequest(Request.Method.POST, route, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Flattens the top-level keys to strings with getString; a nested array
                        // such as "posts" becomes its JSON text and is parsed again below.
                        Iterator<String> keys= jsonObject.keys();
                        Map<String, String> map = new HashMap<String, String>();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            map.put(key, jsonObject.getString(key));
                        }

                        //Procesar respuestas
                        String status = map.get("status");
                        // The response must carry a "status" key; only "OK" counts as success.
                        if (status.equals("OK")){
                            // Moves ahead by the page size, not by the count returned.
                            skip = skip + limit;

                            JSONArray jsonArray = new JSONArray(map.get("posts"));
                            List<Post> list = fillList(jsonArray);
                            // Clearing and refilling, instead of assigning a new list, keeps the
                            // same instance the adapter holds.
                            mItemList.clear();
                            mItemList.addAll(list);
                            getHeaderAdapter().notifyDataSetChanged();

                            // A short page marks the end: 7 of 20 calls requestComplete. A full
                            // page calls the inherited requestMore of InteractionListener, not
                            // this class's override.
                            if(list.size() < limit){
                                requestComplete();
                            }else{
                                ItemInteractionListener.super.requestMore();
                            }

                        }else{
                            // A non-OK status reports failure and shows the server's "error" text.
                            requestFailure();
                            Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException error) {
                        // Bad JSON reports failure with the generic connection message.
                        requestFailure();
                        Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP errors report failure with no toast.
                    requestFailure();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String>  params = new HashMap<String, String> ();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    Log.e("PARAMS","limit=" + limit + ", skip=" + skip);
                    return params;
                }
            };

            // Zero retries, so one failure goes straight to the error listener and is not re-sent.
            sr.setRetryPolicy(new DefaultRetryPolicy(0,0,0f));
            queue.add(sr);
        }

        @Override
        public void requestMore() {
            // POST to the server to retrieve the next page of items

            String route = host+"blog";
            Log.e("URL",route);
            RequestQueue queue = NETWORK.requestQueue(getContext());
            StringRequest sr = new StringRequest(Request.Method.POST, route, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> keys= jsonObject.keys();
                        Map<String, String> map = new HashMap<String, String>();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            map.put(key, jsonObject.getString(key));
                        }

                        //Procesar respuestas
                        String status = map.get("status");
                        if (status.equals("OK")){
                            // Only a success moves skip forward, so after a failure the next call
                            // asks for the same page again.
                            skip = skip + limit;
                            JSONArray jsonArray = new JSONArray(map.get("posts"));
                            List<Post> list = fillList(jsonArray);
                            // Appended to the existing items, so earlier pages stay in the list.
                            mItemList.addAll(list);
                            getHeaderAdapter().notifyDataSetChanged();

                            // Same end-of-paging test as the refresh: fewer than limit posts means
                            // no more pages.
                            if(list.size() < limit){
                                requestComplete();
                            }else{
                                ItemInteractionListener.super.requestMore();
                            }

                        }else{
                            requestFailure();
                            Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException error) {
                        // Unlike the refresh, also prints the parse error's stack trace.
                        error.printStackTrace();
                        requestFailure();
                        Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    requestFailure();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String>  params = new HashMap<String, String> ();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // Same body as the refresh, without the log line.
                    return params;
                }
            };

            sr.setRetryPolicy(new DefaultRetryPolicy(0,0,0f));
            queue.add(sr);
        }
    }

    /**
     * One post card. Its views are looked up once here and reused by bind, because the list
     * recycles holders across posts.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Post> {

        private final CircularImageView _picture;
        private final TextView _name;
        private final TextView _created;
        private final TextView _title;
        private final TextView _description;
        private final ImageView _image;
        private final LinearLayout _wrapper;
        private final RelativeLayout _imageWrapper;
        private final RelativeLayout _quoteWrapper;
        private final TextView _quote_text;
        private final TextView _quote_autor;
        private final RelativeLayout _sliderWrapper;
        private final ViewPager _sliderViewPager;
        private final DotsIndicator _dots_indicator;
        private final ImageView _youtube_play;
        private final ImageView _vimeo_play;

        ItemViewHolder(ViewGroup parent) {
            // Not attached to the parent, because the RecyclerView adds the item view itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_timeline, parent, false));

            //init the views with findViewById
            _picture = itemView.findViewById(R.id.picture);
            _name = itemView.findViewById(R.id.name);
            _created = itemView.findViewById(R.id.created);
            _title = itemView.findViewById(R.id.header_text);
            _description = itemView.findViewById(R.id.description);
            _image = itemView.findViewById(R.id.image);

            //Wrappers
            _wrapper = itemView.findViewById(R.id.wrapper);
            _imageWrapper = itemView.findViewById(R.id.imageWrapper);
            _quoteWrapper = itemView.findViewById(R.id.quoteWrapper);
            _quote_text = itemView.findViewById(R.id.quote_text);
            _quote_autor = itemView.findViewById(R.id.quote_autor);
            _sliderWrapper = itemView.findViewById(R.id.sliderWrapper);
            _sliderViewPager = itemView.findViewById(R.id.sliderViewPager);
            _dots_indicator = itemView.findViewById(R.id.dots_indicator);

            _youtube_play = itemView.findViewById(R.id.youtube_play);
            _vimeo_play = itemView.findViewById(R.id.vimeo_play);
        }

        @Override
        public void bind(final Post item, int position) {
            //bind the views with data from item
            String photo = "";
            // An empty logo gives the placeholder; otherwise a logo "a.png" loads from s3 +
            // "/companies/a.png", with a spinner while loading and an account icon on error.
            if(!item.getBiz().getLogo().equals("")){
                photo = s3+"/companies/"+item.getBiz().getLogo();
            }

            if(photo.equals("")){
                Picasso.get().load(R.drawable.placeholder)
                        .into(_picture);
            }else{
                Picasso.get().load(photo)
                        .placeholder(R.drawable.baseline_timelapse_black_48)
                        .error(R.drawable.baseline_account_circle_black_36)
                        .into(_picture);

            }

            _name.setText(item.getBiz().getName());
            // Relative time text built from the created_at string.
            _created.setText(Utils.timeAgo(item.getCreatedAt()));
            _title.setText(item.getTitle());
            // Opens PostActivity with the business and post ids as "biz_id" and "post_id" extras.
            _title.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Intent intent = new Intent(getActivity().getApplicationContext(),PostActivity.class);
                    intent.putExtra("biz_id",item.getBiz().getId());
                    intent.putExtra("post_id",item.getId());
                    startActivity(intent);
                }
            });

            _description.setText(item.getDescription());

            //Ocultar wrappers
            _imageWrapper.setVisibility(View.GONE);
            _quoteWrapper.setVisibility(View.GONE);
            _sliderWrapper.setVisibility(View.GONE);


            if(item.getType().equals("image")){
                _imageWrapper.setVisibility(View.VISIBLE);
                _youtube_play.setVisibility(View.GONE);
                _vimeo_play.setVisibility(View.GONE);

                // An empty photo name shows the placeholder drawable instead of a storage URL.
                if(!item.getPhoto().equals("")){
                    Glide.with(getContext()).load(s3+"/photos/"+item.getPhoto()).placeholder(R.drawable.baseline_timelapse_white_48).error(R.drawable.placeholder).centerCrop().into(_image);

                }else{
                    Glide.with(getContext()).load(R.drawable.placeholder).placeholder(R.drawable.baseline_timelapse_white_48).into(_image);
                }
            }else if(item.getType().equals("youtube")){
                _imageWrapper.setVisibility(View.VISIBLE);
                _youtube_play.setVisibility(View.VISIBLE);
                _vimeo_play.setVisibility(View.GONE);
                // The thumbnail comes from the post's YouTube id, using YouTube's public
                // "hqdefault" image path.
                String thumb = "https://img.youtube.com/vi/"+item.getYoutubeId()+"/hqdefault.jpg";
                Glide.with(getContext()).load(thumb).placeholder(R.drawable.baseline_timelapse_white_48).error(R.drawable.placeholder).centerCrop().into(_image);

            }else if(item.getType().equals("vimeo")){
                _imageWrapper.setVisibility(View.VISIBLE);
                _youtube_play.setVisibility(View.GONE);
                _vimeo_play.setVisibility(View.VISIBLE);
                // The vimeo_image field is loaded as a full URL, not joined to s3.
                Glide.with(getContext()).load(item.getVimeoImage()).placeholder(R.drawable.baseline_timelapse_white_48).error(R.drawable.placeholder).centerCrop().into(_image);

            }

            // Set for every type, even when the image wrapper is hidden; it opens the same screen
            // as a title tap.
            _image.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Intent intent = new Intent(getActivity().getApplicationContext(),PostActivity.class);
                    intent.putExtra("biz_id",item.getBiz().getId());
                    intent.putExtra("post_id",item.getId());
                    startActivity(intent);
                }
            });

        }

    }


    /**
     * Turns each array element into a Post, reading fields as strings and parsing the nested "biz"
     * object from its text. A JSONException stops the loop and returns the posts built so far, so
     * the callers read such a short list as a final page.
     */
    private List<Post> fillList(JSONArray data){

        JSONObject jsonObject;
        List<Post> posts = new ArrayList<Post>();

        try {
            for (int i = 0; i < data.length(); i++) {
                // Get current json object
                jsonObject = data.getJSONObject(i);
                //Obtener el Post
                Iterator<String> keys= jsonObject.keys();
                Map<String, String> aPost = new HashMap<String, String>();
                while(keys.hasNext()) {
                    String key = keys.next();
                    aPost.put(key, jsonObject.getString(key));
                }
                Post mPost = new Post();
                mPost.setId(aPost.get("id"));
                mPost.setType(aPost.get("type"));

                // "biz" was flattened to its JSON text above, so it is parsed again here.
                JSONObject jsonBiz = new JSONObject(aPost.get("biz"));
                keys= jsonBiz.keys();
                Map<String, String> aBiz = new HashMap<String, String>();
                while(keys.hasNext()) {
                    String key = keys.next();
                    aBiz.put(key, jsonBiz.getString(key));
                }

                Business mBiz = new Business();
                mBiz.setId(aBiz.get("id"));
                mBiz.setLogo(aBiz.get("logo"));
                mBiz.setName(aBiz.get("name"));
                mPost.setBiz(mBiz);
                mPost.setTitle(aPost.get("title"));
                mPost.setSlug(aPost.get("slug"));
                mPost.setDescription(aPost.get("description"));
                // The server's "image" key holds the photo file name.
                mPost.setPhoto(aPost.get("image"));
                mPost.setYoutubeId(aPost.get("youtube"));
                mPost.setVimeoId(aPost.get("vimeo"));
                mPost.setVimeoImage(aPost.get("vimeo_image"));
                // "views" must be integer text; a NumberFormatException from parseInt is not a
                // JSONException and so is not caught here.
                mPost.setViews(Integer.parseInt(aPost.get("views")));
                mPost.setCreatedAt(aPost.get("created_at"));

                posts.add(mPost);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return posts;
    }

    /**
     * Pages a list of photos for a ViewPager; each page is an inflated item_photo whose image
     * loads from s3 + "/photos/" + file name.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private ArrayList<Photo> itemList;

        public CustomPagerAdapter(Context context, ArrayList<Photo> itemList) {
            mContext = context;
            this.itemList = itemList;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Each page gets its own holder, built here and not kept.
            ViewHolder holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_photo, collection, false);
            holder.image = layout.findViewById(R.id.photo);
            String photo = s3+"/photos/"+itemList.get(position).getFilename();
            Picasso.get().load(photo)
                    .into(holder.image);

            // The page view is added to the container and returned as its key, which
            // isViewFromObject matches by identity.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the same view that instantiateItem returned for this page.
            collection.removeView((View) view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the photo file name as the page title.
            return itemList.get(position).getFilename();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        class ViewHolder {
            ImageView image;
        }
    }
}
