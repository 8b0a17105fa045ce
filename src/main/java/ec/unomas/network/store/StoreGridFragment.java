/*
 * Shows the business's products in a two-column paged grid and lets the user put a chosen quantity
 * of a product into the cart kept on the application object. On creation it reads the auth token
 * and country from the session and asks the server for the tax rate. Refresh and load-more POST
 * the token, search text, limit and skip to the items endpoint, parse the reply through fillList
 * into mItemList, and tell the base class whether more pages remain. Each cell prices itself from
 * the item's own IVA and discount, while the add button prices the cart line with the
 * fragment-wide tax and then asks storeFragment to recalculate.
 */
package ec.unomas.network.store;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.SliderActivity;
import ec.unomas.network.adapter.RecyclerGridAdapter;
import ec.unomas.network.models.AssetCategory;
import ec.unomas.network.models.Country;
import ec.unomas.network.models.Image;
import ec.unomas.network.models.Item;
import ec.unomas.network.models.PedidoDetalle;
import ec.unomas.network.models.Unidad;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.DragDistanceConverterEg;
import ec.unomas.network.utils.RecyclerGridFragment;
import ec.unomas.network.utils.SessionManager;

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
 * The base class supplies the adapters, the refresh layout and the InteractionListener hooks; this
 * subclass only provides the layout manager, the view holder and the network loading.
 */
public class StoreGridFragment extends RecyclerGridFragment<Item> {

    /**
     * Application object shared with other screens: it holds the cart, the item opened in the
     * slider and the store fragment that recalculates totals.
     */
    private NETWORK unomas;

    private FragmentManager fm;

    /**
     * Currency label appended to every shown price and passed to calcular; each successful refresh
     * replaces it with the reply's "moneda", and load-more leaves it as it is.
     */
    private String moneda = "USD";
    /**
     * Percentage used only when a line is added to the cart; it stays 12 until loadTax gets an OK
     * reply.
     */
    private double tax = 12.00d;
    /**
     * Business id placed in the items URL; loadTax is passed its own id and does not read this
     * field.
     */
    private String biz_id = "29";

    /**
     * Backing list for the grid: refresh clears and refills it, load-more appends to it.
     */
    private List<Item> mItemList = new ArrayList<>();
    /**
     * Search text sent with every page request; it is read when Volley builds the request body, so
     * a change followed by reload() is picked up.
     */
    public String _search = "";

    private FragmentActivity activity;
    SessionManager session;
    
    /**
     * Page size sent to the server; a page with fewer items than this ends paging.
     */
    private int limit = 20;
    /**
     * Offset of the next page: set to 0 on refresh and raised by limit after each OK page, e.g. 0,
     * then 20, then 40.
     */
    private int skip = 0;

    /**
     * Only the auth token and the country are filled in from the session.
     */
    private User usuario = new User();
    private String host;
    /**
     * Base URL for photos; cells load s3 + "/photos/" + filename.
     */
    private String s3 = "";

    public static StoreGridFragment newInstance() {
        return new StoreGridFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting Application to be NETWORK.
        unomas = ((NETWORK)getActivity().getApplication());
        // Publishes this instance on the application object so other code can reach the grid.
        unomas.storeGridFragment = this;
        activity = getActivity();

        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> authUser = session.getUserDetails();
        // This token is sent as "token" with the tax request and with every page request.
        usuario.setAuthToken(authUser.get("auth_token"));

        Country currentCountry = new Country();
        currentCountry.setCode(authUser.get("country_code"));
        currentCountry.setIso(authUser.get("country_iso"));
        usuario.getProfile().setCountry(currentCountry);

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        // The tax request runs independently of the first item load, so a line added before its
        // reply is priced with the default 12.
        loadTax("network");
    }

    //==============================================================================================
//  SETUP
//==============================================================================================



    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Two columns per row.
        return new GridLayoutManager(getActivity(), 2);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Gives the adapter mItemList; the refresh and load-more callbacks mutate this list and
        // then notify the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    @Override
    public RecyclerGridAdapter createAdapter() {
        // Anonymous subclass whose initializer block registers Item rows with ItemViewHolder, so
        // each Item in the list is drawn by that holder.
        return new RecyclerGridAdapter() {
            {
                addViewType(Item.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        // The base class calls back into this listener for pull-to-refresh and for loading further
        // pages.
        return new ItemInteractionListener();
    }

    public void reload() {
        skip = 0;
        // Uses a new listener instance rather than the one from createInteraction; its
        // requestRefresh resets skip as well and reads the same fragment fields.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Converts the "items" array into Item objects; each element must carry the nested category,
     * product_type and unidad objects plus an images array, and numeric fields as parseable
     * numbers.
     */
    private List<Item> fillList (JSONArray jsonArray) {
        List<Item> items = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Iterator<String> iterator = obj.keys();
                // Every value is read as a string, so nested objects and arrays land here as JSON
                // text and are parsed again below.
                Map<String, String> straightValues = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    straightValues.put(key , obj.getString(key));
                }
                Item item = new Item();
                item.setId (straightValues.get("id"));

                JSONObject category = new JSONObject(straightValues.get("category"));
                Iterator<String> cat_iterator = category.keys();
                Map<String, String> cat_values = new HashMap<>();
                while (cat_iterator.hasNext()) {
                    String key = cat_iterator.next();
                    cat_values.put(key, category.getString(key));
                }
                AssetCategory _category = new AssetCategory();
                _category.setId (cat_values.get("id"));
                _category.setName (cat_values.get("name"));
                item.setCategory (_category);

                JSONObject type = new JSONObject(straightValues.get("product_type"));
                Iterator<String> type_iterator = type.keys();
                Map<String, String> type_values = new HashMap<>();
                while (type_iterator.hasNext()) {
                    String key = type_iterator.next();
                    type_values.put(key, type.getString(key));
                }
                item.setProductType (type_values.get("name"));

                JSONObject unidad = new JSONObject(straightValues.get("unidad"));
                Iterator<String> u_iterator = unidad.keys();
                Map<String, String> u_values = new HashMap<>();
                while (u_iterator.hasNext()) {
                    String key = u_iterator.next();
                    u_values.put(key, unidad.getString(key));
                }
                Unidad _unidad = new Unidad();
                _unidad.setId (u_values.get("id"));
                _unidad.setName (u_values.get("name"));
                item.setUnidad (_unidad);

                item.setCode (straightValues.get("code"));
                item.setName (straightValues.get("name"));
                // Only JSONException is caught below; a missing or non-numeric number field throws
                // from parseDouble and leaves this method.
                item.setPuntos (Double.parseDouble(straightValues.get("puntos")));
                item.setDescription (straightValues.get("description"));

                item.setPdf (straightValues.get("pdf"));

                item.setCosto (Double.parseDouble(straightValues.get("costo")));
                item.setPrecioVenta (Double.parseDouble(straightValues.get("precio_venta")));
                item.setDescuento (Double.parseDouble(straightValues.get("descuento")));
                item.setIva (Double.parseDouble(straightValues.get("iva")));
                item.setTax (straightValues.get("tax"));
                // Boolean.parseBoolean gives true only for "true" in any case; "1", anything else
                // or a missing key gives false.
                item.setFab((Boolean.parseBoolean(straightValues.get("fab"))));

                JSONArray images = new JSONArray(straightValues.get("images"));
                List<Image> pics = new ArrayList<>();
                for (int k = 0; k < images.length(); k++) {
                    // getString on an object element returns its JSON text, which is parsed back
                    // into an object here.
                    JSONObject img = new JSONObject(images.getString(k));
                    Iterator<String> img_iterator = img.keys();
                    Map<String, String> img_values = new HashMap<>();
                    while (img_iterator.hasNext()) {
                        String key = img_iterator.next();
                        img_values.put(key, img.getString(key));
                    }
                    Image _img = new Image();
                    // The image's "id" is stored as its pub_id.
                    _img.setPub_id(img_values.get("id"));
                    _img.setFilename(img_values.get("filename"));
                    pics.add(_img);
                }
                item.setImages (pics);
                items.add(item);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Fetches the tax percentage for the given business id and stores it in the tax field for
     * later cart lines.
     */
    public void loadTax (final String biz_id) {

        RequestQueue requestQueue = NETWORK.requestQueue(activity);
        // The parameter shadows the biz_id field, so this URL uses the caller's value ("network"
        // from onCreate).
        String URL = host+"business/tax/"+biz_id;
        Log.e("URL", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    // The reply can arrive after the fragment is detached; returning here avoids
                    // calling getResources on a fragment without a context, which would throw
                    // IllegalStateException.
                    if (!isAdded()) return;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> iterator = jsonObject.keys();
                        Map<String, String> straightValues = new HashMap<>();
                        String key;
                        while (iterator.hasNext()) {
                            key = iterator.next();
                            straightValues.put(key, jsonObject.getString(key));
                        }
                        String status = straightValues.get("status");
                        if (status.equals("OK")) {
                            // The reply's "tax" is a percentage, e.g. "12" becomes 12.0 and the
                            // cart divides by 1.12.
                            tax = Double.parseDouble(straightValues.get("tax"));
                        }
                        else {
                            Toast.makeText(activity.getApplicationContext(), straightValues.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }


        };

        // Zero retries and zero backoff, so a failed request goes straight to the error callback.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
                requestQueue.add(stringRequest);
    }

    /**
     * Cell for one Item: shows image, name, points and prices, and holds the quantity controls and
     * the add button.
     */
    class ItemViewHolder extends RecyclerGridAdapter.ViewHolder<Item> {

        private final ViewHolder holder;

        ItemViewHolder(ViewGroup group) {
            // attachToRoot is false because RecyclerView attaches the cell itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.grid_module, group, false));
            holder = new ViewHolder();
            holder.image = (ImageView) itemView.findViewById(R.id.image);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.puntos = (TextView) itemView.findViewById(R.id.puntos);
            holder.desc_price = (TextView) itemView.findViewById(R.id.desc_price);
            holder.price = (TextView) itemView.findViewById(R.id.price);

            holder.cantidad = (EditText) itemView.findViewById(R.id.cantidad);
            holder.less_btn = (ImageButton) itemView.findViewById(R.id.less_btn);
            holder.more_btn = (ImageButton) itemView.findViewById(R.id.more_btn);
            holder.add_btn = (Button) itemView.findViewById(R.id.add_btn);
        }

        @Override
        public void bind(Item item, int position) {
            // The holder is reused for different rows, so the current product is stored on each
            // bind and the button listeners read it through the view tag.
            holder.producto = item;
            String image_file = "";
            // Only the first image is shown; with no images the placeholder drawable is loaded
            // directly.
            if (item.getImages().size() > 0)
                image_file = item.getImages().get(0).getFilename();

            // While loading the timelapse drawable is shown, and if the load fails the placeholder
            // drawable replaces it.
            if (!image_file.equals(""))
                Glide.with(getActivity())
                        .load(s3 + "/photos/" + image_file)
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(R.drawable.placeholder)
                        .centerCrop()
                        .into(holder.image);
            else
                Glide.with(getActivity())
                        .load(R.drawable.placeholder)
                        .into(holder.image);
            holder.image.setOnClickListener(view -> {
                // The item reaches the slider through unomas.currentItem; the intent carries only
                // the "type" extra.
                unomas.currentItem = item;
                // Launch into the SliderActivity
                Intent i = new Intent(getActivity().getApplicationContext(), SliderActivity.class);
                i.putExtra("type", "item");
                startActivity(i);
            });

            if (item.getPuntos() > 0) {
                // Grouped with two decimals in the default locale, e.g. 1500 becomes "1,500.00
                // PTS" under an English locale.
                holder.puntos.setText(String.format("%,.2f", item.getPuntos()) + " PTS");
                holder.puntos.setVisibility(View.VISIBLE);
            }
            else {
                holder.puntos.setVisibility(View.GONE);
            }

            holder.name.setText(item.getName());

            // For "GRAVA IVA" items the sale price includes IVA, so the net is recovered first:
            // price 11.20 at IVA 12 gives 10.00; a 10 discount takes 1.00 off to 9.00, IVA adds
            // 1.08, total 10.08.
            double subtotal = item.getPrecioVenta();
            if (item.getTax().equals(("GRAVA IVA"))) {
                subtotal = item.getPrecioVenta() / ((item.getIva() / 100) + 1);
            }
            // The discount applies to the net amount, before IVA is added back.
            double totalDesc = subtotal * item.getDescuento() / 100;
            subtotal = subtotal - totalDesc;
            double impuestos = 0d;

            if (item.getTax().equals(("GRAVA IVA")))
                impuestos = item.getIva() / 100 * subtotal;
            double total = subtotal + impuestos;
            // Rounding to 6 decimals first drops the binary error of the double (1.10 is stored
            // just above 1.1); CEILING then rounds any digits past the second decimal up.
            String info_price = new BigDecimal(total).setScale(6, RoundingMode.HALF_UP).setScale(2, RoundingMode.CEILING) + " " + moneda;
            holder.desc_price.setText(info_price);

            if (item.getDescuento() > 0 ) {
                holder.price.setVisibility(View.VISIBLE);
                // When discounted, the original sale price is shown struck through next to the
                // discounted total.
                holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                info_price = new BigDecimal(item.getPrecioVenta()).setScale(6, RoundingMode.HALF_UP).setScale(2, RoundingMode.CEILING) + " " + moneda;
                holder.price.setText(info_price);
            } else {
                holder.price.setVisibility(View.GONE);
            }

            // The quantity goes back to 1 on every bind, so a value typed into a row is lost when
            // the row is rebound.
            holder.cantidad.setText("1");

            // The listener reads the holder from the tag rather than from the enclosing bind.
            holder.less_btn.setTag(holder);
            holder.less_btn.setOnClickListener(view -> {
                ViewHolder currentView = (ViewHolder) view.getTag();
                String text = currentView.cantidad.getText().toString().trim();
                double c = text.isEmpty() ? 0 : Double.parseDouble(text);
                // The quantity never drops below 1: "1" stays "1", and an empty field becomes "1".
                if (c > 1) {
                    c = c - 1;
                    currentView.cantidad.setText(String.format("%.0f", c));
                } else {
                    currentView.cantidad.setText("1");
                }
            });


            holder.more_btn.setTag(holder);
            holder.more_btn.setOnClickListener(view -> {
                ViewHolder currentView = (ViewHolder) view.getTag();
                String text = currentView.cantidad.getText().toString().trim();
                double c = text.isEmpty() ? 0 : Double.parseDouble(text);
                // An empty field counts as 0, so one press gives "1".
                c = c + 1;
                currentView.cantidad.setText(String.format("%.0f", c));
            });

            holder.add_btn.setTag(holder);
            holder.add_btn.setOnClickListener(view -> {
                ViewHolder currentView = (ViewHolder) view.getTag();
                // Adding requires a quantity; without one only a message is shown and the cart is
                // untouched.
                if (currentView.cantidad.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.ingrese_la_cantidad), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Collect first, then remove, so the cart is not modified while iterating it
                List<PedidoDetalle> toRemove = new ArrayList<>();
                // Any existing line for the same item id is removed first, so the item ends up
                // with one line and the new quantity replaces the old one: adding 2 and then 3
                // leaves 3, not 5.
                for (PedidoDetalle _pedido_detalle : unomas.currentCartUnomas) {
                    if (_pedido_detalle.getItem().getId().equals(currentView.producto.getId()))
                        toRemove.add(_pedido_detalle);
                }
                unomas.currentCartUnomas.removeAll(toRemove);

                // The field text must parse as a number here; only emptiness is checked above.
                Double cantidad = Double.parseDouble(currentView.cantidad.getText().toString().trim());

                PedidoDetalle pd = new PedidoDetalle();

                pd.setItem(currentView.producto);
                pd.setCantidad(cantidad);

                double price_base = 0d;
                double price_iva = 0d;

                // Unlike the cell's displayed price, the cart uses the fragment-wide tax rather
                // than the item's IVA: price 11.20 with tax 12 and no discount gives base 10.00
                // and IVA 1.20, and quantity 3 gives a total of 33.60.
                price_base = item.getPrecioVenta();
                if (item.getTax().equals(("GRAVA IVA")))
                    price_base = currentView.producto.getPrecioVenta() / ((tax / 100) + 1);
                double less_base = (price_base * currentView.producto.getDescuento()) / 100;
                price_base = price_base - less_base;
                if (item.getTax().equals ("GRAVA IVA"))
                    price_iva = price_base * (tax/100);
                double total_iva = cantidad * price_iva;
                double total_base = cantidad * price_base;

                // Unit and total prices are stored without rounding.
                pd.setPrecioUnitario(price_base + price_iva);
                pd.setPrecioTotal(total_base + total_iva);

                unomas.currentCartUnomas.add(pd);

                // Recomputes the cart totals in the store fragment using the currency of the last
                // refresh.
                unomas.storeFragment.calcular(moneda);

                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.added), Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * Plain container for the cell's views and the product currently bound to them.
         */
        class ViewHolder {
            Item producto;
            ImageView image;
            TextView name, puntos, desc_price, price;
            EditText cantidad;
            ImageButton less_btn, more_btn;
            Button add_btn;
        }

    }

    // The class that handles all of our content interactions
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Starts again from the first page.
            skip = 0;
            RequestQueue requestQueue = NETWORK.requestQueue(getContext());
            String URL = host+"business/"+biz_id+"/items/type";
            Log.e("URL", URL);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        if (!isAdded()) return;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<String> iterator = jsonObject.keys();
                            Map<String, String> straightValues = new HashMap<>();
                            String key;
                            while (iterator.hasNext()) {
                                key = iterator.next();
                                straightValues.put(key, jsonObject.getString(key));
                            }
                            String status = straightValues.get("status");
                            // On OK the page is accepted and skip moves past it.
                            if (status.equals("OK")) {
                                skip += limit;
                                // The currency is taken only from refresh replies.
                                moneda = straightValues.get("moneda");
                                JSONArray itemsJSON = new JSONArray(straightValues.get("items"));
                                List<Item> items = fillList(itemsJSON);
                                // A refresh replaces the whole list rather than appending.
                                mItemList.clear();
                                mItemList.addAll(items);
                                getHeaderAdapter().notifyDataSetChanged();
                                // With limit 20, a full page of 20 leaves paging open and a page
                                // of 7 marks it complete.
                                if (items.size() < limit) {
                                    // Inside this lambda super refers to InteractionListener's
                                    // implementation, not the requestMore override below.
                                    super.requestComplete();
                                }
                                else {
                                    super.requestMore();
                                }
                            }
                            else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), straightValues.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // Network errors only report failure to the base class, without a message.
                        super.requestFailure();
                    }){

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", "products");
                    params.put("search", _search);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // Keep the auth token out of the log
                    Map<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS", logged.toString());
                    return params;
                }
            };

            // Zero retries and zero backoff, so a failed page goes straight to requestFailure.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0f));
            requestQueue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue requestQueue = NETWORK.requestQueue(getContext());
            String URL = host+"business/"+biz_id+"/items/type";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        if (!isAdded()) return;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<String> iterator = jsonObject.keys();
                            Map<String, String> straightValues = new HashMap<>();
                            String key;
                            while (iterator.hasNext()) {
                                key = iterator.next();
                                straightValues.put(key, jsonObject.getString(key));
                            }
                            String status = straightValues.get("status");
                            // On OK skip moves past this page; the currency is not updated here.
                            if (status.equals("OK")) {
                                skip += limit;
                                JSONArray itemsJSON = new JSONArray(straightValues.get("items"));
                                List<Item> items = fillList(itemsJSON);
                                // Appends the page to the items already shown.
                                mItemList.addAll(items);
                                getHeaderAdapter().notifyDataSetChanged();
                                if (items.size() < limit) {
                                    super.requestComplete();
                                }
                                else {
                                    super.requestMore();
                                }
                            }
                            else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), straightValues.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        super.requestFailure();
                    }){

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", "products");
                    params.put("search", _search);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0f));
            requestQueue.add(stringRequest);
        }
    }
}
