/*
 * Keeps a fresh, empty store cart on the NETWORK application object, shows the cart's total with
 * tax, and hands the cart to the shopping cart screen. onCreateView resets the cart, reads the
 * auth token and country from the session, wires the save button and requests the tax rate for the
 * "network" account. Until that reply arrives, the rate stays at 12. calcular reads the shared
 * cart and the current rate and writes a rounded total into the total view.
 */
package ec.unomas.network.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Country;
import ec.unomas.network.models.PedidoDetalle;
import ec.unomas.network.models.User;
import ec.unomas.network.store.ShoppingCartActivity;
import ec.unomas.network.utils.SessionManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends Fragment {

    private NETWORK unomas;
    private FragmentActivity activity;
    private String host;
    private TextView total_txt;
    SessionManager session;
    /**
     * Tax rate as a percentage; the 12.0 default holds until an "OK" reply from loadTax replaces
     * it, and calcular uses whatever value is current when it is called.
     */
    private double tax = 12.0;
    private User usuario = new User();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unomas_store, container, false);
        setHasOptionsMenu(true);
        unomas = (NETWORK) getActivity().getApplication();
        unomas.storeFragment = this;
        activity = getActivity();
        // A new empty list is made each time the view is created, so items from an earlier view
        // are dropped.
        unomas.currentCartUnomas = new ArrayList<>();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        Country country = new Country();
        country.setCode(user.get("country_code"));
        country.setIso(user.get("country_iso"));
        usuario.getProfile().setCountry(country);
        host = getString(R.string.api_url);
        total_txt = view.findViewById(R.id.total);
        FloatingActionButton save_btn = view.findViewById(R.id.save_btn);
        save_btn.setOnClickListener(v -> {
            // currentCart is set to the same list object, not a copy, and "network" is passed
            // under the "account" extra.
            unomas.currentCart = unomas.currentCartUnomas;
            Intent shopping_cart_activity = new Intent(activity.getApplicationContext(), ShoppingCartActivity.class);
            shopping_cart_activity.putExtra("account", "network");
            startActivity(shopping_cart_activity);
        });
        loadTax("network");
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_add_publication);
        item.setVisible(false);
        item = menu.findItem(R.id.action_notifications);
        item.setVisible(false);
        item = menu.findItem(R.id.action_chat);
        item.setVisible(false);
        item = menu.findItem(R.id.action_edit);
        item.setVisible(false);
        item = menu.findItem(R.id.action_mark_as_read);
        item.setVisible(false);
        item = menu.findItem(R.id.action_send);
        item.setVisible(false);
        item = menu.findItem(R.id.action_ganancias);
        item.setVisible(false);
        item = menu.findItem(R.id.action_conyuge);
        item.setVisible(false);
        item = menu.findItem(R.id.action_reportes);
        item.setVisible(false);
        item = menu.findItem(R.id.action_deleted_points);
        item.setVisible(false);
        item = menu.findItem(R.id.acciones_winner);
        item.setVisible(false);
        item = menu.findItem(R.id.action_scann);
        item.setVisible(false);
        item = menu.findItem(R.id.action_add);
        item.setVisible(false);
        item = menu.findItem(R.id.administration);
        item.setVisible(false);
    }

    /**
     * Sums the cart at the current rate. For example, at 12%, an item with price 11.20 that is
     * taxed, a 10% discount and quantity 2 gives a net of 10.00, a subtotal of 9.00, IVA of 2.16
     * and a line total of 18.00, so the view shows "20.16 " followed by the currency.
     */
    public void calcular(String moneda) {
        double total = 0, iva_total = 0, subtotal, precio;
        for (PedidoDetalle current : unomas.currentCartUnomas) {
            precio = current.getItem().getPrecioVenta();
            // Taxed prices include IVA, so dividing by 1 + tax/100 recovers the net price; untaxed
            // prices are used as they are.
            if (current.getItem().getTax().equals("GRAVA IVA"))
                precio = current.getItem().getPrecioVenta() / ((tax / 100.0f) + 1f);
            // The discount is a percentage taken off the net price.
            subtotal = precio - (precio * current.getItem().getDescuento() / 100);
            // IVA is added back only for taxed items, on the discounted net price times the
            // quantity.
            if (current.getItem().getTax().equals("GRAVA IVA"))
                iva_total += subtotal * current.getCantidad() * (tax / 100f);
            total += subtotal * current.getCantidad();
        }
        // The exact double sum is rounded half-up to two decimals before the currency text is
        // appended.
        total_txt.setText(new BigDecimal(iva_total + total).setScale(2, RoundingMode.HALF_UP).toString() + " " + moneda);
    }

    /**
     * Loads the tax rate of the account, which is sent as the last path segment.
     */
    public void loadTax(final String account) {
        RequestQueue requestQueue = NETWORK.requestQueue(activity);
        String url = host + "business/tax/" + account;
        Log.e("URL", url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            // Replies that arrive after the fragment is detached are ignored, because getResources
            // needs it attached.
            if (!isAdded()) return;
            try {

                JSONObject reply = new JSONObject(response);
                // Flattens every top-level key of the reply into a string map.
                Iterator<String> keys = reply.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = reply.getString(key);
                    map.put(key, value);
                }

                // On "OK" the "tax" value is parsed as a double percentage; any other status shows
                // the server's "error" text.
                if (map.get("status").equals("OK")) {
                    tax = Double.parseDouble(map.get("tax"));
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is not valid JSON is reported as a connection error.
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!isAdded()) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Set retry policy
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));


        // Add the request to the queue
        requestQueue.add(stringRequest);
    }
}
