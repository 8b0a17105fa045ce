/*
 * Shows the signed-in user's acciones balance in WNR and lets the user move it in four ways: send
 * it to another user found by phone or username, convert it to codes, convert it to tokens of an
 * active investment, or post an amount with no recipient field. onCreate reads the session token,
 * schedules the balance request and loads the investment list. Each action then runs through a
 * chain of MaterialDialogs that check the typed amount against the cached saldo before posting a
 * form request to the API host. Every response is a JSON object whose top-level values are
 * flattened into a string map and branched on its "status" value. On "OK" the balance is reloaded
 * two seconds later and the shared transactions fragment, if set, is reloaded; the confirming
 * dialog is closed from that response handler, so it stays open after a rejected request.
 */
package ec.unomas.network.backoffice;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.models.Investment;
import ec.unomas.network.models.Profile;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps in fields each dialog that a network callback or the list adapter must close; dialogs
 * closed from their own buttons are used only through the lambda parameter.
 */
public class AccionesActivity extends AppCompatActivity {
    /**
     * Application object cast from getApplication(). Here it is used only to reach
     * accionesTransactionsFragment after a successful send or conversion.
     */
    private NETWORK unomas;
    /**
     * Project picker for token conversion. ProjectsListAdapter dismisses it when an active
     * investment is tapped.
     */
    private MaterialDialog convert_dialog;
    /**
     * Dismissed by convertToCodes when the server answers "OK", so a rejected conversion leaves
     * the amount field open for another try.
     */
    private MaterialDialog codes_convert_dialog;
    /**
     * Replaced on every showProgress call. Each response and error handler dismisses whichever
     * dialog was created last.
     */
    private ProgressDialog progressDialog;
    private ProjectsListAdapter adapterProjects;
    /**
     * Step one of the user transfer. searchPhoneNumber dismisses it only after a match, so a
     * failed search keeps the typed text.
     */
    private MaterialDialog phoneSearchDialog;
    /**
     * Password confirmation for a user transfer. sendMoney2User closes it only on "OK", so a wrong
     * password can be retyped.
     */
    private MaterialDialog confirmTransactionDialog;
    /**
     * Amount dialog for token conversion. convertToTokens closes it on "OK".
     */
    private MaterialDialog confirmWnrTransactionDialog;
    /**
     * Base for avatar URLs; "/avatars/" plus the avatar name is appended to it.
     */
    private String s3;
    /**
     * Every endpoint is appended directly, as in host + "acciones/send", so any separator has to
     * be part of this string.
     */
    private String host;

    /**
     * Filled once by loadInvestments and handed by reference to each new ProjectsListAdapter. If
     * the picker opens before that response arrives, the list is empty.
     */
    private List<Investment> investments = new ArrayList<>();

    /**
     * Balance label. It also acts as a refresh button (see onCreate).
     */
    private TextView amount_wnr;
    /**
     * Cached balance, set only when the amount request returns "OK". It starts at 0, so until then
     * every amount check fails, because an amount must be above 0 and no larger than saldo.
     */
    private Integer saldo = 0;

    /**
     * Created during construction on the main thread, so the runnables posted to it run on the UI
     * thread and can touch views.
     */
    private Handler handler = new Handler();
    /**
     * Only the id and auth token are filled; the token goes into every request body.
     */
    private User usuario = new User();
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acciones);
        unomas = (NETWORK) getApplication();

        // session manager
        session = new SessionManager(getApplicationContext());

        // The session map supplies the keys "_id" and "auth_token" read below.
        HashMap<String, String> userData = session.getUserDetails();

        usuario.setId(userData.get("_id"));
        usuario.setAuthToken(userData.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        amount_wnr = (TextView) findViewById(R.id.wnr);
        // Tapping the balance posts loadAmount again, which re-requests the amount.
        amount_wnr.setOnClickListener(view -> handler.post(loadAmount));

        // The first balance load runs 100 ms after creation, on the same runnable reused by the
        // click and by the post-success reloads.
        handler.postDelayed(loadAmount, 100);

        // Starts at once, in parallel with the balance request; nothing orders the two responses.
        loadInvestments();
    }

    /**
     * A Runnable rather than a method so it can be posted to the handler at start, on click, and
     * 2000 ms after each successful operation.
     */
    private Runnable loadAmount = new Runnable() {
        @Override
        public void run() {
            // The label is reset before the request but saldo is not. While the request runs, or
            // after it fails, the label shows 0 while the checks still use the previous cached
            // value.
            amount_wnr.setText("0 WNR");
            String url = host + "acciones/amount";
            Log.e("URL", url);

            RequestQueue queue = NETWORK.requestQueue(AccionesActivity.this);
            // Should make a POST Request
            int method = Request.Method.POST;
            StringRequest postRequest = new StringRequest(method, url, response -> {
                try {
                    JSONObject jObject = new JSONObject(response);
                    Iterator<String> keys = jObject.keys();
                    Map<String, String> result = new HashMap<>();

                    // getString turns every value into text. For example {"status":"OK","wnr":25}
                    // gives "25", which is then parsed into saldo 25 and shown as "25 WNR".
                    while (keys.hasNext()) {
                        String key = keys.next();
                        result.put(key, jObject.getString(key));
                    }

                    if (result.get("status").equals("OK")) {
                        saldo = Integer.parseInt(result.get("wnr"));
                        amount_wnr.setText(result.get("wnr") +" WNR");
                    } else {
                        String error = result.get("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {

            }) {
                // Volley calls getParams to build the form-encoded body of this POST; the token
                // and the literal type "user" go with it.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", "user");

                    return params;
                }
            };
            // Zero retries and zero backoff: Volley sends the request once; the timeout argument
            // is 0.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0f));
            queue.add(postRequest);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds action_convert, which opens the acciones options list.
        getMenuInflater().inflate(R.menu.menu_convert, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Opens the options box and then still falls through to the superclass call, so the item
        // is not reported as consumed here.
        if (id == R.id.action_convert) {
            showAccionesOptionsBox();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Step one of a user transfer: autoDismiss(false) keeps the dialog open after Search, because
     * only a successful searchPhoneNumber closes it through phoneSearchDialog.
     */
    private void showEnviarAcciones(){
        phoneSearchDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.transfer_acciones))
                .content(R.string.input_phone_or_username)
                .autoDismiss(false)
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.mobile_or_username, R.string.empty, (dialog, input) -> {
                    // The trimmed input is searched for either a phone number or a username, as
                    // the prompt asks.
                    if (!input.toString().isEmpty()) {
                        searchPhoneNumber(input.toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_phone_or_username), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Shows a modal, non-cancelable spinner; every network call below opens one and dismisses it
     * as its first step in both the success and error handlers.
     */
    public void showProgress(String msg) {
        try {
            // A new dialog is stored before its window is touched, so the field never points at a
            // dialog from an earlier request.
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException ignored){

        }
    }

    /**
     * Looks up the recipient, builds a User from the reply and moves on to the amount step; the
     * search text itself is stored as the profile phone.
     */
    private void searchPhoneNumber(String phone) {
        showProgress(getResources().getString(R.string.searching));
        String url = host + "wallet/phone/search";
        Log.e("URL", url);

        RequestQueue queue = NETWORK.requestQueue(AccionesActivity.this);
        // Should make a POST Request
        int method = Request.Method.POST;
        StringRequest postRequest = new StringRequest(method, url, response -> {
            // Dismissed first so that the progress spinner is cleared whether the reply parses or
            // not.
            progressDialog.dismiss();
            try {
                JSONObject jObject = new JSONObject(response);
                Iterator<String> keys = jObject.keys();
                Map<String, String> result = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, jObject.getString(key));
                }

                if (result.get("status").equals("OK")) {
                    // The flattening loop stored the nested "user" object as its JSON text, so it
                    // is parsed a second time and flattened the same way.
                    JSONObject userJson = new JSONObject(result.get("user"));
                    Iterator<String> userKeys = userJson.keys();
                    Map<String, String> userData = new HashMap<>();

                    while (userKeys.hasNext()) {
                        String key = userKeys.next();
                        userData.put(key, userJson.getString(key));
                    }

                    User user = new User();
                    user.setId(userData.get("id"));
                    user.setFirstName(userData.get("first_name"));
                    user.setLastName(userData.get("last_name"));

                    Profile profile = new Profile();
                    profile.setAvatar(userData.get("avatar"));
                    profile.setGender(userData.get("gender"));
                    // The phone comes from the searched text, not the reply. A username search
                    // therefore shows the username in the phone field of the next dialog.
                    profile.setPhone(phone);

                    user.setProfile(profile);

                    // The search dialog is closed only on a match, just before the amount dialog
                    // opens.
                    phoneSearchDialog.dismiss();

                    showTransfer2UserBox(user);
                } else {
                    String error = result.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // The server receives the raw trimmed search text under the key "phone".
                params.put("phone", phone);

                return params;
            }
        };
        // Waits up to 30000 ms with zero retries, so a slow search is sent only once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                0f));
        queue.add(postRequest);
    }

    /**
     * Step two: enter an amount for the found user. It is accepted only when it is above zero and
     * the cached saldo is at least that amount.
     */
    private void showTransfer2UserBox(User user) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.transfer_acciones_to))
                .customView(R.layout.content_transfer_cantidad_to_user, true)
                .autoDismiss(false)
                .positiveText(R.string.transfer)
                .onPositive((dlg, which) -> {
                    EditText inputAmount = (EditText) dlg.findViewById(R.id.cantidad);
                    String txtAmount = inputAmount.getText().toString().trim();
                    // An empty field counts as zero; the text must otherwise parse as an int.
                    int amount = txtAmount.isEmpty() ? 0 : Integer.parseInt(txtAmount);

                    // For example, with saldo 10, typing 12 shows no_fund_to_send and keeps the
                    // dialog open; typing 10 opens the password step.
                    if (amount <= 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.cantidad_no_valida), Toast.LENGTH_SHORT).show();
                    } else if (saldo >= amount) {
                        confirmUserTransaction(user, amount);
                        // The amount dialog closes only after the password dialog has been created
                        // and shown.
                        dlg.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dlg, which) -> dlg.dismiss())
                .build();

        // Views are looked up on the built dialog before show(), because customView inflates the
        // layout while build() runs.
        ImageView avatar = (ImageView) dialog.findViewById(R.id.avatar);
        TextView name = (TextView) dialog.findViewById(R.id.name);
        TextView phone = (TextView) dialog.findViewById(R.id.phone);

        // A non-empty avatar name is loaded from s3 + "/avatars/" with a placeholder for loading
        // and errors. With an empty name the image is chosen by gender: "m" gives the male
        // default, and any other value gives the female default.
        if (!user.getProfile().getAvatar().equals("")) {
            Picasso.get()
                    .load(s3 + "/avatars/" + user.getProfile().getAvatar())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(avatar);
        } else {
            if (user.getProfile().getGender().equals("m")) {
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            } else {
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
            }
        }

        name.setText(user.getFullname());
        phone.setText(user.getProfile().getPhone());

        dialog.show();
    }

    /**
     * Last step of a user transfer: cancelable(false) and autoDismiss(false) keep it open until
     * sendMoney2User gets "OK" or the user taps Cancel.
     */
    private void confirmUserTransaction(User user, int amount) {
        confirmTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction))
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dlg, which) -> {
                    EditText inputPassword = (EditText) dlg.findViewById(R.id.password);
                    String password = inputPassword.getText().toString().trim();

                    // An empty password keeps the dialog open with a hint and sends nothing.
                    if (!password.isEmpty()) {
                        // The field text is read and trimmed a second time; the result equals the
                        // password just checked.
                        sendMoney2User(user, amount, inputPassword.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dlg, which) -> dlg.dismiss())
                .build();

        EditText password = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        ImageView showPass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        showPass.setOnClickListener(v -> {
            // The eye icon switches between masked and plain text by comparing against the shared
            // PasswordTransformationMethod instance.
            if (password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmTransactionDialog.show();
    }

    /**
     * Posts the transfer with the recipient id, amount and typed password. On "OK" it schedules a
     * balance refresh, closes the password dialog and reloads the transactions fragment.
     */
    private void sendMoney2User(User user, int amount, String password) {
        showProgress(getResources().getString(R.string.sending));

        String url = host + "acciones/send";
        Log.e("URL", url);

        RequestQueue queue = NETWORK.requestQueue(AccionesActivity.this);
        // Should make a POST Request
        int method = Request.Method.POST;
        StringRequest postRequest = new StringRequest(method, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jObject = new JSONObject(response);
                Iterator<String> keys = jObject.keys();
                Map<String, String> result = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, jObject.getString(key));
                }

                if (result.get("status").equals("OK")) {
                    // The balance reload is delayed 2000 ms rather than run at once.
                    handler.postDelayed(loadAmount, 2000);
                    confirmTransactionDialog.dismiss();
                    // The fragment is held on the Application and may be null when no transactions
                    // screen exists; it is reloaded only when present.
                    if(unomas.accionesTransactionsFragment != null){
                        unomas.accionesTransactionsFragment.reload();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    String error = result.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // The recipient is identified by the id from the search reply, not by the phone or
                // username typed.
                params.put("to", user.getId());
                params.put("amount", String.valueOf(amount));
                params.put("password", password);

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                0f));
        queue.add(postRequest);
    }

    /**
     * Fetches investments once at start and appends each one, apart from the one named "UMC", to
     * the shared investments list that the token-conversion picker shows.
     */
    private void loadInvestments() {
        String url = host + "inversiones";
        Log.e("loadInvestments", url);

        RequestQueue queue = NETWORK.requestQueue(AccionesActivity.this);
        // Should make a POST Request
        int method = Request.Method.POST;
        StringRequest postRequest = new StringRequest(method, url, response -> {
            try {
                JSONObject jObject = new JSONObject(response);
                Iterator<String> keys = jObject.keys();
                Map<String, String> result = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, jObject.getString(key));
                }

                if (result.get("status").equals("OK")) {
                    // "inversiones" was flattened to its JSON array text and is parsed again here.
                    JSONArray jArray = new JSONArray(result.get("inversiones"));

                    for (int i = 0; i < jArray.length(); i++) {
                        // Each array item is flattened into its own string map, so numeric fields
                        // are parsed back from text below.
                        JSONObject investmentJson = jArray.getJSONObject(i);
                        Iterator<String> investmentKeys = investmentJson.keys();
                        Map<String, String> investmentData = new HashMap<>();

                        while (investmentKeys.hasNext()) {
                            String key = investmentKeys.next();
                            investmentData.put(key, investmentJson.getString(key));
                        }

                        Investment investment = new Investment();
                        investment.setId(investmentData.get("id"));
                        investment.setName(investmentData.get("name"));
                        investment.setDescription(investmentData.get("description"));
                        investment.setImage(investmentData.get("image"));
                        investment.setVideo(investmentData.get("video"));
                        investment.setTotal(Integer.parseInt(investmentData.get("total")));
                        investment.setDisponible(Integer.parseInt(investmentData.get("disponible")));
                        investment.setAdquirido(Integer.parseInt(investmentData.get("adquirido")));
                        investment.setEstado(investmentData.get("estado"));
                        investment.setTokenLink(investmentData.get("token_link"));
                        investment.setTokenSimbol(investmentData.get("token_simbol"));
                        // Only the exact string "1" marks an investment as active; any other value
                        // leaves it inactive, and the picker then refuses it.
                        investment.setIsActive(investmentData.get("is_active").equals("1"));

                        // An investment named "UMC" is never added, so it cannot be picked for
                        // conversion.
                        if(!investment.getName().equals("UMC")) {
                            investments.add(investment);
                        }
                    }
                } else {
                    String error = result.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {

        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Requests the first page: limit 20, skip 0.
                params.put("limit", "20");
                params.put("skip", "0");

                return params;
            }
        };
        // Zero retries and zero backoff, as for the balance request; failures in the empty error
        // listener leave the list as it was.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(postRequest);
    }

    /**
     * Lists the three acciones actions and routes the tapped one to its dialog.
     */
    private void showAccionesOptionsBox() {
        List<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.convert_to_tokens));
        items.add(getResources().getString(R.string.convert_to_codes));
        items.add(getResources().getString(R.string.send_to_winner_company));

        new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .cancelable(false)
                .title(getResources().getString(R.string.acciones_winner))
                .items(items)
                .itemsCallback((dialog, view, which, text) -> {
                    // The choice is matched by its displayed text against the same string
                    // resources used to build the list, so the two must stay identical.
                    if (text.equals(getResources().getString(R.string.convert_to_tokens))) {
                        showExchangeTokensBox();
                    } else if (text.equals(getResources().getString(R.string.convert_to_codes))) {
                        showExchangeCodesBox();
                    } else if (text.equals(getResources().getString(R.string.send_to_winner_company))) {
                        showAmountToSendBox();
                    }
                    // The options box closes after any tap, including one that matched no branch.
                    dialog.dismiss();
                })
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Opens the project picker; choosing a project happens in ProjectsListAdapter, which opens
     * showAmountToConvertBox.
     */
    private void showExchangeTokensBox() {
        convert_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.convert_to_tokens))
                .autoDismiss(false)
                .cancelable(false)
                .customView(R.layout.content_select_project, true)
                .negativeText(R.string.close)
                .onNegative((dlg, which) -> dlg.dismiss())
                .build();

        ListView list = (ListView) convert_dialog.findViewById(R.id.list_projects);
        // A new adapter is built each time over the shared investments list, so it shows whatever
        // loadInvestments has added so far.
        adapterProjects = new ProjectsListAdapter(this, investments);
        list.setAdapter(adapterProjects);

        convert_dialog.show();
    }

    /**
     * Converts acciones to codes: the typed amount must be above 0 and no larger than saldo. A
     * live preview shows the code count.
     */
    private void showExchangeCodesBox() {
        codes_convert_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.convert_to_codes))
                .customView(R.layout.content_convert_codes, true)
                .autoDismiss(false)
                .positiveText(R.string.convert)
                .onPositive((dlg, which) -> {
                    EditText inputAmount = (EditText) dlg.findViewById(R.id.cantidad);
                    String txtAmount = inputAmount.getText().toString().trim();

                    if (!txtAmount.isEmpty()) {
                        int amount = Integer.parseInt(txtAmount);

                        // Checked in this order: a valid amount converts; 0 asks for a valid
                        // quantity; anything else, such as 6 with saldo 5, reports more than the
                        // balance.
                        if (amount > 0 && amount <= saldo) {
                            convertToCodes(amount);
                            // Closed here at once, although convertToCodes also dismisses this
                            // dialog on "OK".
                            dlg.dismiss();
                        } else if (amount == 0 ) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cantidad_no_valida), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.amount_grater_than_fond), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ingrese_la_cantidad), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dlg, which) -> dlg.dismiss())
                .build();

        // The preview starts at 0 before anything is typed.
        TextView codes = (TextView) codes_convert_dialog.findViewById(R.id.codes);
        codes.setText(String.valueOf(0));
        EditText cantidad = (EditText) codes_convert_dialog.findViewById(R.id.cantidad);
        cantidad.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String txtAmount = s.toString().trim();
                if (!txtAmount.isEmpty()) {
                    // The preview shows twice the typed amount; typing 4 shows 8 codes.
                    int amount = Integer.parseInt(txtAmount) * 2;

                    codes.setText(String.valueOf(amount));
                } else {
                    codes.setText(String.valueOf(0));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        codes_convert_dialog.show();
    }

    /**
     * Converts acciones into tokens of the chosen investment, with a live preview in that
     * investment's token symbol.
     */
    private void showAmountToConvertBox(Investment investment) {
        confirmWnrTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_convertion))
                .customView(R.layout.content_convert_tokens, true)
                .autoDismiss(false)
                .positiveText(R.string.convert)
                .onPositive((dlg, which) -> {
                    EditText inputAmount = (EditText) dlg.findViewById(R.id.cantidad);
                    String txtAmount = inputAmount.getText().toString().trim();

                    if (!txtAmount.isEmpty()) {
                        int amount = Integer.parseInt(txtAmount);

                        // Checks, in order: above 0 and within saldo, then within the investment's
                        // available count, then at most 5. For example, saldo 8, disponible 4 and
                        // amount 5 passes the first check and fails on availability.
                        if (amount > 0 && amount <= saldo) {
                            if(investment.getDisponible() >= amount){
                                // At most 5 acciones per conversion; larger amounts show the
                                // five_acciones_only message.
                                if(amount <= 5){
                                    convertToTokens(investment, amount);
                                    dlg.dismiss();
                                }else{
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.five_acciones_only), Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.quantity_exceeds_available), Toast.LENGTH_SHORT).show();
                            }
                        } else if (amount == 0) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cantidad_no_valida), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.amount_grater_than_fond), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ingrese_la_cantidad), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dlg, which) -> dlg.dismiss())
                .build();

        TextView tokens = (TextView) confirmWnrTransactionDialog.findViewById(R.id.tokens);
        // The preview starts as "0 " followed by the token symbol.
        tokens.setText(0 +" "+ investment.getTokenSimbol());
        EditText inputTxt = (EditText) confirmWnrTransactionDialog.findViewById(R.id.cantidad);
        inputTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String txtAmount = s.toString().trim();
                if (!txtAmount.isEmpty()) {
                    // Each accion previews as 10 tokens; typing 3 shows "30" plus the symbol.
                    int amount = Integer.parseInt(txtAmount) * 10;

                    tokens.setText(amount +" "+ investment.getTokenSimbol());
                } else {
                    tokens.setText(0 +" "+ investment.getTokenSimbol());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        confirmWnrTransactionDialog.show();
    }

    /**
     * Posts a code conversion of the given amount. On "OK" it schedules a balance refresh, closes
     * the codes dialog and reloads the transactions fragment.
     */
    private void convertToCodes(int amount) {
        showProgress(getResources().getString(R.string.converting));

        String url = host + "acciones/convert/codes";

        RequestQueue queue = NETWORK.requestQueue(AccionesActivity.this);
        // Should make a POST Request
        int method = Request.Method.POST;
        StringRequest postRequest = new StringRequest(method, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jObject = new JSONObject(response);
                Iterator<String> keys = jObject.keys();
                Map<String, String> result = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, jObject.getString(key));
                }

                if (result.get("status").equals("OK")) {
                    handler.postDelayed(loadAmount, 2000);
                    codes_convert_dialog.dismiss();
                    if(unomas.accionesTransactionsFragment != null){
                        unomas.accionesTransactionsFragment.reload();
                    }

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.converted), Toast.LENGTH_SHORT).show();
                } else {
                    String error = result.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // The amount is sent as "cantidad", the same key convertToTokens uses.
                params.put("cantidad", String.valueOf(amount));

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                0f));
        queue.add(postRequest);
    }

    /**
     * Posts a token conversion for one investment. On "OK" it schedules a balance refresh, closes
     * the amount dialog and reloads the transactions fragment.
     */
    private void convertToTokens(Investment investment, int amount) {
        showProgress(getResources().getString(R.string.converting));
        String url = host + "acciones/convert";

        RequestQueue queue = NETWORK.requestQueue(AccionesActivity.this);
        // Should make a POST Request
        int method = Request.Method.POST;
        StringRequest postRequest = new StringRequest(method, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jObject = new JSONObject(response);
                Iterator<String> keys = jObject.keys();
                Map<String, String> result = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, jObject.getString(key));
                }

                if (result.get("status").equals("OK")) {
                    handler.postDelayed(loadAmount, 2000);
                    confirmWnrTransactionDialog.dismiss();
                    if(unomas.accionesTransactionsFragment != null){
                        unomas.accionesTransactionsFragment.reload();
                    }

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.converted), Toast.LENGTH_SHORT).show();
                } else {
                    String error = result.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // The investment is identified by the id from loadInvestments.
                params.put("inversion_id", investment.getId());
                params.put("cantidad", String.valueOf(amount));

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                0f));
        queue.add(postRequest);
    }

    /**
     * Asks for an amount to send; the dialog closes as soon as the request is queued, whatever the
     * server later answers.
     */
    private void showAmountToSendBox() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.send_acciones))
                .content(R.string.input_amount_to_send)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.cancel)
                .onNegative((dlg, which) -> dlg.dismiss())
                .positiveText(R.string.send)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(R.string.acciones, R.string.empty, (dlg, input) -> {
                    if (!input.toString().isEmpty()) {
                        // No comparison with saldo is made in this path before the request.
                        int amount = Integer.parseInt(input.toString());
                        sendAcciones(amount);

                        dlg.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_amount_to_send), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Posts to the same "acciones/send" endpoint as sendMoney2User, with only the token and
     * amount. On "OK" it schedules a balance refresh and reloads the transactions fragment.
     */
    private void sendAcciones(int amount) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "acciones/send";

        RequestQueue queue = NETWORK.requestQueue(AccionesActivity.this);
        // Should make a POST Request
        int method = Request.Method.POST;
        StringRequest postRequest = new StringRequest(method, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jObject = new JSONObject(response);
                Iterator<String> keys = jObject.keys();
                Map<String, String> result = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, jObject.getString(key));
                }

                if (result.get("status").equals("OK")) {
                    handler.postDelayed(loadAmount, 2000);
                    if(unomas.accionesTransactionsFragment != null){
                        unomas.accionesTransactionsFragment.reload();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    String error = result.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("amount", String.valueOf(amount));

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                0f));
        queue.add(postRequest);
    }

    /**
     * Backs the project picker. Each row shows an investment name, and a tap either opens the
     * amount dialog or explains that the investment is not active.
     */
    private class ProjectsListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private List<Investment> listData;

        /**
         * Keeps the caller's list instance rather than a copy, so it reads the activity's
         * investments list directly.
         */
        private ProjectsListAdapter(Context aContext, List<Investment> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int i) {
            return listData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates and tags a holder only for a new row; recycled rows reuse the holder stored
            // in their tag.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The holder's investment is rebound on every call, so a recycled row always points at
            // the item now shown.
            holder.investment = listData.get(i);
            holder.name.setText(listData.get(i).getName());
            // The click reads the investment from the view's tag at click time rather than from
            // the captured position.
            view.setOnClickListener(v -> {
                ViewHolder clicked = (ViewHolder) v.getTag();
                if(clicked.investment.is_active()) {
                    showAmountToConvertBox(clicked.investment);
                    // The picker closes only after an active investment was chosen and its amount
                    // dialog was shown.
                    convert_dialog.dismiss();
                }else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.investment_not_yeat_enable), Toast.LENGTH_SHORT).show();
                }
            });

            return view;
        }

        /**
         * Per-row cache holding the name view and the investment currently bound to that row.
         */
        class ViewHolder {
            TextView name;
            Investment investment;
        }
    }
}
