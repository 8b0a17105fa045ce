/*
 * Builds the USDT wallet screen: the wallet address stored in the session under hash, USDT and TRX
 * balances from wallet/usdt/saldo, and the USDT movements list as a child fragment. The fragment
 * registers itself in the application object. Its public loadSaldo fetches both balances again,
 * and only the USDT label reacts to taps. Requests are single-attempt Volley POSTs carrying the
 * auth token and type "user".
 */
package ec.unomas.network.wallets;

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
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * USDT tab of the wallet: balance (USDT and TRX), the wallet address and its movements.
 */
public class WalletUsdtFragment extends Fragment {
    private NETWORK unomas;
    private String host;
    /**
     * Both labels are filled from the same loadSaldo response.
     */
    private TextView usdt, trx;
    private User usuario = new User();
    SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_usdt, container, false);
        unomas = (NETWORK) getActivity().getApplication();
        // Stored in the application so other screens can reach this instance and call loadSaldo.
        unomas.walletUsdtFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        usdt = view.findViewById(R.id.usdt);
        trx = view.findViewById(R.id.trx);
        ((TextView) view.findViewById(R.id.address)).setText(user.get("hash"));
        // Tapping the balance reloads it.
        usdt.setOnClickListener(v -> loadSaldo());

        // The movements list is added only when the container is empty, so a re-created view keeps
        // the restored child.
        if (getChildFragmentManager().findFragmentById(R.id.transactions) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.transactions, new TransactionsUsdtFragment()).commit();
        }
        // Balances are requested every time the view is created.
        loadSaldo();
        return view;
    }

    public void loadSaldo() {
        String url = host + "wallet/usdt/saldo";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> result = new HashMap<>();
                // Top-level values are flattened to strings before status is read.
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, json.getString(key));
                }
                if (result.get("status").equals("OK")) {
                    // Values are shown exactly as the server sends them, without the rounding the
                    // fiat balance gets.
                    usdt.setText(result.get("usdt") + " USDT");
                    trx.setText(result.get("trx") + " TRX");
                } else {
                    // A non-OK status shows the server's error text; both labels keep what they
                    // had.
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
                params.put("type", "user");
                return params;
            }
        };
        // Maximum retries 0, so each balance request is attempted once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}
