/*
 * Shows the signed-in user's support tickets as a paged list inside a RecyclerFragment.
 * ItemInteractionListener posts the auth token with limit and skip to host + "support/tickets".
 * requestRefresh restarts at skip 0 and replaces mItemList, requestMore appends the next page, and
 * each OK reply advances skip by limit. fillList turns the returned supports array into Support
 * objects, and ItemViewHolder binds them as rows that open ChatActivity when tapped. In onCreate
 * the fragment registers itself on the application, so CreateTicketActivity can call reload after
 * storing a ticket.
 */
package ec.unomas.network.support;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.chat.ChatActivity;
import ec.unomas.network.models.Support;
import ec.unomas.network.models.User;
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

public class TicketsFragment extends RecyclerFragment<Support> {

    private NETWORK unomas;
    private FragmentManager fm;
    /**
     * The list handed to the origin adapter. A refresh clears and refills it, and requestMore
     * appends to it; each change is followed by a notify on the header adapter.
     */
    private List<Support> mItemList;
    SessionManager session;
    private String s3;
    private String host;

    /**
     * Page size and offset sent with every list request. skip counts the tickets already loaded
     * and grows by limit after each OK reply.
     */
    private int limit;
    private int skip;

    private User usuario = new User();

    public static TicketsFragment newInstance() {
        return new TicketsFragment();
    }

    /**
     * Sets a page size of 20 and starts at the first page. s3 stays empty and host null until
     * onCreate reads them from resources.
     */
    public TicketsFragment() {
        mItemList = new ArrayList<>();
        s3 = "";
        limit = 20;
        skip = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (NETWORK) getActivity().getApplication();
        // Makes this instance reachable through the application, which CreateTicketActivity uses
        // to call reload once a ticket is stored.
        unomas.ticketsFragment = this;
        // session
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is taken from the session, and it goes into every list request.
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
        // mItemList is handed to the adapter before any request fills it. The listeners later
        // change only this list's contents and then notify the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The instance initializer registers ItemViewHolder for the Support class, so each Support
        // in the list is drawn with the list_support row.
        return new RecyclerListAdapter() {
            {
                addViewType(Support.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    /**
     * Looks up the row's views once, when the holder is created, and keeps them in the nested
     * ViewHolder, so bind only has to set values.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Support> {

        private final ViewHolder holder;

        ItemViewHolder(ViewGroup parent) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_support, parent, false));
            holder = new ViewHolder();
            holder.item = itemView.findViewById(R.id.item);
            holder.attachment = itemView.findViewById(R.id.attachment);
            holder.subject = itemView.findViewById(R.id.subject);
            holder.message = itemView.findViewById(R.id.message);
            holder.estado = itemView.findViewById(R.id.estado);
            holder.created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(Support item, int position) {
            holder.support = item;
            holder.subject.setText(item.getSubject());
            holder.message.setText(item.getMessage());
            // Only the exact estado ABIERTO gets the abierto text and the success label. Every
            // other value is shown as cerrado with the danger label.
            if(item.getEstado().equals("ABIERTO")){
                holder.estado.setText(getResources().getString(R.string.abierto));
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            }else{
                holder.estado.setText(getResources().getString(R.string.cerrado));
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }
            // created_at is shown as a relative time through Utils.timeAgo.
            holder.created.setText(Utils.timeAgo(item.getCreatedAt()));
            // The image URL is the s3 base, then /photos/, then the ticket's attachment name. For
            // an attachment x.jpg it ends in /photos/x.jpg. The placeholder shows while loading
            // and on error.
            Picasso.get().load(s3+"/photos/"+item.getAttachment())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(holder.attachment);

            // Tapping a row opens ChatActivity for this ticket. It passes type support, biz_id 2,
            // the ticket id as ref_id and the employee id as usuario_id.
            holder.item.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                intent.putExtra("type", "support");
                intent.putExtra("biz_id", "2");
                intent.putExtra("ref_id", item.getId());
                intent.putExtra("usuario_id", item.getEmployeeId());
                startActivity(intent);
            });
        }

        class ViewHolder {
            RelativeLayout item;
            RoundedImageView attachment;
            TextView subject;
            TextView message;
            TextView estado;
            Support support;
            TextView created;
        }
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // A refresh starts from the first page. Volley reads skip in getParams when it builds
            // the body, so the value set here is what gets sent.
            skip = 0;
            RequestQueue requestQueue = NETWORK.requestQueue(getContext());
            // PATH
            String URL = host + "support/tickets";
            Log.e("URL", URL);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A reply that arrives after the fragment is detached is dropped, because
                    // getActivity and getResources need an attached fragment.
                    if (!isAdded()) return;
                    try {
                        // Parsear respuesta
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> iter = jsonObject.keys();
                        Map<String, String> responses = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonObject.getString(key);
                            responses.put(key, value);
                        }

                        // Si responde OK
                        if(responses.get("status").equals("OK")){
                            // Contador
                            skip = skip+limit;
                            // json array
                            JSONArray itemsArray = new JSONArray(responses.get("supports"));
                            // skip has already moved forward by limit. Because getString stored
                            // the supports value as text, it is parsed again as a JSONArray before
                            // fillList reads it.
                            List<Support> currentList = fillList(itemsArray);
                            //  new List
                            mItemList.clear();
                            // The first page replaces whatever was listed, so refreshing does not
                            // duplicate rows.
                            mItemList.addAll(currentList);
                            getHeaderAdapter().notifyDataSetChanged();

                            // is last page
                            if(currentList.size() < limit){
                                // A page shorter than limit marks the end. With 45 tickets the
                                // pages hold 20, 20 and 5, and only the third one reports
                                // requestComplete. With exactly 40, the second full page still
                                // reports the base requestMore, and the following empty page
                                // completes.
                                ItemInteractionListener.super.requestComplete();
                            }else{
                                ItemInteractionListener.super.requestMore();
                            }
                        }else{
                            // A non-OK status reports failure to the base listener and shows the
                            // server's error text.
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), responses.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error only reports failure. Unlike a bad status or an unparsable
                    // reply, it shows no message.
                    ItemInteractionListener.super.requestFailure();
                }
            }){
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<String, String>();
                    // params
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // With zero retries, a failed request reaches the error listener after a single
            // attempt.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            requestQueue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            // Sends the same request as requestRefresh but with the current skip, so it asks for
            // the page after the rows already listed. For example, after a first page of 20 it
            // sends skip 20 with limit 20.
            RequestQueue requestQueue = NETWORK.requestQueue(getContext());
            // PATH
            String URL = host + "support/tickets";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!isAdded()) return;
                    try {
                        // Parsear respuesta
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> iter = jsonObject.keys();
                        Map<String, String> responses = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonObject.getString(key);
                            responses.put(key, value);
                        }

                        // Si responde OK
                        if(responses.get("status").equals("OK")){
                            // Contador
                            skip = skip+limit;
                            // json array
                            JSONArray itemsArray = new JSONArray(responses.get("supports"));
                            List<Support> currentList = fillList(itemsArray);
                            // append to list
                            mItemList.addAll(currentList);
                            getHeaderAdapter().notifyDataSetChanged();

                            // is last page
                            if(currentList.size() < limit){
                                ItemInteractionListener.super.requestComplete();
                            }else{
                                ItemInteractionListener.super.requestMore();
                            }
                        }else{
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), responses.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ItemInteractionListener.super.requestFailure();
                }
            }){
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<String, String>();
                    // params
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Called from CreateTicketActivity after a ticket is stored. It runs a first-page refresh
     * through a new ItemInteractionListener, whose requestRefresh also sets skip to 0.
     */
    public void reload(){
        skip = 0;
        InteractionListener listener = new ItemInteractionListener();
        listener.requestRefresh();
    }

    /**
     * Builds one Support per array element by copying its fields as strings by key. When an object
     * lacks a key, that setter receives null. A JSONException stops the loop, and the tickets
     * parsed up to that point are returned, which may be an empty list.
     */
    private List<Support> fillList(JSONArray itemsArray){
        List<Support> currentList = new ArrayList<>();

        // JSON OBJECT
        JSONObject itemObj;
        try {
            for (int i = 0; i < itemsArray.length(); i++) {
                // get obj
                itemObj = itemsArray.getJSONObject(i);
                // parse current obj
                Iterator<String> keys = itemObj.keys();
                Map<String, String> responseObj = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = itemObj.getString(key);
                    responseObj.put(key, value);
                }
                // fill
                Support current = new Support();
                current.setId(responseObj.get("id"));
                current.setUserId(responseObj.get("user_id"));
                current.setSupportDepartmentId(responseObj.get("support_department_id"));
                current.setSubject(responseObj.get("subject"));
                current.setMessage(responseObj.get("message"));
                current.setAttachment(responseObj.get("attachment"));
                current.setEstado(responseObj.get("estado"));
                current.setEmployeeId(responseObj.get("employee_id"));
                current.setCreatedAt(responseObj.get("created_at"));
                currentList.add(current);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return currentList;
    }
}
