/*
 * Shows one order and its lines, and offers payment while the order is NUEVO. onCreate reads the
 * token and order_id and wires the card button to WebViewCcActivity and the voucher button to
 * VoucherPicker. It then calls loadOrder, which POSTs to pedidos/{order_id}/show and passes the
 * result to fillOrder. fillOrder fills the header fields, the status badge, the pay buttons'
 * visibility and a DetallesAdapter for the lines. The order is loaded again on every restart and
 * after a voucher upload succeeds, so the screen tracks state changes made elsewhere.
 */
package ec.unomas.network.orders;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.WebViewCcActivity;
import ec.unomas.network.banks.VoucherPicker;
import ec.unomas.network.models.Business;
import ec.unomas.network.models.Image;
import ec.unomas.network.models.Item;
import ec.unomas.network.models.Pedido;
import ec.unomas.network.models.PedidoDetalle;
import ec.unomas.network.models.User;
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
 * One order (extra "order_id") with its lines. A NUEVO order can be paid by card on the web page
 * or with a bank deposit voucher.
 */
public class OrdersActivity extends AppCompatActivity {
    private NETWORK unomas;
    private String host, s3, order_id;
    private User usuario = new User();
    SessionManager session;
    /**
     * Replaced on each showProgress call; the uploadVoucher callbacks dismiss the latest one.
     */
    private ProgressDialog progressDialog;

    private TextView description, business_name, fecha, estado, total;
    private ListView list_detalles;
    private Button pay_cc_btn, voucher_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        unomas = (NETWORK) getApplication();
        // Stores this instance on the application object, replacing any earlier one.
        unomas.ordersActivity = this;
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        order_id = getIntent().getStringExtra("order_id");
        setTitle(getString(R.string.pedido));

        description = findViewById(R.id.description);
        business_name = findViewById(R.id.business_name);
        fecha = findViewById(R.id.fecha);
        estado = findViewById(R.id.estado);
        total = findViewById(R.id.total);
        list_detalles = findViewById(R.id.list_detalles);
        pay_cc_btn = findViewById(R.id.pay_cc_btn);
        voucher_btn = findViewById(R.id.voucher_btn);

        pay_cc_btn.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), WebViewCcActivity.class);
            // For order 42 the page is web_url followed by payment/order/42?token= and the session
            // token.
            intent.putExtra("url", getString(R.string.web_url) + "payment/order/" + order_id + "?token=" + usuario.getAuthToken());
            intent.putExtra("title", getString(R.string.pay_with_card));
            startActivity(intent);
        });
        voucher_btn.setOnClickListener(v -> {
            Bundle args = new Bundle();
            // Tells the voucher flow which screen to hand the result back to.
            args.putString("source", "OrdersActivity");
            VoucherPicker.start(this, usuario.getAuthToken(), args);
        });

        // The payment buttons keep their layout visibility until fillOrder sets them from the
        // order's estado.
        loadOrder();
    }

    /**
     * Back from the card payment page: the order state may have changed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when coming back from a stopped state, such as returning from the
        // card page, so the first load still comes from onCreate.
        loadOrder();
    }

    public void loadOrder() {
        String url = host + "pedidos/" + order_id + "/show";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> result = new HashMap<>();
                // Flattens the top level to strings; pedido and detalles are parsed again from
                // their JSON text.
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, json.getString(key));
                }
                if (result.get("status").equals("OK")) {
                    // fillOrder's JSONException falls into the catch below, so a missing field in
                    // the order or in any line shows the connection toast.
                    fillOrder(new JSONObject(result.get("pedido")), new JSONArray(result.get("detalles")));
                } else {
                    Toast.makeText(getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    private void fillOrder(JSONObject json, JSONArray detalles) throws JSONException {
        Pedido pedido = new Pedido();
        pedido.setId(json.getString("id"));
        pedido.setDescription(json.getString("description"));
        pedido.setEstado(json.getString("estado"));
        pedido.setDeliveryStatus(json.getString("delivery_status"));
        // Amounts arrive as strings and are parsed to double.
        pedido.setImporteTotal(Double.parseDouble(json.getString("importeTotal")));
        pedido.setMoneda(json.getString("moneda"));
        pedido.setFecha(json.getString("fecha"));
        JSONObject jsonBusiness = new JSONObject(json.getString("business"));
        Business business = new Business();
        business.setId(jsonBusiness.getString("id"));
        business.setName(jsonBusiness.getString("name"));
        pedido.setBusiness(business);

        description.setText(pedido.getDescription());
        business_name.setText(pedido.getBusiness().getName());
        fecha.setText(Utils.timeAgo(pedido.getFecha()));
        // BigDecimal rounds half-up to two places and the currency follows: an importeTotal of
        // 10.5 with moneda USD shows "10.50 USD".
        total.setText(new BigDecimal(pedido.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + pedido.getMoneda());
        // A delivery status of ENVIADO or ENTREGADO wins the label text; otherwise estado is
        // shown.
        if (pedido.getDeliveryStatus().equals("ENVIADO") || pedido.getDeliveryStatus().equals("ENTREGADO")) {
            estado.setText(pedido.getDeliveryStatus());
        } else {
            estado.setText(pedido.getEstado());
        }
        // The colour always follows estado, even when the label shows the delivery status: PAGADO
        // delivered as ENTREGADO reads "ENTREGADO" on the success background, and any unlisted
        // estado gets label_info.
        if (pedido.getEstado().equals("NUEVO")) {
            estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
        } else if (pedido.getEstado().equals("ANULADO")) {
            estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
        } else if (pedido.getEstado().equals("ENVIADO")) {
            estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
        } else if (pedido.getEstado().equals("PAGADO")) {
            estado.setBackground(getResources().getDrawable(R.drawable.label_success));
        } else {
            estado.setBackground(getResources().getDrawable(R.drawable.label_info));
        }
        // Only a new order can still be paid.
        int pay = pedido.getEstado().equals("NUEVO") ? View.VISIBLE : View.GONE;
        // Both buttons are set on every load, so they disappear once a reload sees the order is no
        // longer NUEVO.
        pay_cc_btn.setVisibility(pay);
        voucher_btn.setVisibility(pay);

        List<PedidoDetalle> lines = new ArrayList<>();
        for (int i = 0; i < detalles.length(); i++) {
            JSONObject d = detalles.getJSONObject(i);
            Item item = new Item();
            item.setId(d.getString("item_id"));
            item.setName(d.getString("name"));
            item.setDescription(d.getString("description"));
            List<Image> images = new ArrayList<>();
            // An empty image string leaves the image list empty, and the row then shows the
            // placeholder.
            if (!d.getString("image").equals("")) {
                Image image = new Image();
                image.setFilename(d.getString("image"));
                images.add(image);
            }
            item.setImages(images);
            PedidoDetalle detalle = new PedidoDetalle();
            detalle.setItem(item);
            // Quantities are doubles, so the row shows 2 as "2.0".
            detalle.setCantidad(Double.parseDouble(d.getString("cantidad")));
            detalle.setPrecioUnitario(Double.parseDouble(d.getString("precio_unitario")));
            detalle.setPrecioTotal(Double.parseDouble(d.getString("precio_total")));
            lines.add(detalle);
        }
        // A new adapter on each load replaces the previous lines completely.
        list_detalles.setAdapter(new DetallesAdapter(this, lines, pedido.getMoneda()));
    }

    /**
     * Blocks both back and outside touches, so it stays until the upload callbacks dismiss it.
     */
    public void showProgress(String text) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Called by AddVoucherFragment (source "OrdersActivity") with the photo path, the voucher
     * number and the chosen bank account.
     */
    public void uploadVoucher(String path, String nro, String bank_id) {
        showProgress(getResources().getString(R.string.enviando_baucher));
        String url = host + "uploads/voucher/pedido";
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("status").equals("OK")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                    loadOrder();
                } else {
                    Toast.makeText(getApplicationContext(), json.getString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Utils.voucherParams supplies the common voucher fields, and pedido_id links the
                // upload to this order; the put needs that map to be mutable.
                Map<String, String> params = Utils.voucherParams(usuario.getAuthToken(), path, nro, bank_id);
                params.put("pedido_id", order_id);
                return params;
            }
        };
        // Zero retries, so the voucher is never submitted a second time by a retry.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    private class DetallesAdapter extends BaseAdapter {
        private List<PedidoDetalle> listData;
        private String moneda;
        private LayoutInflater layoutInflater;

        private DetallesAdapter(Context context, List<PedidoDetalle> listData, String moneda) {
            this.listData = listData;
            this.moneda = moneda;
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
            // The position doubles as the id, so ids are not stable when the lines change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row, and every field below is set again so no old data shows.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_pedidos, parent, false);
            }
            PedidoDetalle detalle = listData.get(position);
            RoundedImageView image = convertView.findViewById(R.id.image);
            ((TextView) convertView.findViewById(R.id.name)).setText(detalle.getItem().getName());
            ((TextView) convertView.findViewById(R.id.description)).setText(detalle.getItem().getDescription());
            ((TextView) convertView.findViewById(R.id.precio_unitario)).setText(new BigDecimal(detalle.getPrecioUnitario()).setScale(2, RoundingMode.HALF_UP).toString() + " " + moneda);
            ((TextView) convertView.findViewById(R.id.precio_total)).setText(new BigDecimal(detalle.getPrecioTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + moneda);
            ((TextView) convertView.findViewById(R.id.cantidad)).setText(String.valueOf(detalle.getCantidad()));
            // Only the first image is shown; a line without one shows the placeholder.
            if (detalle.getItem().getImages().size() > 0) {
                Picasso.get()
                        .load(s3 + "/photos/" + detalle.getItem().getImages().get(0).getFilename())
                        .placeholder(R.drawable.baseline_timelapse_black_48)
                        .error(R.drawable.placeholder)
                        .into(image);
            } else {
                Picasso.get().load(R.drawable.placeholder).into(image);
            }
            return convertView;
        }
    }
}
