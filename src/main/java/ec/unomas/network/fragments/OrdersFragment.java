/*
 * Shows the signed-in user's orders as a paged list that can be pulled to refresh. Each page is
 * fetched by POSTing the stored auth token, a limit and a skip offset to the API's "pedidos"
 * endpoint. Every JSON order, with its nested business, is parsed into a Pedido and stored in
 * mItemList, the list the adapter displays. requestRefresh replaces that list starting from offset
 * 0, and requestMore appends the next page. Both move skip forward by limit on success. Tapping a
 * row opens its detail screen, and long-pressing an unpaid row offers deletion, which POSTs to a
 * destroy endpoint and then reloads.
 */
package ec.unomas.network.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.models.Business;
import ec.unomas.network.models.Pedido;
import ec.unomas.network.models.User;
import ec.unomas.network.orders.OrdersActivity;
import ec.unomas.network.utils.DragDistanceConverterEg;
import ec.unomas.network.utils.RecyclerFragment;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list UI, paging and pull-to-refresh come from RecyclerFragment. This class supplies the
 * layout manager, the row adapter and the network-backed interaction listener.
 */
public class OrdersFragment extends RecyclerFragment<Pedido> {
    private FragmentManager fm;
    /**
     * Application object, cast to NETWORK. onCreate stores this fragment on it as ordersFragment.
     */
    private NETWORK unomas;
    /**
     * The one list instance given to the adapter in onViewCreated. Refresh and paging change it in
     * place, so the adapter keeps pointing at the same object.
     */
    private List<Pedido> mItemList;
    /**
     * The dialog built by the latest showProgress call. The delete callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Base URL for order images, read from resources in onCreate. Rows append "/photos/" and the
     * image name to it.
     */
    private String s3 = "";
    /**
     * API base URL. Endpoint paths are appended with no separator added, e.g. host + "pedidos".
     */
    private String host;
    /**
     * Page size. It is sent to the server and also used as the threshold for deciding that no more
     * pages exist.
     */
    private int limit = 20;
    /**
     * Offset of the next page to request. After a refresh that returns 20 orders it is 20, so the
     * next requestMore sends skip=20.
     */
    private int skip = 0;
    /**
     * Holds only the auth token, which is sent as the "token" parameter on every request here.
     */
    private User usuario = new User();

    SessionManager session;

    public OrdersFragment() {
        mItemList = new ArrayList<>();
    }

    public static OrdersFragment newInstance() {
        return new OrdersFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host application class to be NETWORK.
        unomas = ((NETWORK) getActivity().getApplication());
        unomas.ordersFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        // The token is read once, at creation. A later session change is not seen until the
        // fragment is recreated.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        this.s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        // Without this call onPrepareOptionsMenu would not run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides each shared toolbar action while orders are shown. findItem returns null for an id
        // missing from the menu, so every id here must exist in the host's menu.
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

    @NonNull
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Vertical, single-column list of orders.
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // Attaches the shared mItemList before any data arrives, so later in-place changes plus
        // notifyDataSetChanged are enough to redraw.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @NonNull
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Registers ItemViewHolder as the row type for Pedido items.
                addViewType(Pedido.class, group -> new ItemViewHolder(group));
            }
        };
    }

    @NonNull
    @Override
    protected RecyclerFragment<Pedido>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a first-page load through a new listener instance. That instance uses the same
     * fragment fields (skip, mItemList, the adapter) as the one from createInteraction.
     */
    public void reload() {
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Converts the server's order array into Pedido objects. Each order's values are flattened to
     * strings, so nested arrays and objects come back as JSON text and are parsed again below. A
     * JSONException stops the loop, and the orders built before it are still returned.
     */
    private List<Pedido> fillList(JSONArray pedidos) {
        List<Pedido> result = new ArrayList<>();
        try {
            for (int i = 0; i < pedidos.length(); i++) {
                JSONObject jsonObject = pedidos.getJSONObject(i);
                Iterator<String> iter = jsonObject.keys();

                Map<String, String> pedidoMap = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    pedidoMap.put(key, jsonObject.getString(key));
                }

                Pedido item = new Pedido();
                item.setId(pedidoMap.get("id"));
                item.setCode(pedidoMap.get("code"));
                item.setImage(pedidoMap.get("image"));
                item.setDescription(pedidoMap.get("description"));
                item.setObservacion(pedidoMap.get("observacion"));
                item.setFecha(pedidoMap.get("fecha"));
                item.setDelivery(pedidoMap.get("delivery"));
                item.setDeliveryStatus(pedidoMap.get("delivery_status"));
                item.setEstado(pedidoMap.get("estado"));
                item.setCreated(pedidoMap.get("created"));
                // importeTotal must be present and numeric. Errors from parseDouble are not
                // JSONExceptions and are not caught here.
                item.setImporteTotal(Double.parseDouble(pedidoMap.get("importeTotal")));
                item.setMoneda(pedidoMap.get("moneda"));


                // location arrives as JSON text. Index 0 is read as longitude and index 1 as
                // latitude. Both stay 0 when the condition below is false.
                JSONArray location = new JSONArray(pedidoMap.get("location"));
                double lng = 0;
                double lat = 0;
                if ((location.get(1) != location.get(0))) {
                    // The casts require the array elements to be Double values.
                    lat = (double) location.get(1);
                    lng = (double) location.get(0);
                }
                item.setLat(lat);
                item.setLng(lng);

                // The business value is also JSON text and is flattened the same way before its
                // fields are copied.
                JSONObject jsonBusiness = new JSONObject(pedidoMap.get("business"));
                Iterator<String> iterBusiness = jsonBusiness.keys();

                Map<String, String> businessMap = new HashMap<>();
                while (iterBusiness.hasNext()) {
                    String key = iterBusiness.next();
                    businessMap.put(key, jsonBusiness.getString(key));
                }

                Business business = new Business();
                business.setId(businessMap.get("id"));
                business.setName(businessMap.get("name"));
                business.setAccount(businessMap.get("account"));
                business.setLogo(businessMap.get("logo"));
                business.setActivity(businessMap.get("activity"));
                item.setBusiness(business);

                result.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a new modal spinner on every call. It cannot be cancelled by back or an outside
     * touch, so it stays until a request callback dismisses it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        // Transparent window background, so only the styled spinner content is drawn.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();
    }

    /**
     * Asks for confirmation first. Only the positive button leads to the delete request.
     */
    private void showEliminarPedidoDialog(final Pedido pedido) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.eliminar_pedido)
                .content(R.string.confirm_eliminar_pedido)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> eliminarPedido(pedido))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * POSTs to host + "pedidos/<id>/destroy" with the token as a form parameter. The spinner is
     * shown first and dismissed at the start of both callbacks.
     */
    private void eliminarPedido(final Pedido pedido) {
        showProgress(getResources().getString(R.string.deleting));

        String url = host + "pedidos/" + pedido.getId() + "/destroy";
        Log.e("URL" , url);
        RequestQueue requestQueue = NETWORK.requestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url
                , response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> iter = jsonObject.keys();

                Map<String, String> reply = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    reply.put(key, jsonObject.getString(key));
                }

                // "OK" reloads from the first page so the deleted row disappears. Any other status
                // shows the server's "error" text.
                if (reply.get("status").equals("OK")) {
                    reload();
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), reply.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };
        // Zero retries with no backoff multiplier, so a failed POST is not sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Row view for one order. Inflates list_orders and keeps its views in the inner holder so bind
     * does not look them up again.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Pedido> {
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_orders, parent, false));

            // holder is already non-null here, because field initializers run before the rest of
            // the constructor body.
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.image = (RoundedImageView) itemView.findViewById(R.id.image);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.business_name = (TextView) itemView.findViewById(R.id.business_name);
            holder.price = (TextView) itemView.findViewById(R.id.price);
            holder.created = (TextView) itemView.findViewById(R.id.created);
            holder.estado = (TextView) itemView.findViewById(R.id.estado);
        }

        private final ViewHolder holder = new ViewHolder();
        @Override
        public void bind(@NonNull Pedido item, int position) {
            // Fills every view and resets both click listeners on each bind, since rows are
            // recycled across different orders.
            holder.pedido = item;
            holder.name.setText(item.getDescription());
            holder.business_name.setText(item.getBusiness().getName());
            // Zero or negative totals hide the price. Positive totals are rounded half-up to two
            // decimals, so 5.5 with moneda X shows as "5.50 X".
            if (item.getImporteTotal() > 0) {
                holder.price.setVisibility(View.VISIBLE);
                holder.price.setText(new BigDecimal(item.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + item.getMoneda());
            } else {
                holder.price.setVisibility(View.GONE);
            }
            holder.created.setText(Utils.timeAgo(item.getFecha()));
            // A delivery status of ENVIADO or ENTREGADO replaces estado as the label text. The
            // label colour below still follows estado, so estado PAGADO with delivery ENVIADO
            // shows "ENVIADO" on the success background.
            if (item.getDeliveryStatus().equals("ENVIADO") || item.getDeliveryStatus().equals("ENTREGADO")) {
                holder.estado.setText(item.getDeliveryStatus());
            } else {
                holder.estado.setText(item.getEstado());
            }
            // NUEVO, ANULADO, ENVIADO and PAGADO each get their own label style. Any other estado
            // falls back to the info style.
            if (item.getEstado().equals("NUEVO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (item.getEstado().equals("ANULADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (item.getEstado().equals("ENVIADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (item.getEstado().equals("PAGADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
            }

            String image;
            // An empty image name leaves image empty, so the placeholder branch below is taken.
            if (!item.getImage().equals("")) {
                image = s3 + "/photos/" + item.getImage();
            } else {
                image = "";
            }

            if (!image.equals("")) {
                Picasso.get()
                        .load(image)
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(R.drawable.placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);
            } else {
                // Loading the placeholder through Picasso replaces any image left in the recycled
                // view.
                Picasso.get()
                        .load(R.drawable.placeholder)
                        .into(holder.image);
            }

            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen, passing the order id as the "order_id" extra.
                    Intent intent = new Intent(getActivity().getApplicationContext(), OrdersActivity.class);
                    intent.putExtra("order_id", item.getId());
                    startActivity(intent);
                }
            });
            // Both branches set a long-click listener, so a recycled row never keeps the delete
            // action of a previous, unpaid order.
            if (!item.getEstado().equals("PAGADO")) {
                holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showEliminarPedidoDialog(item);

                        return true;
                    }
                });
            } else {
                holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Paid orders consume the long press without doing anything, so they
                        // cannot be deleted from the list.
                        return true;
                    }
                });
            }
        }

        /**
         * Plain container for the row's views and the bound order.
         */
        class ViewHolder {
            RoundedImageView image;
            TextView created;
            TextView estado;
            TextView name;
            TextView price;
            TextView business_name;
            RelativeLayout item;
            Pedido pedido;
        }
    }

    /**
     * Loads pages from the server for the base class's refresh and load-more events. Each callback
     * reports its outcome back through the base class's request methods.
     */
    private class ItemInteractionListener extends RecyclerFragment<Pedido>.InteractionListener {
        @Override
        public void requestRefresh() {
            // Every refresh restarts from the first page.
            skip = 0;

            RequestQueue requestQueue = NETWORK.requestQueue(getContext());
            String url = host + "pedidos";
            Log.e("URL" , url);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url
                    , response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> iter = jsonObject.keys();

                    Map<String, String> reply = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        reply.put(key, jsonObject.getString(key));
                    }

                    // skip advances by limit, not by the number of orders received. A short page
                    // ends paging anyway.
                    if (reply.get("status").equals("OK")) {
                        skip += limit;

                        JSONArray pedidos = new JSONArray(reply.get("pedidos"));
                        List<Pedido> itemList = fillList(pedidos);
                        // Clears and refills in place so the adapter's list reference stays valid.
                        mItemList.clear();
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();

                        // A page shorter than limit means the end has been reached. A full page
                        // calls the base class's requestMore, not this class's override, so no
                        // request is sent from this line.
                        if (itemList.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();

                        // Shows the server's error text after the base class is told the request
                        // failed.
                        Toast.makeText(getActivity(), reply.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A parse failure only shows a toast; none of the base class's request methods
                    // is called.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                // A network failure is reported to the base class without a message to the user.
                super.requestFailure();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls getParams when it builds the request body, so the current value
                    // of skip is read then. That is still before this request's success handler
                    // moves it forward.
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    Log.e("PARAMS", "limit=" + limit + ", skip=" + skip);
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            requestQueue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue requestQueue = NETWORK.requestQueue(getContext());
            String url = host + "pedidos";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url
                    , response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> iter = jsonObject.keys();
                    Map<String, String> reply = new HashMap<>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        reply.put(key, jsonObject.getString(key));
                    }
                    if (reply.get("status").equals("OK")) {
                        skip += limit;
                        JSONArray pedidos = new JSONArray(reply.get("pedidos"));
                        List<Pedido> itemList = fillList(pedidos);
                        // Appends in place, keeping the rows already loaded.
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();

                        if (itemList.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();

                        Toast.makeText(getActivity(), reply.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            requestQueue.add(stringRequest);
        }
    }
}
