/*
 * Lists the logged-in user's newest direct referrals in a paged list and lets the user activate
 * one of them on a chosen plan. Tapping a row stores currentUser and opens the plan picker, and
 * picking a plan stores currentCombo and opens the payment choices. The user can then pay from the
 * fiat balance ("USD"), pay from the USDT wallet ("USDT"), or send a photo of a bank voucher to
 * uploadVoucher. Every server call is a Volley POST that carries the session token and reads a
 * JSON reply whose "status" must be "OK". The selection fields are read again when each request
 * builds its parameters.
 */
package ec.unomas.network.activar;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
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
import ec.unomas.network.dialogs.AddVoucherFragment;
import ec.unomas.network.models.Bank;
import ec.unomas.network.models.BankAccount;
import ec.unomas.network.models.Combo;
import ec.unomas.network.models.Network;
import ec.unomas.network.models.Profile;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.DragDistanceConverterEg;
import ec.unomas.network.utils.PickerBuilder;
import ec.unomas.network.utils.RecyclerFragment;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds User items into the base RecyclerFragment, which provides the refresh layout, the origin
 * and header adapters, and the InteractionListener hooks that this class overrides.
 */
public class SuscribirPatrocinadosFragment extends RecyclerFragment<User> {
    /**
     * Built in onCreate. Only used there, to read the stored user id and auth token into usuario.
     */
    SessionManager session;
    /**
     * Both fields start at 0.0: saldo_trx is declared first, then saldo_usdt's initializer assigns
     * 0.00 to saldo_trx and uses the same value. Both are overwritten by loadSaldoUsdt when the
     * server answers OK.
     */
    private Double saldo_trx, saldo_usdt=saldo_trx=0.00;
    /**
     * Set when a plan row is clicked in CombosListAdapter. payWithSaldo and uploadVoucher read its
     * id when their request parameters are built, so it must be set before either runs.
     */
    private Combo currentCombo;
    /**
     * The referral whose row was tapped last. It is set by ItemViewHolder's click listener and
     * read when the payment or voucher request is built.
     */
    private User currentUser;
    /**
     * Filled once by loadPlanes from onCreate and shown by showPlanesBox. If the plan request has
     * not answered yet, the picker opens with whatever has been added so far.
     */
    private List<Combo> planes;
    /**
     * Starts as an ArrayList and is only replaced by fillBanksList results, which are ArrayLists
     * too, so the raw ArrayList cast in showBankAccount holds.
     */
    private List<BankAccount> bank_accounts = new ArrayList<>();
    private FragmentManager fm;
    private NETWORK unomas;
    private FragmentActivity activity;
    private List<User> mItemList = new ArrayList<>();
    /**
     * Page size sent as "limit". A page shorter than this ends paging in ItemInteractionListener.
     */
    private int limit = 20;
    /**
     * Offset of the next page. It is reset to 0 on refresh and raised by limit after each OK page.
     * Example: after the refresh it is 20, after the next page it is 40.
     */
    private int skip = 0;
    /**
     * Each dialog is kept in a field so that request callbacks and adapters can dismiss it or fill
     * its views after it was built.
     */
    private MaterialDialog planes_dialog, transfer2BankDialog, confirmUsdtTransactionDialog, confirmTransactionDialog ;
    /**
     * API base URL from resources. Endpoint paths are appended directly, as in host +
     * "network/planes", so the value must end with its separator.
     */
    private String host;
    private ProgressDialog progressDialog;
    /**
     * Base URL for images. Bank logos are loaded from s3 + "/photos/" and avatars from s3 +
     * "/avatars/".
     */
    private String s3="";
    private BankAccountsListAdapter adapterBank;
    /**
     * Holds only the session user's id and auth token. Every request's getParams reads the token
     * from it.
     */
    private User usuario = new User();

    public static SuscribirPatrocinadosFragment newInstance() {
        return new SuscribirPatrocinadosFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (NETWORK) getActivity().getApplication();
        // Publishes this instance on the application object, so that code holding the application
        // can reach this fragment.
        unomas.suscribirPatrocinadosFragment = this;
        // session manager
        session = new SessionManager(getActivity().getApplicationContext());
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // A missing key in the session map leaves the value null here, and every request would
        // then send that null token.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        activity = getActivity();
        // getString needs the fragment attached to a context; it is, during onCreate.
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        planes = new ArrayList<>();
        // Starts fetching plans as soon as the fragment is created, so that the list is usually
        // ready before a row is tapped.
        loadPlanes();
        setHasOptionsMenu(true);
    }


    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fragment manager of the host activity, used by addVoucher to show AddVoucherFragment.
        fm = getActivity().getSupportFragmentManager();
        // Gives the adapter mItemList. The refresh, paging and search code change that list and
        // then call notifyDataSetChanged on the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }


    @Override
    public RecyclerListAdapter createAdapter() {
        // Anonymous adapter subclass whose initializer block maps the User item type to
        // ItemViewHolder, which is constructed from the parent ViewGroup.
        return new RecyclerListAdapter() {
            {
                addViewType(User.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        // The base class uses this listener for pull-to-refresh and for loading more pages.
        return new ItemInteractionListener();
    }


    /**
     * Makes a new ItemInteractionListener and calls requestRefresh on it. That call sets skip to 0
     * again and replaces the list with the first page.
     */
    public void reload() {
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * An empty query refetches from the server. Any other query narrows mItemList in place,
     * case-insensitively, by full name.
     */
    public void search(String text) {
        if(text.equals("")){
            reload();
        }else{
            // Walks backwards so that removing index i never shifts an entry still to be checked.
            // Example: for [Ana, Luis, Pedro] and "an", Pedro is dropped at i=2, Luis at i=1, and
            // Ana stays at i=0. Removed users come back only after reload, so a broader second
            // query searches only what is left.
            for(int i = mItemList.size() - 1; i >= 0; i--) {
                if (!mItemList.get(i).getFullname().toLowerCase().contains(text.toLowerCase())) {
                    mItemList.remove(i);
                }
            }
            getHeaderAdapter().notifyDataSetChanged();
        }

    }

    private void loadPlanes(){
        // Fetches the plan catalogue and appends one Combo per entry to planes. It never clears
        // the list first, so each call adds to what is already there.
        String url = host+"network/planes";
        Log.e("URL", url);
        // Every request goes on the application's one shared RequestQueue.
        RequestQueue requestQueue = NETWORK.requestQueue(activity);
        // The response lambda runs on the main thread, which is why it may show Toasts and change
        // fields directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                // Turns every top-level value into its string form with getString. Nested arrays
                // become JSON text, and the code parses that text again below.
                JSONObject jsonRootObject = new JSONObject(response);
                Iterator<String> iterator = jsonRootObject.keys();
                Map<String, String> responseData = new HashMap<>();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jsonRootObject.getString(key);
                    responseData.put(key, value);
                }
                // The reply must contain "status". Any value other than "OK" shows the server's
                // "error" text.
                if(responseData.get("status").equals("OK")){
                    JSONArray jsonArray = new JSONArray(responseData.get("planes"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject planJson = jsonArray.getJSONObject(i);
                        Iterator<String> planKeys = planJson.keys();
                        Map<String, String> dataPlan = new HashMap<>();
                        while(planKeys.hasNext()){
                            String planKey = planKeys.next();
                            String planValue = planJson.getString(planKey);
                            dataPlan.put(planKey, planValue);
                        }
                        Combo combo = new Combo();
                        combo.setId(dataPlan.get("id"));
                        combo.setPlan(dataPlan.get("plan"));
                        combo.setColor(dataPlan.get("color"));
                        combo.setName(dataPlan.get("name"));
                        // valor and precio_venta are parsed as doubles. A value that is not
                        // numeric throws NumberFormatException, and the JSONException catch does
                        // not handle that.
                        combo.setValor(Double.parseDouble(dataPlan.get("valor")));
                        combo.setPrecioVenta(Double.parseDouble(dataPlan.get("precio_venta")));

                        // The points and percentage fields go through Integer.parseInt, so they
                        // must be whole-number text. "10" works and "10.5" throws.
                        combo.setPuntos(Integer.parseInt(dataPlan.get("puntos")));
                        combo.setPorcInvitado(Integer.parseInt(dataPlan.get("porc_invitado")));
                        combo.setPorcDescuento(Integer.parseInt(dataPlan.get("porc_descuento")));
                        combo.setPorcComision(Integer.parseInt(dataPlan.get("porc_comision")));
                        combo.setPorcBinario(Integer.parseInt(dataPlan.get("porc_binario")));
                        // Only the exact text "1" marks a renewal plan. "true" or "0" give false.
                        combo.setRenewal(dataPlan.get("is_renewal").equals("1"));

                        // Plans keep the order in which the server sent them, and the picker shows
                        // them in that order.
                        planes.add(combo);
                    }
                }else{
                    Toast.makeText(activity.getApplicationContext(), responseData.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(activity.getApplicationContext(),
                getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // A zero initial timeout and zero retries: Volley sends the request once and does not
        // resend it if it fails.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        requestQueue.add(stringRequest);
    }




    /**
     * Builds one User per array entry, with a Profile and a Network attached. A JSONException in
     * any entry ends the loop, and the users already built are still returned.
     */
    private List<User> fillList(JSONArray array) {
        List<User> resultList = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonRootObject = array.getJSONObject(i);
                Iterator<String> iterator = jsonRootObject.keys();
                Map<String, String> data = new HashMap<>();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jsonRootObject.getString(key);
                    data.put(key, value);
                }
                User user = new User();
                user.setId(data.get("id"));
                user.setFirstName(data.get("first_name"));
                user.setLastName(data.get("last_name"));
                user.setUsername(data.get("username"));
                user.setEmail(data.get("email"));
                Profile profile = new Profile();
                profile.setAvatar(data.get("avatar"));
                profile.setGender(data.get("gender"));
                profile.setPhone(data.get("phone"));
                // requireNonNull makes a missing "rank" fail at once with NullPointerException,
                // before parsing. That exception is not caught here.
                profile.setRank(Double.parseDouble(Objects.requireNonNull(data.get("rank"))));
                user.setProfile(profile);
                Network red = new Network();
                red.setCode(data.get("code"));
                red.setLado(data.get("lado"));
                // The left and right points are parsed as doubles. ItemViewHolder adds them
                // together for the points label.
                red.setPuntosLeft(Double.parseDouble(Objects.requireNonNull(data.get("puntos_left"))));
                red.setPuntosRight(Double.parseDouble(Objects.requireNonNull(data.get("puntos_right"))));
                // Kept as the raw server text. ItemViewHolder passes it to Utils.timeAgo.
                red.setCreated(data.get("created_at"));
                user.setNetwork(red);
                resultList.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Fetches at most 100 accounts of type "biz" for biz_id, starting at offset 0, and replaces
     * bank_accounts with them when the reply is OK.
     */
    private void loadBanks(String biz_id){
        RequestQueue requestQueue = NETWORK.requestQueue(activity);
        String url = host+"banks/accounts";
        Log.e("URL", url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jsonRootObject = new JSONObject(response);
                Iterator<String> iterator = jsonRootObject.keys();
                Map<String, String> responseData = new HashMap<>();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jsonRootObject.getString(key);
                    responseData.put(key, value);
                }
                if(responseData.get("status").equals("OK")){
                    // Replaces the list instead of adding to it, so an adapter built earlier in
                    // showBankAccount keeps pointing at the old list.
                    bank_accounts = fillBanksList(new JSONArray(responseData.get("bank_accounts")));
                }else{
                    Toast.makeText(activity, responseData.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", biz_id);
                params.put("limit", "100");
                params.put("skip", "0");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Maps each account entry, together with its nested "bank" object, to a BankAccount. Like
     * fillList, a JSONException keeps the accounts built before it.
     */
    private List<BankAccount> fillBanksList(JSONArray array) {
        List<BankAccount> resultList = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonRootObject = array.getJSONObject(i);
                Iterator<String> iterator = jsonRootObject.keys();
                Map<String, String> data = new HashMap<>();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jsonRootObject.getString(key);
                    data.put(key, value);
                }
                BankAccount bank = new BankAccount();
                bank.setId(data.get("id"));
                bank.setAccount(data.get("account"));
                bank.setBeneficiario(data.get("beneficiario"));
                bank.setIdentification(data.get("identification"));
                bank.setType(data.get("type"));
                // "bank" came out of getString as JSON text, so it is parsed again here to read
                // the bank's own fields.
                JSONObject jsonRootBank = new JSONObject(data.get("bank"));
                Iterator<String> iteratorBank = jsonRootBank.keys();
                Map<String, String> dataBank = new HashMap<>();
                while(iteratorBank.hasNext()){
                    String keyBank = iteratorBank.next();
                    String valueBank = jsonRootBank.getString(keyBank);
                    dataBank.put(keyBank, valueBank);
                }
                Bank b =new Bank();
                b.setId(dataBank.get("id"));
                b.setCode(dataBank.get("code"));
                b.setName(dataBank.get("name"));
                b.setImage(dataBank.get("image"));
                bank.setBank(b);
                resultList.add(bank);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultList;
    }


    /**
     * Opens the plan picker for currentUser. Tapping a plan there continues to showPaymentMethods
     * through CombosListAdapter.
     */
    private void showPlanesBox(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.select_plan))
                .customView(R.layout.content_planes, true)
                .negativeText(R.string.close);
        // Built before it is shown so the custom view exists. CombosListAdapter later dismisses
        // this same field.
        planes_dialog = builder.build();
        // The content_planes layout must contain list_planes, otherwise the cast returns null and
        // setAdapter fails.
        ListView lv=(ListView) planes_dialog.findViewById(R.id.list_planes);
        lv.setAdapter(new CombosListAdapter(activity,planes));
        planes_dialog.show();
    }

    /**
     * Offers the fiat balance first and the USDT wallet second. The callback tells them apart by
     * their text, not by their position.
     */
    private void showPaymentMethods(){
        final ArrayList<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.saldo_del_monedero_fiat));
        items.add(getResources().getString(R.string.pay_from_usdt_wallet));

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.pagar_mediante))
                .items(items)
                .itemsCallback((dialog, itemView, which, text) -> {
                    // Compares against the same string resources that filled the list, so the
                    // match still works when the app runs in another language.
                    if (text.equals(getResources().getString(R.string.pay_from_usdt_wallet))) {
                        confirmPayWithUsdt(currentUser);
                    } else if (text.equals(getResources().getString(R.string.saldo_del_monedero_fiat))) {
                        confirmPayWithSaldo(currentUser);
                    }
                })
                .negativeText(R.string.action_close);
        builder.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Shows the USDT payment form for the plan, then asks for the wallet balances to fill the form
     * in. Pay stays active while that request is running.
     */
    private void confirmPayWithUsdt(final User user){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.confirm_transaction))
                .customView(R.layout.content_wallet_payment, true)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.pay)
                .onPositive((dialog, which) -> {
                    // Reads the password from the dialog passed to the callback, which is the same
                    // view as the passwd captured below.
                    final EditText passwd = (EditText)dialog.findViewById(R.id.password);
                    // A password that is blank after trimming keeps the dialog open and shows a
                    // prompt. autoDismiss(false) is what keeps the dialog open.
                    if(!passwd.getText().toString().trim().isEmpty()){
                        // Sends the payment in USDT. payWithSaldo closes this dialog only when the
                        // server answers OK.
                        payWithSaldo(user, passwd.getText().toString().trim(), "USDT");
                    }else{
                        Toast.makeText(activity.getApplicationContext(),
                                getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss());
        // Kept in a field because loadSaldoUsdt writes the balances into this dialog, and
        // payWithSaldo dismisses it.
        confirmUsdtTransactionDialog = builder.build();
        ((TextView)confirmUsdtTransactionDialog.findViewById(R.id.valor)).setText(new BigDecimal(currentCombo.getValor())
                .setScale(2, RoundingMode.HALF_UP)
                .toString()+" USDT");
        // In USDT mode the total line is hidden and the TRX balance line is shown.
        confirmUsdtTransactionDialog.findViewById(R.id.total).setVisibility(View.GONE);
        confirmUsdtTransactionDialog.findViewById(R.id.saldo_trx).setVisibility(View.VISIBLE);
        final EditText passwd = (EditText) confirmUsdtTransactionDialog.findViewById(R.id.password);
        final ImageView showPasswd = (ImageView) confirmUsdtTransactionDialog.findViewById(R.id.show_pass);
        // Switches between a masked and a plain password. The check relies on
        // PasswordTransformationMethod.getInstance returning the same shared object each time.
        showPasswd.setOnClickListener(v -> {
            if(passwd.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                passwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else{
                passwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmUsdtTransactionDialog.show();
        // Called after show, because the response handler writes into views of
        // confirmUsdtTransactionDialog.
        loadSaldoUsdt();
    }

    /**
     * Reads the user's USDT and TRX wallet balances. The network error listener is empty, so when
     * the call fails the balance views stay as the layout defines them.
     */
    private void loadSaldoUsdt(){
        String url = host+"wallet/usdt/saldo";
        RequestQueue requestQueue = NETWORK.requestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jsonRootObject = new JSONObject(response);
                Iterator<String> iterator = jsonRootObject.keys();
                Map<String, String> responseData = new HashMap<>();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jsonRootObject.getString(key);
                    responseData.put(key, value);
                }
                if(responseData.get("status").equals("OK")){
                    // The balances are parsed into the fields, but the labels below show the
                    // server's text unchanged.
                    saldo_usdt = Double.parseDouble(responseData.get("usdt"));
                    saldo_trx = Double.parseDouble(responseData.get("trx"));
                    ((TextView)confirmUsdtTransactionDialog.findViewById(R.id.saldo)).setText(responseData.get("usdt")+" USDT");
                    ((TextView)confirmUsdtTransactionDialog.findViewById(R.id.saldo_trx)).setText(responseData.get("trx")+" TRX");
                }else{
                    Toast.makeText(activity.getApplicationContext(), responseData.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {

        }) {
            // Asks for the balance of wallet type "user", which belongs to the session token's
            // owner.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Asks for the account password in a plain input dialog and pays in "USD". autoDismiss(false)
     * keeps the dialog open until payWithSaldo dismisses it on success.
     */
    private void confirmPayWithSaldo(final User user){
        confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(R.string.pay_with_saldo_del_monedero)
                .content(R.string.input_password)
                .autoDismiss(false)
                .positiveText(R.string.pay)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(R.string.prompt_password, R.string.empty, (dialog, input) -> {
                    // Checks the untrimmed input for emptiness and passes the trimmed text on.
                    if(!input.toString().isEmpty()){
                        payWithSaldo(user, input.toString().trim(), "USD");
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Sends the activation purchase. moneda is "USD" or "USDT". It also decides which confirmation
     * dialog is closed on success, so only those two values close the right one.
     */
    private void payWithSaldo(final User user, final String passwd, final String moneda){
        // The progress dialog cannot be cancelled, and both the success and error listeners
        // dismiss it before anything else.
        showProgress(getResources().getString(R.string.paying));
        String url = host+"buy/activacion";
        Log.e("URL", url);
        RequestQueue requestQueue = NETWORK.requestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonRootObject = new JSONObject(response);
                Iterator<String> iterator = jsonRootObject.keys();
                Map<String, String> responseData = new HashMap<>();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jsonRootObject.getString(key);
                    responseData.put(key, value);
                }
                if(responseData.get("status").equals("OK")){
                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.activated), Toast.LENGTH_SHORT).show();
                    // Any currency other than "USD" is treated as USDT here.
                    if(moneda.equals("USD")){
                        confirmTransactionDialog.dismiss();
                    }else{
                        confirmUsdtTransactionDialog.dismiss();
                    }
                    // After activation the list is fetched again from page one, so its contents
                    // reflect the activation.
                    reload();
                }else{
                    // On a server error the confirmation dialog stays open, so the user can
                    // correct the password and try again.
                    Toast.makeText(activity.getApplicationContext(), responseData.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(),
                    getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // currentCombo and the password are read when Volley builds the request body, not
                // when payWithSaldo was called.
                params.put("plan_id", currentCombo.getId());
                params.put("user_id", user.getId());
                params.put("password", passwd);
                params.put("moneda", moneda);

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        requestQueue.add(stringRequest);
    }

    //SUSCRIBIR EN UNA CUENTA BANCARIA  ***************************************************************************
    private void showBankAccount(){
        // Lists bank_accounts so that the user can pick the account a voucher belongs to. Picking
        // one continues to showAddFotoDialog.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.upload_voucher)
                .customView(R.layout.content_bank_accounts, true)
                .negativeText(R.string.close);
        transfer2BankDialog = builder.build();
        TextView note=(TextView)transfer2BankDialog.findViewById(R.id.note);
        note.setText(getResources().getString(R.string.select_bank2upload_voucher));
        ListView lv=(ListView)transfer2BankDialog.findViewById(R.id.list_bank_accounts);
        // An empty list still opens the dialog, with no rows, after showing the notice.
        if(bank_accounts.size()==0){
            Toast.makeText(activity, getResources().getString(R.string.no_bank_accounts_registered), Toast.LENGTH_SHORT).show();
        }
        // The third argument, true, makes rows clickable, and the adapter's click handler reads
        // transfer2BankDialog.
        adapterBank=new BankAccountsListAdapter(activity.getApplicationContext(), (ArrayList)bank_accounts,true);
        lv.setAdapter(adapterBank);
        transfer2BankDialog.show();
    }

    /**
     * Lets the user choose a camera or gallery picker. Both dismiss this dialog first and hand the
     * received image to addVoucher with the same account.
     */
    public void showAddFotoDialog(final BankAccount bankAccount) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.upload_voucher_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        // getCustomView is used because the dialog_add_foto layout holds both buttons. The final
        // false means the custom view is not wrapped in a ScrollView.
        ImageButton camera = dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(v -> {
            dialog.dismiss();
            PickerBuilder cameraPicker = new PickerBuilder(activity, 1)
                    .setOnImageReceivedListener(imageUri -> addVoucher(imageUri, bankAccount))
                    .setImageName("bank_accounts")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE);
            cameraPicker.start();
        });
        ImageButton gallery= dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(v -> {
            dialog.dismiss();
            PickerBuilder galleryPicker = new PickerBuilder(activity, 0)
                    .setOnImageReceivedListener(imageUri -> addVoucher(imageUri, bankAccount))
                    .setImageName("bank_accounts")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE);
            galleryPicker.start();
        });
        dialog.show();
    }

    /**
     * Opens AddVoucherFragment with the image's file path, the account id and a "source" tag
     * naming the caller.
     */
    private void addVoucher(Uri imageUri, BankAccount bankAccount) {
        AddVoucherFragment fragment = new AddVoucherFragment();
        Bundle args = new Bundle();
        args.putString("source", "PatrocinadosFragment");
        // getPath gives the file path from a file Uri. uploadVoucher later opens that same kind of
        // path with new File.
        args.putString("path", imageUri.getPath());
        args.putString("bank_id", bankAccount.getId());
        fragment.setArguments(args);
        fragment.show(fm, "add_voucher");
    }

    /**
     * ListView adapter for bank accounts. It reuses row views through a tag holder, and it can
     * start the voucher flow when a row is tapped.
     */
    private class BankAccountsListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<BankAccount> listData;
        /**
         * When true, each row's item view gets a click listener that closes the account dialog and
         * asks for a voucher photo.
         */
        private Boolean enable_selection;

        private BankAccountsListAdapter(Context context, ArrayList<BankAccount> listData, Boolean enable_selection) {
            this.listData = listData;
            this.enable_selection=enable_selection;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is given, and keeps its child views in a
            // tag so they are not looked up again.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new ViewHolder();

                holder.item = (RelativeLayout)convertView.findViewById(R.id.item);
                holder.image = (ImageView)convertView.findViewById(R.id.image);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.account = (TextView)convertView.findViewById(R.id.account);
                holder.beneficiario = (TextView)convertView.findViewById(R.id.beneficiario);
                holder.identification = (TextView)convertView.findViewById(R.id.identification);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Updated on every bind, so a recycled row always carries the account it currently
            // shows.
            holder.bank = listData.get(position);
            // An empty image name shows the placeholder directly. Otherwise Picasso loads the logo
            // and shows the placeholder while loading and on error.
            if(listData.get(position).getBank().getImage().equals("")){
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            }else{
                Picasso.get().load(s3+"/photos/"+ listData.get(position).getBank().getImage())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(holder.image);
            }
            holder.name.setText( listData.get(position).getBank().getName());
            // Account types other than CORRIENTE and AHORRO fall back to the correo label.
            // Example: "AHORRO" shows the savings label in upper case, followed by the account
            // number.
            String type=getResources().getString(R.string.correo);
            if(listData.get(position).getType().equals("CORRIENTE")){
                type=getResources().getString(R.string.cuenta_corriente);
            }else if(listData.get(position).getType().equals("AHORRO")){
                type=getResources().getString(R.string.cuenta_ahorros);
            }
            holder.account.setText(type.toUpperCase()+": "+ listData.get(position).getAccount());
            String beneficiario=getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario.toUpperCase()+": "+ listData.get(position).getBeneficiario());
            holder.identification.setText("ID: "+ listData.get(position).getIdentification());
            if(enable_selection) {
                // The click handler reads the holder from the clicked view's tag, not from a
                // captured variable, so it gets whatever account the row shows when it is tapped.
                holder.item.setTag(holder);
                holder.item.setOnClickListener(v -> {
                    ViewHolder clicked = (ViewHolder) v.getTag();
                    transfer2BankDialog.dismiss();
                    showAddFotoDialog(clicked.bank);
                });
            }
            return convertView;
        }
        /**
         * Per-row cache of child views plus the bound account, stored as the row's tag.
         */
        class ViewHolder {
            BankAccount bank;
            RelativeLayout item;
            ImageView image;
            TextView name,account,beneficiario,identification;
        }
    }



    /**
     * Replaces progressDialog on each call. Callers must keep one request in flight at a time, or
     * an earlier dialog would no longer be reachable for dismissal.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
        // A transparent window background, so that only the content styled by
        // R.style.ProgressDialog is drawn.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Uploads a voucher photo for currentUser and currentCombo, along with the deposit number nro
     * and bank_id. It reloads the list when the server answers OK.
     */
    public void uploadVoucher(String sourcePathFile, String nro, String bank_id)
    {
        showProgress(getResources().getString(R.string.enviando_baucher));
        String url = host+"uploads/voucher/patrocinador";
        RequestQueue requestQueue = NETWORK.requestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonRootObject = new JSONObject(response);
                Iterator<String> iterator = jsonRootObject.keys();
                Map<String, String> responseData = new HashMap<>();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = jsonRootObject.getString(key);
                    responseData.put(key, value);
                }
                if(responseData.get("status").equals("OK")){
                    reload();
                    Toast.makeText(activity, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(activity, responseData.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams while building the body on its network thread, so the
                // scaling and encoding below run off the main thread.
                Map<String, String> params = new HashMap<>();
                File file = new File(sourcePathFile);
                try {
                    // An IOException from scaling is only logged, and the upload continues with
                    // the file as it stands.
                    Utils.saveScaledPhotoToFile(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The Uri is built after the scaling call, so the encoding step reads the file
                // after scaling has finished with it.
                Uri uri = Uri.fromFile(file);
                params.put("token", usuario.getAuthToken());
                // currentUser and currentCombo must already be set when Volley builds this body.
                // They come from the row tap and the plan pick.
                params.put("usuario_id", currentUser.getId());
                params.put("plan_id", currentCombo.getId());
                params.put("banco_id", bank_id);
                params.put("nro", nro);

                // The image goes into the form as a string from Utils.getStringImage, next to its
                // file name.
                params.put("image", Utils.getStringImage(uri));
                params.put("filename", file.getName());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        requestQueue.add(stringRequest);
    }



    //-------------------Combos -------------
    private class CombosListAdapter extends BaseAdapter {
        /**
         * Holds the plans passed in by showPlanesBox. A click sets currentCombo and moves on to
         * the payment methods.
         */
        private LayoutInflater layoutInflater;
        private List<Combo> listData;

        private CombosListAdapter(Context context, List<Combo> listData) {
            this.listData = listData;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Uses list_item_black, which must contain a TextView with id name.
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Updated on each bind, so the tag on a recycled view points to the plan it currently
            // shows.
            holder.combo = listData.get(position);
            holder.name.setText( listData.get(position).getName());

            // The listener sits on the whole row, which also carries the holder as its tag.
            // Dismissing planes_dialog before showPaymentMethods means the two dialogs are never
            // open together.
            convertView.setOnClickListener(v -> {
                ViewHolder clicked = (ViewHolder) v.getTag();
                currentCombo = clicked.combo;
                planes_dialog.dismiss();
                showPaymentMethods();
            });
            return convertView;
        }
        class ViewHolder {
            Combo combo;
            TextView name;
        }
    }


    /*VIEW HOLDER*/
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {
        /**
         * One holder per RecyclerView holder, filled once in the constructor and rebound for every
         * user.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflates with attachToRoot false, because RecyclerView attaches the item view
            // itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_frontales, parent, false));
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.rango = (TextView) itemView.findViewById(R.id.rango);
            holder.puntos = (TextView) itemView.findViewById(R.id.puntos);
            holder.side = (TextView) itemView.findViewById(R.id.side);
        }

        @Override
        public void bind(final User user, int position_items) {
            holder.user = user;
            // Upper-cases the name with the default locale of toUpperCase().
            holder.name.setText(user.getFullname().toUpperCase());
            // The rango view shows how long ago the referral joined, based on the network
            // created_at value.
            holder.rango.setText(Utils.timeAgo(user.getNetwork().getCreated()).toUpperCase());
            // Total points are left plus right. Example: 1500.5 and 250 give 1750.5, shown as
            // "1,750.50 PTS" with the default locale's separators.
            double puntos = user.getNetwork().getPuntosLeft() + user.getNetwork().getPuntosRight();
            holder.puntos.setText(String.format("%,.2f", puntos) + " PTS");
            // Side "L" is shown as "A", and every other value, including "R", is shown as "B".
            holder.side.setText(user.getNetwork().getLado().equals("L") ? "A" : "B");
            // An empty avatar name chooses a default image by gender. "m" gives the male avatar
            // and anything else the female one.
            if (!user.getProfile().getAvatar().equals("")) {
                // fit and centerCrop scale to the view's size, and RGB_565 uses half the memory
                // per pixel of ARGB_8888.
                Picasso.get().load(s3+"/avatars/" + user.getProfile().getAvatar())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(R.mipmap.avatar_male)
                        .config(Bitmap.Config.RGB_565).fit().centerCrop()
                        .into(holder.avatar);
            } else {
                if (user.getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }

            // Captures the bound user, so a tap selects that referral and opens the plan picker.
            holder.item.setOnClickListener(v -> {
                currentUser = user;
                showPlanesBox();
            });
        }

        class ViewHolder {
            User user;
            RelativeLayout item;
            RoundedImageView avatar;
            TextView name,rango,puntos, side;
        }
    }

    /**
     * Loads referrals page by page from network/directos/nuevos. The first page replaces the list
     * and later pages are added to it.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Resets the offset before the request is queued, because getParams reads skip only
            // when Volley builds the body.
            skip=0;
            RequestQueue requestQueue = NETWORK.requestQueue(activity);
            final String urlJsonArry = host+"network/directos/nuevos";
            Log.e("URL", urlJsonArry);
            // Inside these lambdas, super refers to the base InteractionListener, so
            // super.requestMore and super.requestComplete run the base class's versions, not the
            // overrides here.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlJsonArry, response -> {
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    Iterator<String> iterator = jsonRootObject.keys();
                    Map<String, String> responseData = new HashMap<>();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        String value = jsonRootObject.getString(key);
                        responseData.put(key, value);
                    }
                    // A failed status calls requestFailure and shows the server error. A
                    // JSONException shows only the connection error.
                    if(responseData.get("status").equals("OK")){
                        // The offset grows by limit, not by the number of rows received.
                        skip+=limit;
                        JSONArray array = new JSONArray(responseData.get("directos"));
                        List<User> resultList = fillList(array);
                        // Cleared only after a good reply, so a failed refresh leaves the current
                        // list on screen.
                        mItemList.clear();
                        mItemList.addAll(resultList);
                        getHeaderAdapter().notifyDataSetChanged();
                        // A short page ends paging. Example: with limit 20, a page of 7 calls
                        // requestComplete, while a full page of 20 tells the base class that more
                        // may follow.
                        if (resultList.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    }else{
                        super.requestFailure();
                        Toast.makeText(getActivity(), responseData.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    // Reads skip when the body is built. After requestRefresh that is 0.
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    0,
                    0f));
            requestQueue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            // Sends the current skip, which the previous OK page raised. Example: after the first
            // page, the second request asks for offset 20.
            RequestQueue requestQueue = NETWORK.requestQueue(activity);
            final String urlJsonArry = host+"network/directos/nuevos";
            StringRequest stringRequest = new  StringRequest(Request.Method.POST, urlJsonArry, response -> {
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    Iterator<String> iterator = jsonRootObject.keys();
                    Map<String, String> responseData = new HashMap<>();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        String value = jsonRootObject.getString(key);
                        responseData.put(key, value);
                    }
                    if(responseData.get("status").equals("OK")){
                        // Raised only on an OK reply, so a failed page is asked for again at the
                        // same offset.
                        skip+=limit;
                        JSONArray array = new JSONArray(responseData.get("directos"));
                        List<User> resultList = fillList(array);
                        // Adds to the list and does not clear it. Rows already shown keep their
                        // positions.
                        mItemList.addAll(resultList);
                        getHeaderAdapter().notifyDataSetChanged();
                        if (resultList.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    }else{
                        super.requestFailure();
                        Toast.makeText(getActivity(), responseData.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // limit stays 20 and skip moves by 20 for each OK page, so the pages follow on
                    // without gaps.
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    0,
                    0f));
            requestQueue.add(stringRequest);
        }
    }
}
