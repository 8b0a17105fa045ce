/*
 * Builds the fiat wallet screen. It shows the balance from wallet/fiat/saldo, embeds the fiat
 * movements list as a child fragment, and has buttons that open the voucher picker and the
 * transfers screen. It stores itself in the application object so that, once a voucher is chosen
 * elsewhere, uploadVoucher can be called on it. A successful upload refreshes both the balance and
 * the registered movements list. Every request is a single-attempt Volley POST carrying the
 * session's auth token.
 */
package ec.unomas.network.wallets;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.banks.TransferenciasActivity;
import ec.unomas.network.banks.VoucherPicker;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FIAT tab of the wallet: balance and movements, top-up with a bank deposit voucher, and the
 * user's bank transfers.
 */
public class WalletMultichainFragment extends Fragment {
    private NETWORK unomas;
    private String host;
    /**
     * Balance label; tapping it fetches the balance again.
     */
    private TextView saldo;
    /**
     * Replaced on each showProgress call; uploadVoucher dismisses the dialog it created in both
     * the success and the error path.
     */
    private ProgressDialog progressDialog;
    private User usuario = new User();
    SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_multichain, container, false);
        unomas = (NETWORK) getActivity().getApplication();
        // Registers before any view work, so callers that reach the fragment through the
        // application get this instance.
        unomas.walletMultichainFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        saldo = view.findViewById(R.id.saldo);
        saldo.setOnClickListener(v -> loadSaldo());
        view.findViewById(R.id.recargar_btn).setOnClickListener(v -> {
            Bundle args = new Bundle();
            // The source argument goes with the voucher flow so it can route the chosen voucher
            // back to this fragment's uploadVoucher.
            args.putString("source", "WalletFragment");
            VoucherPicker.start(getActivity(), usuario.getAuthToken(), args);
        });
        view.findViewById(R.id.transfers_btn).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), TransferenciasActivity.class);
            intent.putExtra("type", "user");
            startActivity(intent);
        });

        // The child is added only when the container is empty, so a re-created view reuses the
        // restored list instead of stacking a second one.
        if (getChildFragmentManager().findFragmentById(R.id.transactions) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.transactions, new TransactionsMultichainFragment()).commit();
        }
        // The balance is requested every time the view is created.
        loadSaldo();
        return view;
    }

    public void loadSaldo() {
        String url = host + "wallet/fiat/saldo";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> result = new HashMap<>();
                // Top-level fields are flattened to strings before status is checked.
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, json.getString(key));
                }
                if (result.get("status").equals("OK")) {
                    // saldo is parsed as a double and rounded half-up to two decimals, then the
                    // currency is appended. Example: "7.5" with moneda "USD" shows "7.50 USD", and
                    // "3.14159" shows "3.14".
                    saldo.setText(new BigDecimal(Double.parseDouble(result.get("saldo"))).setScale(2, RoundingMode.HALF_UP).toString() + " " + result.get("moneda"));
                } else {
                    Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Maximum retries 0: one attempt per call.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    public void showProgress(String text) {
        // Builds a new indeterminate dialog on each call, with a transparent window background,
        // that neither back nor an outside touch can cancel, so the user waits for the reply.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Called by AddVoucherFragment (source "WalletFragment"): tops the fiat wallet up with the
     * deposit voucher.
     */
    public void uploadVoucher(String path, String nro, String bank_id) {
        // Shown before queueing and dismissed in both listeners below.
        showProgress(getResources().getString(R.string.enviando_baucher));
        String url = host + "uploads/voucher/wallet";
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                // status is read straight from the JSON here, without the string map loadSaldo
                // uses.
                if (json.getString("status").equals("OK")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                    // On success the balance refreshes and, if the movements list has registered
                    // itself, its first page reloads.
                    loadSaldo();
                    if (unomas.transactionsMultichainFragment != null) {
                        unomas.transactionsMultichainFragment.reload();
                    }
                } else {
                    Toast.makeText(getActivity(), json.getString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // The dialog is closed on network errors too, so the screen is never left blocked.
            progressDialog.dismiss();
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it sends the request, so the photo rescale and
                // Base64 encoding in voucherParams run then, not when uploadVoucher is called.
                return Utils.voucherParams(usuario.getAuthToken(), path, nro, bank_id);
            }
        };
        // Maximum retries 0, so the voucher POST is attempted once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}
