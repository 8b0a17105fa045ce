/*
 * Shows the signed-in user's bank transfers as a paged list and lets the user cancel a transfer
 * that is still new. When the page is refreshed or scrolled, an ItemInteractionListener POSTs the
 * session token, page size and offset to the transfers endpoint. fillList turns the JSON into
 * Transfer objects, which are stored in mItemList, the list the adapter was given in
 * onViewCreated, and each row is then drawn by ItemViewHolder. A long press on a cancellable row
 * opens a confirmation dialog, and confirming it calls cancelWestern, which POSTs the cancel and
 * reloads the list on success. The skip offset is shared state: refresh resets it, and every
 * successful page moves it forward by limit.
 */
package ec.unomas.network.banks;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.models.Bank;
import ec.unomas.network.models.BankAccount;
import ec.unomas.network.models.Transfer;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.DragDistanceConverterEg;
import ec.unomas.network.utils.RecyclerFragment;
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

public class TransferenciasBancariasFragment extends RecyclerFragment<Transfer> {
    /**
     * The list the adapter reads from. Responses change it in place with clear and addAll, and
     * never replace it, so the adapter keeps pointing at the current data.
     */
    private List<Transfer> mItemList = new ArrayList <>();
    /**
     * Page size sent as "limit" and also used to tell when the list is complete: a page with fewer
     * items than this ends the paging.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip". getParams reads it when Volley builds the request body, and the
     * response handlers move it forward only after a page arrives with status OK.
     */
    private int skip = 0;

    private String host;
    private String s3;
    private User usuario = new User();
    SessionManager session;
    private FragmentManager fm;
    private FragmentActivity activity;
    private ProgressDialog progressDialog;
    private String _biz_id;

    /**
     * Read from the launching intent. getParams and cancelWestern call equals on it, so it must
     * not be null by the time any request is built.
     */
    public String _type;

    private NETWORK unomas;

    public static TransferenciasBancariasFragment newInstance() {
        return new TransferenciasBancariasFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Puts this fragment on the application object, where code elsewhere can reach it.
        unomas = (NETWORK) getActivity().getApplication();
        unomas.transferenciasBancariasFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is copied from the stored session, and every request sends it as
        // "token".
        usuario.setAuthToken(user.get("auth_token"));

        activity = getActivity();
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        // biz_id is sent only when the type is "biz", so it can be absent for other types.
        _biz_id = activity.getIntent().getStringExtra("biz_id");
        _type = activity.getIntent().getStringExtra("type");
    }


    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = activity.getSupportFragmentManager();

        // Hands over the same mItemList that the request callbacks later change, which is why
        // those callbacks only need to notify the adapter afterwards.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Transfer in the list is drawn by ItemViewHolder.
                addViewType(Transfer.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload() {
        // Starts a refresh through a new listener instance. Its requestRefresh resets skip to 0
        // and replaces the whole list with the first page.
        new ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Transfer> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup viewGroup) {
            super(LayoutInflater.from(activity).inflate(R.layout.list_bank_transfers, viewGroup, false));

            holder.item = itemView.findViewById(R.id.item);
            holder.image = itemView.findViewById(R.id.image);
            holder.name = itemView.findViewById(R.id.name);
            holder.account = itemView.findViewById(R.id.account);
            holder.beneficiario = itemView.findViewById(R.id.beneficiario);
            holder.tranfered = itemView.findViewById(R.id.tranfered);
            holder.estado = itemView.findViewById(R.id.estado);
            holder.amount = itemView.findViewById(R.id.amount);
        }

        @Override
        public void bind(final Transfer item, int position) {
            // An empty image name falls back to a bundled bank icon. Any other name is loaded from
            // the s3 base plus "/photos/", with the placeholder shown while loading and on error.
            if (item.getBankAccount().getBank().getImage().equals("")) {
                Picasso.get().load(R.drawable.baseline_account_balance_white_48)
                        .into(holder.image);
            } else {
                Picasso.get().load(s3 + "/photos/" + item.getBankAccount().getBank().getImage())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(holder.image);
            }

            // The bank name and image come from the Bank that fillList built from fields of the
            // bank_account object.
            holder.name.setText(item.getBankAccount().getBank().getName());

            String account_type;
            // Only "CORRIENTE" gets the current-account label, and every other type, including
            // unknown ones, is labelled as savings.
            if (item.getBankAccount().getType().equals("CORRIENTE")) {
                account_type = getResources().getString(R.string.cuenta_corriente);
            } else {
                account_type = getResources().getString(R.string.cuenta_ahorros);
            }
            holder.account.setText(account_type.toUpperCase() + ": " + item.getBankAccount().getAccount());

            String beneficiario = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario.toUpperCase() + ": " + item.getBankAccount().getBeneficiario().toUpperCase());

            holder.tranfered.setText(item.getTransfered());

            // Rounds to two decimals half-up for display, so 12.5 is shown as "12.50 USD" and 3.0
            // as "3.00 USD".
            BigDecimal price_usd = new BigDecimal(item.getAmount());
            price_usd = price_usd.setScale(2, RoundingMode.HALF_UP);
            holder.amount.setText(price_usd.toString() + " USD");

            holder.estado.setText(item.getEstado());
            // Picks the badge background from the status: NUEVO, CANCELADO, RECHAZADO and
            // REEMBOLSADO each have a drawable, and any other status gets the success style.
            if (item.getEstado().equals("NUEVO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (item.getEstado().equals("CANCELADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else if (item.getEstado().equals("RECHAZADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (item.getEstado().equals("REEMBOLSADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            }

            // The listener is set again on every bind because holders are recycled. Without the
            // else branch, a row reused for a finished transfer would keep the cancel listener of
            // the earlier NUEVO item.
            if (item.getEstado().equals("NUEVO")) {
                holder.item.setOnLongClickListener(v -> {
                    // A transfer that is already taken cannot be cancelled here. The toast
                    // explains this, and returning false leaves the long press unconsumed.
                    if (item.isTaken()) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.in_transfer_process), Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        showCancelWesternBox(item);
                        return true;
                    }
                });
            } else {
                holder.item.setOnLongClickListener(v -> {
                    return false;
                });
            }
        }

        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView tranfered;
            TextView amount;
            TextView estado;
        }
    }

    /**
     * Implements the base fragment's paging callbacks. Both paths send the same parameters to the
     * same endpoint and differ in whether the list is cleared first and in the timeout they use.
     */
    private class ItemInteractionListener extends RecyclerFragment<Transfer>.InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset before the request is queued so that getParams, which runs when Volley sends
            // the request, asks for the first page.
            skip = 0;

            RequestQueue queue = NETWORK.requestQueue(getContext());
            String URL = host + "banks/transfers";
            Log.e("URL", URL);

            StringRequest postRequest = new StringRequest(Request.Method.POST, URL, response -> {
                // The response can arrive after the fragment is detached. Returning early avoids
                // getResources and adapter calls that need an attached fragment.
                if (!isAdded()) return;

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    Iterator<String> iterator = jsonObj.keys();
                    Map<String, String> repJson = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Each top-level value is read as a string, so the nested "transfers"
                        // array comes back as JSON text and is parsed again below.
                        String val = jsonObj.getString(key);
                        repJson.put(key, val);
                    }

                    String status = repJson.get("status");

                    if (status.equals("OK")) {
                        // Moves the offset ahead for the next requestMore. For example, a refresh
                        // sends skip 0 and on success sets skip to 20, so the next page asks for
                        // items 20 onward.
                        skip = skip + limit;

                        JSONArray responseArray = new JSONArray(repJson.get("transfers"));
                        List<Transfer> transfers = fillList(responseArray);

                        // A refresh replaces the list rather than appending to it, so old rows
                        // disappear even if the new page is shorter.
                        mItemList.clear();
                        mItemList.addAll(transfers);
                        getHeaderAdapter().notifyDataSetChanged();

                        // With limit 20, a page of 7 items marks the list as complete, while a
                        // page of exactly 20 calls requestMore on the base listener because more
                        // items may follow.
                        if (transfers.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        // A status other than OK is reported through the server's "error" text.
                        // The list and skip are left unchanged.
                        super.requestFailure();
                        String error = repJson.get("error");
                        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (!isAdded()) return;
                super.requestFailure();
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // Business listings also send biz_id, and every type sends "type".
                    if (_type.equals("biz")) {
                        params.put("biz_id", _biz_id);
                        params.put("type", _type);
                    } else {
                        params.put("type", _type);
                    }
                    // Logs only the parameter names, so the token value does not appear in the
                    // log.
                    Log.e("PARAMS", params.keySet().toString());
                    return params;
                }
            };

            int socketTimeout = 30000;
            // Timeout 30 seconds and no retries, so Volley never resends this POST on its own.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
            postRequest.setRetryPolicy(policy);
            queue.add(postRequest);
        }

        @Override
        public void requestMore() {

            RequestQueue queue = NETWORK.requestQueue(getContext());
            String URL = host + "banks/transfers";

            // Same response handling as requestRefresh except that new items are appended to
            // mItemList instead of replacing it.
            StringRequest postRequest = new StringRequest(Request.Method.POST, URL, response -> {
                if (!isAdded()) return;

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    Iterator<String> iterator = jsonObj.keys();
                    Map<String, String> repJson = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String val = jsonObj.getString(key);
                        repJson.put(key, val);
                    }

                    String status = repJson.get("status");

                    if (status.equals("OK")) {
                        // Moves the offset ahead again. After pages of 20 and 20, skip is 40 for
                        // the next request.
                        skip = skip + limit;

                        JSONArray responseArray = new JSONArray(repJson.get("transfers"));
                        List<Transfer> transfers = fillList(responseArray);

                        mItemList.addAll(transfers);
                        getHeaderAdapter().notifyDataSetChanged();

                        if (transfers.size() < limit) {
                            super.requestComplete();
                        } else {
                            // A full page asks the base listener for the next page, and a short
                            // page stops paging.
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        String error = repJson.get("error");
                        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (!isAdded()) return;
                super.requestFailure();
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    if (_type.equals("biz")) {
                        params.put("biz_id", _biz_id);
                        params.put("type", _type);
                    } else {
                        params.put("type", _type);
                    }
                    return params;
                }
            };

            // Unlike the 30-second refresh, this page request is given a timeout value of zero,
            // also with no retries.
            int socketTimeout = 0;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
            postRequest.setRetryPolicy(policy);
            queue.add(postRequest);
        }
    }

    /**
     * Builds Transfer objects from the transfers array. Every field is read through getString into
     * a flat map, so the nested bank_account object arrives as text and is parsed a second time.
     */
    private List<Transfer> fillList(JSONArray responseArray) {
        List<Transfer> items = new ArrayList<>();

        // The try wraps the whole loop, so a JSONException on one element stops the parsing and
        // returns only the transfers built before it.
        try {

            // looping through all transfers
            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject transferJson = responseArray.getJSONObject(i);
                Iterator<String> keys = transferJson.keys();
                Map<String, String> values = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = transferJson.getString(key);
                    values.put(key, val);
                }

                Transfer item = new Transfer();
                item.setId(values.get("id"));
                item.setAmount(Double.parseDouble(values.get("amount")));
                item.setEstado(values.get("estado"));
                // Only the exact string "1" counts as taken, and any other value leaves the
                // transfer cancellable from the list.
                item.setTaken(values.get("taken").equals("1"));
                String fecha = values.get("transfered_at");
                // The date string is stored exactly as received and shown in the row without
                // reformatting.
                item.setTransfered(fecha);

                JSONObject bankAccountJson = new JSONObject(values.get("bank_account"));
                Iterator<String> iterator = bankAccountJson.keys();
                Map<String, String> subJson = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String val = bankAccountJson.getString(key);
                    subJson.put(key, val);
                }

                BankAccount bankaccount = new BankAccount();
                bankaccount.setId(subJson.get("id"));
                bankaccount.setAccount(subJson.get("account"));
                bankaccount.setType(subJson.get("type"));
                bankaccount.setBeneficiario(subJson.get("beneficiario"));

                // The bank name and image are read from the bank_account object itself, not from a
                // nested bank object.
                Bank bank = new Bank();
                bank.setName(subJson.get("name"));
                bank.setImage(subJson.get("image"));

                bankaccount.setBank(bank);

                item.setBankAccount(bankaccount);

                items.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Asks for confirmation before cancelling. Only the positive button starts cancelWestern, and
     * the close button just dismisses the dialog.
     */
    private void showCancelWesternBox(final Transfer transfer) {
        new MaterialDialog.Builder(activity)
                .title(R.string.cancel_transfer)
                .content(R.string.confirm_cancel_transfer)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> cancelWestern(transfer))
                .negativeText(R.string.close)
                .show();
    }

    /**
     * Creates a new dialog on every call and keeps it in progressDialog. Because it cannot be
     * cancelled by the user, it stays up until a cancelWestern callback dismisses it.
     */
    public void showProgress(final String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Shows the progress dialog and POSTs to banks/{id}/cancel. On status OK it reloads the list
     * so the row shows its new status, and otherwise it shows the server's error text.
     */
    private void cancelWestern(final Transfer transfer) {
        showProgress(getResources().getString(R.string.canceling));
        String URL = host + "banks/" + transfer.getId() + "/cancel";
        Log.e("URL", URL);

        RequestQueue queue = NETWORK.requestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL, response -> {
            if (!isAdded()) return;
            // The dialog is dismissed before parsing, so it also closes when the body is not valid
            // JSON.
            progressDialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(response);
                Iterator<String> iterator = jsonObj.keys();
                Map<String, String> repJson = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String val = jsonObj.getString(key);
                    repJson.put(key, val);
                }

                String status = repJson.get("status");

                if (status.equals("OK")) {
                    // Reloads from the first page instead of editing the one row, so the list
                    // shows the state the server now reports.
                    reload();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                } else {
                    String error = repJson.get("error");
                    Toast.makeText(activity.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!isAdded()) return;
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Unlike the list requests, the cancel request sends no "type", only the token
                // and, for business listings, biz_id.
                if (_type.equals("biz")) {
                    params.put("biz_id", _biz_id);
                }
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // Timeout of 30 seconds with no retries, so a cancel that times out is not sent a second
        // time by Volley.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }
}
