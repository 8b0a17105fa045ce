/*
 * Shows the cart kept on the application object for one business, totals it, and places it as an
 * order. onCreate reads the session token and country, then sends two independent POSTs with the
 * intent's account extra: one sets tax, the other builds currentBiz and calls fillData, which
 * computes totals and fills the list. Sending goes from showRequestDialog to sendRequest, which
 * stores the order header and gets pedido_id, then to saveDetalle, one request per line in cart
 * order; on success it clears the shared cart and opens OrdersActivity. Long-pressing a line
 * removes it after confirmation and recomputes through fillData.
 */
package ec.unomas.network.store;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.dialogs.ItemPopupFragment;
import ec.unomas.network.models.Business;
import ec.unomas.network.models.Country;
import ec.unomas.network.models.PedidoDetalle;
import ec.unomas.network.models.User;
import ec.unomas.network.orders.OrdersActivity;
import ec.unomas.network.utils.SessionManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartActivity extends AppCompatActivity {
    /**
     * Base API URL from resources; each endpoint path is appended to it with no separator added.
     */
    private String host;
    private FragmentManager fragmentManager;
    private NETWORK unomas;
    /**
     * Only the auth token and country are filled in onCreate; the token is posted with every
     * request.
     */
    private User usuario=new User();
    /**
     * Set by showProgress; the send callbacks dismiss whichever instance it holds at that moment.
     */
    private ProgressDialog progressDialog;

    /**
     * Tax percentage, 12 until a loadTax response with status OK replaces it; fillData uses
     * whatever value is held when the business response arrives.
     */
    private double tax=12;
    @BindView(R.id.puntos)TextView _puntos;
    @BindView(R.id.total_pagar)TextView _total_pagar;
    @BindView(R.id.send_btn)Button _send_btn;

    private ListView list_pedidos;
    /**
     * Null until loadBusiness succeeds; showRequestDialog returns early while it is null, and
     * fillData, the adapter and the send methods read its currency and id.
     */
    private Business currentBiz;
    private double distance;

    /**
     * Base for the item photo URLs built in the adapter.
     */
    private String s3Url;
    SessionManager session;

    /**
     * Publishes this instance on the application object, then rebuilds a minimal user from the
     * session. The same account extra goes to both loaders, and their responses can arrive in
     * either order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);
        ButterKnife.bind(this);
        unomas = (NETWORK) getApplication();
        unomas.shoppingCartActivity=this;
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        Country country=new Country();
        country.setCode(user.get("country_code"));
        usuario.getProfile().setCountry(country);

        s3Url=getString(R.string.s3);
        host=getString(R.string.api_url);

        fragmentManager = getSupportFragmentManager();

        // Found after ButterKnife.bind; its adapter is set only in fillData, so the list stays
        // empty until the business has loaded.
        list_pedidos=findViewById(R.id.list_pedidos);

        _send_btn.setOnClickListener(view -> showRequestDialog());

        loadTax(getIntent().getStringExtra("account"));
        loadBusiness(getIntent().getStringExtra("account"));
    }

    /**
     * The toolbar's home arrow closes the cart; other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts the token to business/tax/{account}. On status OK the tax field is parsed from the
     * response's tax value, otherwise the server's error text is toasted. Nothing is recomputed
     * here, so a new tax shows up only on the next fillData.
     */
    public void loadTax(String biz_account){
        RequestQueue queue  = NETWORK.requestQueue(this);

        StringRequest stringRequest;
        String URL = host+"business/tax/"+biz_account;
        Log.e("URL",URL);

        stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject json  = new JSONObject(response);

                Iterator<String> keys = json.keys();

                // Flattens the top-level JSON into strings, where getString turns nested objects
                // into their JSON text; the response must carry a status key.
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()){
                    String key = keys.next();
                    String value = json.getString(key);
                    map.put(key, value);
                }

                if(map.get("status").equals("OK")){
                    tax = Double.parseDouble(map.get("tax"));
                }else{
                    Toast.makeText(getApplicationContext(),map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

            }

        }, error -> Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());

                return params;
            }
        };

        // No retries: the POST is sent once and any failure goes straight to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(stringRequest);
    }

    /**
     * Posts the token to business/load/{id}, which onCreate calls with the account extra. On OK
     * the biz value, itself JSON text, is parsed again and copied field by field into a new
     * currentBiz, then fillData renders the cart.
     */
    public void loadBusiness(String id){
        RequestQueue queue  = NETWORK.requestQueue(this);

        StringRequest stringRequest;

        String URL = host+"business/load/"+id;
        Log.e("URL",URL);

        stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject json  = new JSONObject(response);

                Iterator<String> keys = json.keys();

                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()){
                    String key = keys.next();
                    String value = json.getString(key);
                    map.put(key, value);
                }

                if(map.get("status").equals("OK")){

                    // biz was stored in map as a string, so it is parsed again to reach its
                    // fields.
                    JSONObject item  = new JSONObject(map.get("biz"));

                    Iterator<String> keyItem = item.keys();

                    Map<String, String> itemValues = new HashMap<>();
                    while (keyItem.hasNext()){
                        String key = keyItem.next();
                        String value = item.getString(key);
                        itemValues.put(key, value);
                    }

                    currentBiz=new Business();

                    currentBiz.setId(itemValues.get("id"));
                    currentBiz.setName(itemValues.get("name"));
                    currentBiz.setLogo(itemValues.get("logo"));
                    currentBiz.setAccount(itemValues.get("account"));
                    currentBiz.setDescription(itemValues.get("description"));
                    currentBiz.setLat(Double.parseDouble(itemValues.get("lat")));
                    currentBiz.setLng(Double.parseDouble(itemValues.get("lng")));
                    currentBiz.setMoneda(itemValues.get("moneda"));
                    currentBiz.setCurrency(itemValues.get("currency"));
                    // These flags are true only when the text is exactly 1; 0 or any other text
                    // gives false.
                    currentBiz.setHomeDelivery(itemValues.get("home_delivery").equals("1"));
                    currentBiz.setTakesCc(itemValues.get("takes_cc").equals("1"));
                    currentBiz.setVerified(itemValues.get("verified").equals("1"));
                    currentBiz.setWh247(itemValues.get("wh247").equals("1"));
                    currentBiz.setEnableChat(itemValues.get("enable_chat").equals("1"));
                    currentBiz.setEnableBuy(itemValues.get("enable_buy").equals("1"));
                    currentBiz.setCostoLocal(Double.parseDouble(itemValues.get("costo_local")));
                    currentBiz.setCostoInterprovincial(Double.parseDouble(itemValues.get("costo_interprovincial")));
                    // parseBoolean is true only for the text true in any letter case, so an
                    // is_winner of 1 gives false, unlike the flags above.
                    currentBiz.setWinner(Boolean.parseBoolean(itemValues.get("is_winner")));

                    fillData();
                }else{
                    Toast.makeText(getApplicationContext(),map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

            }

        }, error -> Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(stringRequest);

    }

    /**
     * Recomputes points and the amount to pay from every cart line, then rebuilds the list
     * adapter. For each line, n is the net unit price, the discount percent comes off n, and tax
     * is added back only on taxed lines. Example with tax 12: price 11.20 taxed, discount 10,
     * quantity 2 gives n 10.00, discount 1.00, unit 9.00, subtotal 18.00, tax 2.16, total 20.16.
     * An empty cart shows 0.00 and an empty list.
     */
    private void fillData() {

        double total = 0, subtotal=0, iva=0, puntos=0;

        for (PedidoDetalle detalle : unomas.currentCart){
            double n = detalle.getItem().getPrecioVenta();
            // Only the exact text GRAVA IVA marks a taxed item; any other value counts as untaxed
            // and its price is used as it is.
            if(detalle.getItem().getTax().equals("GRAVA IVA")){
                // price includes tax: take the net value
                n = detalle.getItem().getPrecioVenta()/((tax/100d)+1);
            }
            // Discount is a percentage of the net price, e.g. 10 on 10.00 gives 1.00.
            double d = detalle.getItem().getDescuento()*n/100d;

            double subTotal = n - d;

            if(detalle.getItem().getTax().equals("GRAVA IVA")) {
                iva+=(subTotal * detalle.getCantidad()) * (tax / 100d);
            }
            subtotal+=subTotal*detalle.getCantidad();

            // Points are per unit times quantity, with no discount applied.
            puntos+=detalle.getItem().getPuntos()*detalle.getCantidad();
        }
        total = subtotal+iva;

        // Formats with grouping separators and two decimals in the default locale, e.g. 1234.5
        // becomes 1,234.50 PTS under an English locale.
        _puntos.setText(String.format("%,.2f",puntos)+" PTS");
        // new BigDecimal(double) keeps the exact binary value, so HALF_UP rounding to two places
        // acts on that value; the business currency follows.
        _total_pagar.setText(new BigDecimal(total).setScale(2, RoundingMode.HALF_UP).toString()+" "+currentBiz.getCurrency());

        // A new adapter is built on each call, wrapping the application's cart list itself rather
        // than a snapshot of it.
        CustomListAdapter customListAdapter = new CustomListAdapter(getApplicationContext(), unomas.currentCart);
        list_pedidos.setAdapter(customListAdapter);
    }

    /**
     * An empty cart shows a toast instead of the dialog. Until currentBiz is loaded the button does
     * nothing.
     */
    public void showRequestDialog(){
        if(currentBiz==null) return;
        if(unomas.currentCart.size()>0) {

            // autoDismiss is off, so each button callback dismisses the dialog itself; cancelable
            // off keeps back presses and outside taps from closing it.
            MaterialDialog requestDialog = new MaterialDialog.Builder(this)
                    .title(R.string.ordenar_pedido)
                    .customView(R.layout.dialog_observation, false)
                    .positiveText(R.string.send)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onPositive((dialog, which) -> {
                        EditText observacion = (EditText) dialog.findViewById(R.id.observation);
                        // The note is trimmed before sending, and an empty note is sent as an
                        // empty string.
                        sendRequest(observacion.getText().toString().trim());
                        dialog.dismiss();
                    })
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .build();

            // For one specific account, the dialog's hidden note view is filled with a fixed
            // message and shown.
            if(currentBiz.getAccount().equals("gameslab")){
                TextView nota = (TextView) requestDialog.findViewById(R.id.nota);
                nota.setText(getResources().getString(R.string.unomas_gameslab_same_email));
                nota.setVisibility(View.VISIBLE);
            }

            requestDialog.show();
        }else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_items), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces progressDialog with a new spinner the user cannot close, so every path that ends a
     * send has to dismiss it.
     */
    public void showProgress(String text){
        progressDialog = new ProgressDialog(this,R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Adapts the cart lines to list_pedidos rows. Each row's holder keeps the line it now shows in
     * detalle, and the handlers read the line through the view's tag, so a recycled row acts on
     * the line it currently displays.
     */
    private class CustomListAdapter extends BaseAdapter {

        private ArrayList<PedidoDetalle> listData;

        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<PedidoDetalle> data) {
            this.listData = data;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift when a line is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Views are looked up only when a row is first inflated, and recycled rows reuse the
            // holder from the tag. Inflating with a null parent ignores the layout root's
            // parameters.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_pedidos, null);
                holder = new ViewHolder();
                holder.image=(RoundedImageView)convertView.findViewById(R.id.image);
                holder.name=(TextView) convertView.findViewById(R.id.name);
                holder.description=(TextView)convertView.findViewById(R.id.description);
                holder.precio_unitario=(TextView)convertView.findViewById(R.id.precio_unitario);
                holder.precio_total=(TextView)convertView.findViewById(R.id.precio_total);
                holder.cantidad=(TextView)convertView.findViewById(R.id.cantidad);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Set again on every bind, because the listeners below read the line from here through
            // the tag.
            holder.detalle = listData.get(position);

            holder.name.setText(listData.get(position).getItem().getName());
            holder.description.setText(listData.get(position).getItem().getDescription());
            // Unit and total prices are shown only when above zero, rounded HALF_UP to two places
            // with the currency; a value of zero or less hides the view.
            if(listData.get(position).getPrecioUnitario()>0) {
                holder.precio_unitario.setText(new BigDecimal(listData.get(position).getPrecioUnitario()).setScale(2, RoundingMode.HALF_UP).toString() +" "+currentBiz.getCurrency());
                holder.precio_unitario.setVisibility(View.VISIBLE);
            }else{
                holder.precio_unitario.setVisibility(View.GONE);
            }
            if(listData.get(position).getPrecioTotal()>0) {
                holder.precio_total.setText(new BigDecimal(listData.get(position).getPrecioTotal()).setScale(2, RoundingMode.HALF_UP).toString() +" "+currentBiz.getCurrency());
                holder.precio_total.setVisibility(View.VISIBLE);
            }else{
                holder.precio_total.setVisibility(View.GONE);
            }

            holder.cantidad.setText(String.valueOf(listData.get(position).getCantidad()));

            // Only the first image is shown; a line with no images gets the local placeholder.
            if(listData.get(position).getItem().getImages().size()>0){
                //Load Image
                String URL = s3Url+"/photos/" + listData.get(position).getItem().getImages().get(0).getFilename();
                Picasso.get()
                        .load(URL)
                        .placeholder(R.drawable.baseline_timelapse_black_48) // optional
                        .error(R.drawable.baseline_account_circle_black_36) // optional
                        .into(holder.image);
            }else{
                Picasso.get()
                        .load(R.drawable.placeholder)
                        .into(holder.image);
            }

            // Listeners are set on each bind, replacing the earlier ones on a recycled view. A tap
            // opens the item popup for this line's item with location shown and its button hidden.
            convertView.setOnClickListener(view -> {
                ViewHolder tag = (ViewHolder) view.getTag();

                ItemPopupFragment itemPopup = new ItemPopupFragment();

                Bundle args = new Bundle();
                args.putString("id", tag.detalle.getItem().getId());
                args.putString("biz_id", currentBiz.getId());
                args.putBoolean("show_loc",true);
                args.putBoolean("show_btn",false);
                itemPopup.setArguments(args);

                itemPopup.show(fragmentManager, "item_popup");

            });

            // Returning true consumes the long press, so the tap handler does not also run.
            convertView.setOnLongClickListener(view -> {
                ViewHolder tag = (ViewHolder) view.getTag();

                confirmRemoveItem(tag.detalle);

                return true;
            });

            return convertView;
        }

        /**
         * Cached row views plus the cart line currently bound to the row.
         */
        class ViewHolder {
            RoundedImageView image;
            TextView name;
            TextView description;
            TextView precio_unitario;
            TextView precio_total;
            TextView cantidad;

            PedidoDetalle detalle;
        }
    }
    /**
     * Asks before removing; only the positive button calls removeItem, and any other close leaves
     * the cart unchanged.
     */
    private void confirmRemoveItem(PedidoDetalle detalle) {
        new MaterialDialog.Builder(this)
                .title(R.string.remove_item)
                .content(R.string.confirm_remove_item)
                .positiveText(R.string.remove)
                .onPositive((dialog, which) -> removeItem(detalle))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Matches by identity rather than equality, so only this exact object is removed, even when
     * another line has equal fields.
     */
    private void removeItem(PedidoDetalle detalle) {
        for (PedidoDetalle current : unomas.currentCart){
            if(current==detalle){
                unomas.currentCart.remove(current);
                // Breaking right after the removal stops the for-each before its iterator sees the
                // changed list, which would otherwise throw ConcurrentModificationException.
                break;
            }
        }

        // The store fragment, when one is registered, gets calcular with the business currency
        // before the totals here are redone.
        if(unomas.storeFragment!=null){
            unomas.storeFragment.calcular(currentBiz.getCurrency());
        }

        fillData();
    }

    /**
     * Creates the order header. Shows the spinner first, posts the business id, the note, delivery
     * fixed to ONLINE and the session location, and on status OK passes the returned pedido_id to
     * saveDetalle starting at index 0. Any error toasts and dismisses the spinner.
     */
    public void sendRequest(String observation) {
        showProgress(getResources().getString(R.string.sending));

        StringRequest stringRequest;
        String URL = host+"pedidos/store";
        Log.e("URL",URL);
        RequestQueue queue  = NETWORK.requestQueue(this) ;

        stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject json  = new JSONObject(response);

                Iterator<String> keys = json.keys();

                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()){
                    String key = keys.next();
                    String value = json.getString(key);
                    map.put(key, value);
                }

                if(map.get("status").equals("OK")){
                    saveDetalle(0, map.get("pedido_id"));
                }else{
                    Toast.makeText(getApplicationContext(),map.get("error"), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();

            }

        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());
                params.put("biz_id",currentBiz.getId());
                params.put("observacion", observation);
                params.put("delivery", "ONLINE");
                params.put("distance", String.valueOf(distance));
                params.put("lat", String.valueOf(session.getLat()));
                params.put("lng", String.valueOf(session.getLng()));

                // The token is removed from a copy before logging; the request itself still
                // carries it.
                Map<String,String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS",logged.toString());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(stringRequest);

    }

    /** Sends the cart lines one after another, then opens the order. */
    public void saveDetalle(final int index, String pedido_id) {

        // Each success calls this method again with index + 1 from the response callback, so lines
        // go strictly in cart order, one request at a time. The first failure toasts, dismisses
        // the spinner and ends the chain, and lines already stored are not undone here. An index
        // equal to the cart size ends the chain.
        if(index<unomas.currentCart.size()) {

            StringRequest stringRequest;
            String URL = host + "pedidos/detalle/store";
            RequestQueue queue = NETWORK.requestQueue(this);

            stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
                try {
                    JSONObject json = new JSONObject(response);

                    Iterator<String> keys = json.keys();

                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = json.getString(key);
                        map.put(key, value);
                    }

                    if (map.get("status").equals("OK")) {
                        saveDetalle(index + 1, pedido_id);
                    } else {
                        Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();

                }

            }, error -> {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());

                    params.put("pedido_id", pedido_id);
                    // The line is read from the cart when Volley builds the request body, using
                    // the index captured for this call.
                    params.put("item_id", unomas.currentCart.get(index).getItem().getId());
                    params.put("cantidad", String.valueOf(unomas.currentCart.get(index).getCantidad()));
                    params.put("precio_unitario", String.valueOf(unomas.currentCart.get(index).getPrecioUnitario()));
                    params.put("descuento", String.valueOf(unomas.currentCart.get(index).getDescuento()));
                    params.put("precio_total", String.valueOf(unomas.currentCart.get(index).getPrecioTotal()));

                    Map<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS", logged.toString());
                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(stringRequest);
        }else{
            // Reached once every line has been stored, or at once if the cart is empty.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();

            // Cleared in place: it is the same list as the store cart (currentCartUnomas), which
            // must be emptied too.
            unomas.currentCart.clear();

            // Same recalculation as after a removal, now on the emptied cart.
            if(unomas.storeFragment!=null){
                unomas.storeFragment.calcular(currentBiz.getCurrency());
            }

            // The new order is opened by its id, and the cart activity is then finished.
            Intent intent = new Intent(getApplicationContext(), OrdersActivity.class);
            intent.putExtra("order_id",pedido_id);

            startActivity(intent);

            finish();
        }
    }
}
