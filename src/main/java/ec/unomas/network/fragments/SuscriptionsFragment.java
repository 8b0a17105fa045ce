/*
 * Lists the subscription plans returned by a POST to the "network/activaciones/tecnologicos"
 * endpoint as cards, and buys one through a confirmation dialog that POSTs to
 * "network/activaciones/activar". onCreate fills usuario and host from the session and resources,
 * and every request sends the auth token taken from there. ItemInteractionListener's
 * requestRefresh clears and refills mItemList, while requestMore appends to it; both move the skip
 * offset on by limit after each successful page. The refresh also stores currentCombo, which bind
 * reads to decide which buy buttons are enabled. A successful purchase reloads the list and opens
 * OrdersActivity for the returned order.
 */
package ec.unomas.network.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.models.City;
import ec.unomas.network.models.Combo;
import ec.unomas.network.models.User;
import ec.unomas.network.orders.OrdersActivity;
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

public class SuscriptionsFragment extends RecyclerFragment<Combo> {
    private FragmentActivity activity;
    private NETWORK unomas;
    SessionManager session;
    private ProgressDialog progressDialog;
    private FragmentManager fm;
    private MaterialDialog dialog;
    /**
     * Plan value from the "valor" key of the last successful refresh. It stays 0 until then, so
     * before the first response no non-promo plan with a positive value is disabled by the
     * comparison in bind.
     */
    private double currentCombo = 0;

    private List<Combo> mItemList = new ArrayList<>();
    /**
     * Page size sent as "limit"; a page with fewer items than this ends paging.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip". requestRefresh resets it to 0, and each successful page advances it
     * by limit, giving 0, 20, 40 and so on.
     */
    private int skip = 0;
    private String host, s3;
    private User usuario = new User();

    public static SuscriptionsFragment newInstance() {
        return new SuscriptionsFragment();
    }

    /**
     * Builds usuario from the session map's "_id", "auth_token" and "city_id" entries and reads
     * the API base URL and the s3 string. setHasOptionsMenu(true) lets onPrepareOptionsMenu run
     * for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = getActivity();
        unomas = (NETWORK) getActivity().getApplication();

        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        City city = new City();
        city.setId(user.get("city_id"));
        usuario.getProfile().setCity(city);

        // Endpoint paths are appended directly to this value, so it must end with a path
        // separator.
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        setHasOptionsMenu(true);
    }

    /**
     * Hides each listed action from the host's menu while this fragment shows. Every id must be
     * present in the menu, because findItem returns null for a missing one and the setVisible call
     * would then throw.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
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

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Hands mItemList to the origin adapter; the refresh callbacks later change mItemList and call
     * notifyDataSetChanged on the header adapter. The drag converter shapes the pull-to-refresh
     * gesture.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * The anonymous subclass registers ItemViewHolder in its instance initializer as the holder
     * for Combo items, so each Combo is drawn with the card_tecnologicos layout.
     */
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(Combo.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a refresh through a new ItemInteractionListener rather than the one from
     * createInteraction, reusing the same request and list-filling code. activateCombo calls it
     * after a successful purchase.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Card for one plan. The constructor looks the views up once, and bind reuses them each time
     * the holder is recycled.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Combo> {
        private final CardView card_view;

        private final TextView _name;
        private final TextView _valor;
        private final TextView _description_text;

        private final Button _activate_btn;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_tecnologicos, parent, false));

            card_view = itemView.findViewById(R.id.card_view);

            _name = itemView.findViewById(R.id.name);
            _valor = itemView.findViewById(R.id.valor);
            _description_text = itemView.findViewById(R.id.description_text);


            _activate_btn = itemView.findViewById(R.id.activate_btn);
        }

        /**
         * Colors the card and price with the plan's color string, which Color.parseColor must
         * accept (for example "#FF5722") or it throws IllegalArgumentException.
         */
        @Override
        public void bind(Combo model, int position) {
            card_view.setCardBackgroundColor(Color.parseColor(model.getColor()));
            _valor.setTextColor(Color.parseColor(model.getColor()));
            // Displayed price, rounded to no decimals. A promo renewal shows valor times cantidad
            // (100 and 3 give "300"). A promo that is not a renewal shows valor plus 60 (100 gives
            // "160"). Any other plan shows valor (99.6 gives "100").
            if (model.isPromo()) {
                if (model.isRenewal()) {
                    _valor.setText(String.format("%.0f", model.getValor() * model.getCantidad()));
                } else {
                    _valor.setText(String.format("%.0f", model.getValor() + 60));
                }
            } else {
                _valor.setText(String.format("%.0f", model.getValor()));
            }
            _name.setText(model.getName());
            _description_text.setText(model.getDescription().toUpperCase());
            // Active plans and renewals always get a usable black button; only the remaining plans
            // are compared with currentCombo.
            if (model.isActive()) {
                _activate_btn.setEnabled(true);
                _activate_btn.setTextColor(getResources().getColor(R.color.black));
            } else {
                if (model.isRenewal()) {
                    _activate_btn.setEnabled(true);
                    _activate_btn.setTextColor(getResources().getColor(R.color.black));
                } else {
                    // Plans not above the current one cannot be bought, unless they are promotions
                    if (currentCombo >= model.getValor() && !model.isPromo()) {
                        // With currentCombo 100, a non-promo plan valued 100 or 50 lands here and
                        // is greyed out, while one valued 200 takes the else branch and uses its
                        // own color.
                        _activate_btn.setEnabled(false);
                        _activate_btn.setTextColor(getResources().getColor(R.color.aluminum));
                    } else {
                        _activate_btn.setEnabled(true);
                        _activate_btn.setTextColor(Color.parseColor(model.getColor()));
                    }
                }
            }

            // The listener is set on every bind, so a recycled holder opens the confirmation for
            // the plan it currently shows. Disabled buttons do not fire it.
            _activate_btn.setOnClickListener(v -> showConfirmActivation(model));
        }
    }

    /**
     * Supplies the paging callbacks used by the base RecyclerFragment. Inside the response
     * lambdas, super.requestComplete, super.requestMore and super.requestFailure call the
     * InteractionListener base versions rather than the overrides declared here.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is queued so the first page is asked for with skip 0.
            skip = 0;

            String url = host + "network/activaciones/tecnologicos";
            Log.e("URL", url);
            RequestQueue queue = NETWORK.requestQueue(getContext());

            // Each top-level value is copied into a string map with getString, so "combos" arrives
            // as the array's JSON text and is parsed again below. The response must carry a
            // "status" key.
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    Iterator<String> iter = jsonResponse.keys();

                    Map<String, String> reply = new HashMap<>();
                    while(iter.hasNext()) {
                        String key = iter.next();

                        reply.put(key, jsonResponse.getString(key));
                    }

                    // A status other than "OK" counts as a failure, and the server's "error" text
                    // is shown as a toast.
                    if(reply.get("status").equals("OK")) {
                        skip += limit;
                        // currentCombo comes from this first page only; requestMore leaves it
                        // unchanged. "valor" must be numeric text or parseDouble throws.
                        currentCombo = Double.parseDouble(reply.get("valor"));
                        JSONArray combos = new JSONArray(reply.get("combos"));
                        List<Combo> items = fillList(combos);
                        // The list is cleared only after parsing succeeds, so a response whose
                        // "combos" fails to parse leaves the previous list on screen.
                        mItemList.clear();
                        mItemList.addAll(items);
                        getHeaderAdapter().notifyDataSetChanged();

                        // With limit 20, a page of 20 plans reports that more may follow, while a
                        // page of 7 marks the list complete.
                        if (items.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), reply.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                // A Volley error, such as a timeout, no connection or a non-success HTTP status,
                // only flags the failure and shows no toast.
                super.requestFailure();
            }) {
                // Volley reads these form parameters when it builds the request body, so "skip"
                // carries the value the field holds at that moment.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };
            int socketTimeout = 30000;
            // 30-second timeout with zero retries and a zero backoff multiplier, so each refresh
            // is sent once.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
            sr.setRetryPolicy(policy);
            queue.add(sr);
        }

        /**
         * Fetches the next page with the current skip and appends it. Unlike requestRefresh, it
         * neither clears mItemList nor updates currentCombo.
         */
        @Override
        public void requestMore() {
            String url = host + "network/activaciones/tecnologicos";
            Log.e("URL", url);
            RequestQueue queue = NETWORK.requestQueue(getContext());

            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    Iterator<String> iter = jsonResponse.keys();

                    Map<String, String> reply = new HashMap<>();
                    while(iter.hasNext()) {
                        String key = iter.next();

                        reply.put(key, jsonResponse.getString(key));
                    }

                    if(reply.get("status").equals("OK")) {
                        skip += limit;
                        JSONArray combos = new JSONArray(reply.get("combos"));
                        List<Combo> items = fillList(combos);
                        mItemList.addAll(items);
                        getHeaderAdapter().notifyDataSetChanged();

                        if (items.size() < limit) {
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
                    super.requestFailure();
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
            int socketTimeout = 0;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
            sr.setRetryPolicy(policy);
            queue.add(sr);
        }
    }

    /**
     * Creates a new modal, non-cancelable spinner on each call and keeps it in progressDialog, the
     * instance that activateCombo's callbacks dismiss. The transparent window background leaves
     * only the styled content visible.
     */
    public void showProgress(String text) {
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();
    }

    /**
     * Turns each array element into a Combo by flattening its keys to strings with getString and
     * then converting the fields. Numeric fields must hold numeric text, or parseInt and
     * parseDouble throw NumberFormatException.
     */
    private List<Combo> fillList(JSONArray combos) {
        List<Combo> items = new ArrayList<>();
        try {
            for (int i = 0; i < combos.length(); i++) {
                JSONObject jsonObject = combos.getJSONObject(i);
                Iterator<String> iter = jsonObject.keys();

                Map<String, String> row = new HashMap<>();
                while(iter.hasNext()) {
                    String key = iter.next();

                    row.put(key, jsonObject.getString(key));
                }

                Combo combo = new Combo();
                combo.setId(row.get("id"));
                combo.setPlan(row.get("plan"));
                combo.setColor(row.get("color"));
                combo.setName(row.get("name"));
                combo.setValor(Double.parseDouble(row.get("valor")));
                combo.setCantidad(Integer.parseInt(row.get("cantidad")));
                combo.setPrecioVenta(Double.parseDouble(row.get("precio_venta")));
                combo.setPuntos(Integer.parseInt(row.get("puntos")));
                combo.setDescription(row.get("description"));
                combo.setPorcInvitado(Integer.parseInt(row.get("porc_invitado")));
                combo.setPorcDescuento(Integer.parseInt(row.get("porc_descuento")));
                combo.setPorcComision(Integer.parseInt(row.get("porc_comision")));
                combo.setPorcBinario(Integer.parseInt(row.get("porc_binario")));
                // Flags are true only for the exact text "1"; "0", "true" or anything else gives
                // false. All three keys must be present, since equals is called on the looked-up
                // value.
                combo.setRenewal(row.get("is_renewal").equals("1"));
                combo.setIsPromo(row.get("promo").equals("1"));
                combo.setActive(row.get("active").equals("1"));

                items.add(combo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }

    private void showConfirmActivation(Combo item) {
        // The builder is stored in the field so activateCombo can close it on success.
        // autoDismiss(false) keeps it open after the positive button, so it closes only on a
        // successful activation or on cancel. The negative lambda's dialog parameter shadows this
        // field.
        dialog = new MaterialDialog.Builder(activity)
                .title(R.string.activar_suscripcion)
                .customView(R.layout.content_request, true)
                .autoDismiss(false)
                .positiveText(R.string.comprar)
                .onPositive((dialog, which) -> activateCombo(item))
                .negativeText(R.string.cancel)
                .onNegative(((dialog, which) -> dialog.dismiss()))
                .build();

        // Shows getValor alone with two decimals and grouping, e.g. 1234.5 becomes "1,234.50 USD"
        // in an English locale, while the card may show a promo-adjusted figure.
        TextView precio = (TextView) dialog.findViewById(R.id.precio);
        precio.setText(String.format("%,.2f", item.getValor()) + " USD");

        dialog.show();
    }

    /**
     * Shows the progress spinner, then POSTs the token and the plan id. The response listener and
     * the error listener each dismiss the spinner first, so it closes whichever way the request
     * ends.
     */
    private void activateCombo(Combo item) {
        showProgress(getResources().getString(R.string.activating));
        String url = host + "network/activaciones/activar";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(activity);

        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonResponse = new JSONObject(response);
                Iterator<String> iter = jsonResponse.keys();

                Map<String, String> reply = new HashMap<>();
                while(iter.hasNext()) {
                    String key = iter.next();

                    reply.put(key, jsonResponse.getString(key));
                }

                // On success the list is refreshed, the confirmation dialog closes, and
                // OrdersActivity starts with the server's "pedido_id" passed as the "order_id"
                // extra.
                if(reply.get("status").equals("OK")) {
                    reload();

                    dialog.dismiss();

                    Intent intent = new Intent(activity.getApplicationContext(), OrdersActivity.class);
                    intent.putExtra("order_id", reply.get("pedido_id"));
                    startActivity(intent);
                } else {
                    // On a non-OK status the confirmation dialog stays open, so the user can retry
                    // or cancel.
                    Toast.makeText(activity.getApplicationContext(), reply.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("combo_id", item.getId());

                Log.e("PARAMS", "combo_id=" + item.getId());
                return params;
            }
        };
        // 30-second timeout with no retries, so one tap sends the activation once.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
        sr.setRetryPolicy(policy);
        queue.add(sr);
    }
}
