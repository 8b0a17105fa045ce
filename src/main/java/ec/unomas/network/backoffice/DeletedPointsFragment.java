/*
 * Shows deleted-points entries in a pull-to-refresh list loaded in pages of limit items, with skip
 * as the offset sent to network/puntos/eliminados. The base RecyclerFragment drives loading
 * through ItemInteractionListener's requestRefresh and requestMore. Each OK reply is parsed by
 * fillList into PuntosEliminados and written into mItemList, the list the adapter displays, and
 * then the header adapter is notified. A page shorter than limit reports requestComplete to the
 * base listener, and a full page reports the base requestMore. ItemViewHolder renders each entry
 * with a label background chosen by its type.
 */
package ec.unomas.network.backoffice;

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
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.models.Cierre;
import ec.unomas.network.models.PuntosEliminados;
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

public class DeletedPointsFragment extends RecyclerFragment<PuntosEliminados> {
    private NETWORK unomas;

    /**
     * Bound to the origin adapter in onViewCreated; later pages change this same instance instead
     * of replacing it, so notifying the header adapter is enough to redraw.
     */
    private List<PuntosEliminados> mItemList = new ArrayList<>();
    private FragmentManager fm;
    private String _lado="";
    private String host,s3="";
    SessionManager session;
    /**
     * skip counts the items already requested and grows by limit after every OK page; getParams
     * reads both values when the request body is built.
     */
    private int limit=20,skip=0;
    private User usuario=new User();

    public static DeletedPointsFragment newInstance() {
        return new DeletedPointsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (NETWORK) getActivity().getApplication();

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3=getString(R.string.s3);
        host=getString(R.string.api_url);
        // Read from the hosting activity's intent; null when the extra is absent.
        _lado=getActivity().getIntent().getStringExtra("lado");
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
        // Hands the adapter the shared list before any page is loaded, then redraws it.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // The instance initializer registers ItemViewHolder as the view factory for
                // PuntosEliminados items.
                this.addViewType(PuntosEliminados.class, (ViewGroup parent) -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Restarts at offset zero; the page fetched here replaces the list instead of
            // extending it.
            skip=0;
            RequestQueue queue = NETWORK.requestQueue(getContext());
            String URl=host+"network/puntos/eliminados";
            Log.e("URL",URl);
            StringRequest postRequest = new StringRequest(Request.Method.POST, URl,
                    response -> {
                        JSONObject jresponse = null;
                        try {
                            jresponse = new JSONObject(response);
                            Iterator<?> keys = jresponse.keys();
                            Map<String, String> mResponse = new HashMap<>();
                            while( keys.hasNext() ){
                                String key = (String) keys.next();
                                String value = jresponse.getString(key);
                                mResponse.put(key, value);
                            }

                            if(mResponse.get("status").equals("OK")){
                                // skip advances only on an OK reply, so a failed page is requested
                                // again at the same offset.
                                skip+=limit;
                                JSONArray jsonArray = new JSONArray(mResponse.get("puntos"));
                                List<PuntosEliminados> listData=fillList(jsonArray);
                                // clear then addAll keeps the adapter's list instance.
                                mItemList.clear();
                                mItemList.addAll(listData);
                                getHeaderAdapter().notifyDataSetChanged();
                                // Trace: the first page returns 20 items, skip goes from 0 to 20
                                // and the full page reports requestMore; the next call sends skip
                                // 20, gets 7 items, skip becomes 40 and requestComplete ends
                                // paging.
                                if(listData.size()<limit){
                                    // Inside these lambdas super refers to the enclosing
                                    // listener's superclass, so these calls reach the
                                    // InteractionListener base methods, not the overrides in this
                                    // class.
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            }else{
                                super.requestFailure();
                                Toast.makeText(getActivity(),mResponse.get("error"),Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not valid JSON only shows the connection-error
                            // message.
                            Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // A network error reports failure to the base listener and shows no
                        // message.
                        super.requestFailure();
                    })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token",usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    return params;
                }
            };
            // Zero retries: the POST is sent once per call.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(postRequest);
        }

        @Override
        public void requestMore() {
            // Same request as requestRefresh, but skip is kept and the page is appended to
            // mItemList.
            RequestQueue queue = NETWORK.requestQueue(getContext());
            String URl=host+"network/puntos/eliminados";
            StringRequest postRequest = new StringRequest(Request.Method.POST, URl,
                    response -> {
                        JSONObject jresponse = null;
                        try {
                            jresponse = new JSONObject(response);
                            Iterator<?> keys = jresponse.keys();
                            Map<String, String> mResponse = new HashMap<>();
                            while( keys.hasNext() ){
                                String key = (String) keys.next();
                                String value = jresponse.getString(key);
                                mResponse.put(key, value);
                            }

                            if(mResponse.get("status").equals("OK")){
                                skip+=limit;
                                JSONArray jsonArray = new JSONArray(mResponse.get("puntos"));
                                List<PuntosEliminados> listData=fillList(jsonArray);
                                mItemList.addAll(listData);
                                getHeaderAdapter().notifyDataSetChanged();
                                if(listData.size()<limit){
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            }else{
                                super.requestFailure();
                                Toast.makeText(getActivity(),mResponse.get("error"),Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        super.requestFailure();
                    })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token",usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(postRequest);
        }

    }

    /**
     * Entry point for outside callers: it resets skip and runs a refresh through a new listener
     * instance, separate from the one createInteraction gave the base fragment, so that refresh's
     * base callbacks go to the new instance.
     */
    public void reload(){
        skip=0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Each entry is flattened into strings, and cierre becomes the name of a new Cierre. A
     * JSONException stops the loop and returns the entries parsed so far: a bad fourth entry
     * yields three, which the caller then treats as a short final page.
     */
    private List<PuntosEliminados> fillList(JSONArray jsonArray){
        List<PuntosEliminados> puntosList=new ArrayList<>();
        try{
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jresponse = jsonArray.getJSONObject(i);
                Iterator<?> keys = jresponse.keys();
                Map<String, String> mResponse = new HashMap<>();
                while( keys.hasNext() ){
                    String key = (String) keys.next();
                    String value = jresponse.getString(key);
                    mResponse.put(key, value);
                }

                PuntosEliminados puntos=new PuntosEliminados();
                puntos.setId(mResponse.get("id"));
                Cierre cierre = new Cierre();
                cierre.setName(mResponse.get("cierre"));
                puntos.setCierre(cierre);
                puntos.setType(mResponse.get("type"));
                puntos.setValue(mResponse.get("value"));
                puntosList.add(puntos);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return puntosList;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<PuntosEliminados> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflating with the parent and false takes layout params from the RecyclerView
            // without attaching the row, which the RecyclerView does itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_puntos_eliminados, parent, false));
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.type = (TextView) itemView.findViewById(R.id.type);
            holder.value = (TextView) itemView.findViewById(R.id.value);
        }

        public void bind(final PuntosEliminados item, final int num) {
            holder.name.setText(item.getCierre().getName());
            holder.type.setText(item.getType());
            holder.value.setText(item.getValue()+" PTS");

            // Exact, case-sensitive match on the accented type strings; any other type, including
            // an unknown one, gets the warning label.
            if(item.getType().equals("ACTIVACIÓN")){
                holder.type.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }else if(item.getType().equals("RENOVACIÓN")){
                holder.type.setBackground(getResources().getDrawable(R.drawable.label_success));
            }else{
                holder.type.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }
        }

        private class ViewHolder {
            RelativeLayout item;
            TextView name,type,value;
        }

    }
}
