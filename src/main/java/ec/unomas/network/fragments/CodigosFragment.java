/*
 * Shows the signed-in user's activation codes as a paged list, one row per code with a QR image,
 * status and age, and lets the user copy a code, view its validation number, or transfer it to
 * another user. On create it reads the auth token from the session and the API base URL; the item
 * interaction listener then posts token, limit and skip to the codes endpoint, replacing the list
 * on refresh and appending on later pages while advancing skip. Transfer runs as a chain: a
 * username dialog, a search request that builds the recipient, then a confirm dialog whose
 * password is posted with the code and recipient ids, after which the list reloads. Both network
 * steps of that chain share one progress dialog field, so showProgress must run before the request
 * it covers.
 */
package ec.unomas.network.fragments;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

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
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.models.ActivationCode;
import ec.unomas.network.models.Profile;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.DragDistanceConverterEg;
import ec.unomas.network.utils.RecyclerFragment;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodigosFragment extends RecyclerFragment<ActivationCode>{
    /**
     * Backing list for the adapter: refresh clears and refills it, later pages append to it, and
     * the header adapter is notified after each change.
     */
    private List<ActivationCode> mItemList = new ArrayList<>();
    private FragmentManager fm;
    private FragmentActivity activity;
    /**
     * Page size sent as "limit"; a page with fewer rows than this is taken as the last one.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip"; reset to 0 on refresh and raised by limit after each OK page, so
     * pages go 0, 20, 40, and so on.
     */
    private int skip = 0;
    SessionManager session;
    /**
     * Only the auth token and language are filled in; the token is posted with every request
     * below.
     */
    private User usuario = new User();
    /**
     * Request URLs are formed by appending paths straight onto this value, so it must already end
     * with whatever separator the endpoints need.
     */
    private String host;
    private String s3Url;
    /**
     * Created by showProgress and dismissed by the search and send response handlers, so it must
     * be set before those requests are queued.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so the search response handler can close it once a recipient is found, since the dialog
     * does not close itself on Search.
     */
    private MaterialDialog phoneSearchDialog;
    /**
     * Kept so the send response handler can close it only after a successful transfer, leaving it
     * open on a server error.
     */
    private MaterialDialog confirmTransactionDialog;
    private NETWORK unomas;


    public static CodigosFragment newInstance() {
        return new CodigosFragment();
    }
    public CodigosFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to NETWORK, so the app's manifest must declare that class
        // as its application.
        unomas = (NETWORK) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Every request reads this token through usuario, so it must be loaded here before any
        // list or transfer call is made.
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setLang(user.get("lang"));
        activity = getActivity();
        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);
        // Needed for onPrepareOptionsMenu to be called, where the activity's menu items are hidden
        // while this list is shown.
        setHasOptionsMenu(true);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // All fourteen items are looked up by id in the activity's menu, so each id must exist
        // there or findItem returns null.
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

    //region Lifecycle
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
        // Hands the list field to the adapter before any data arrives; the listeners later fill
        // mItemList and notify the header adapter to redraw.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        // Replaces the pull-to-refresh layout's drag-distance mapping with the project's
        // converter.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }
    //endregion

    //region Helpers
    @Override
    public RecyclerListAdapter createAdapter() {
        // The anonymous subclass registers its row type in an instance initializer, so every
        // ActivationCode item is drawn by ItemViewHolder.
        return new RecyclerListAdapter() {
            {
                addViewType(ActivationCode.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected RecyclerFragment<ActivationCode>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a fresh refresh through a new listener instance; the listener works on the fragment's
     * fields, so skip resets to 0 and the list is replaced on success.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Binds one code row: QR image, code text, colored status and age, plus three click targets
     * for validation number, transfer and full-size QR.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<ActivationCode> {
        private final RelativeLayout _item = (RelativeLayout)itemView.findViewById(R.id.item);
        private final TextView _code = (TextView)itemView.findViewById(R.id.code);
        private final TextView _estado = (TextView)itemView.findViewById(R.id.estado);
        private final TextView _time_ago = (TextView)itemView.findViewById(R.id.time_ago);
        private final ImageView _image = (ImageView)itemView.findViewById(R.id.image);
        private final ImageView _key = (ImageView)itemView.findViewById(R.id.key);
        private final ImageView _transfer = (ImageView)itemView.findViewById(R.id.transfer);

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(activity).inflate(R.layout.list_codigos, parent, false));
        }

        @Override
        public void bind(final ActivationCode codigo, int position) {
            // Encodes the code text as a 145-pixel QR bitmap; if encoding fails the error is
            // logged and the image view keeps whatever it showed before.
            QRGEncoder qrgEncoder = new QRGEncoder(codigo.getCode(), null, "TEXT_TYPE", 145);
            try {
                Bitmap bitmap = qrgEncoder.encodeAsBitmap();
                _image.setImageBitmap(bitmap);
            } catch (WriterException e) {
                Log.v("WriterException", e.toString());
            }

            _code.setText(codigo.getCode());
            _estado.setText(codigo.getEstado());
            // "DISPONIBLE" is the only status shown in the success color; any other value,
            // including other cases of the same word, gets the danger color.
            if(codigo.getEstado().equals("DISPONIBLE")){
                _estado.setTextColor(getResources().getColor(R.color.success));
            }else {
                _estado.setTextColor(getResources().getColor(R.color.danger));
            }
            _time_ago.setText(Utils.timeAgo(codigo.getCreatedAt()));

            _key.setOnClickListener(view -> {
                showQRVerificationBox(codigo);
            });

            _transfer.setOnClickListener(view -> {
                showPhoneSearchBox(codigo);
            });

            // The code is stored as the row's tag so the click handler reads the item bound at
            // click time rather than a captured variable.
            _item.setTag(codigo);
            _item.setOnClickListener(view -> {
                ActivationCode selected = (ActivationCode)view.getTag();
                // Only an available code opens the large QR dialog; used codes show a toast
                // instead.
                if(selected.getEstado().equals("DISPONIBLE")) {
                    showQRCodeBox(selected);
                }else{
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.already_used),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Drives paging for the list: requestRefresh loads the first page, requestMore the next one,
     * and each reports back through the base class's complete, more or failure calls.
     */
    private class ItemInteractionListener extends RecyclerFragment<ActivationCode>.InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before queueing, because getParams reads skip when Volley builds the request
            // body, so the first page is always requested with skip 0.
            skip = 0;

            RequestQueue queue = NETWORK.requestQueue(getContext());
            String url = host + "codigos";
            Log.e("URL", url);

            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject res = new JSONObject(response);
                    // Every top-level value is copied as a string, so the "codigos" array arrives
                    // as JSON text and is parsed again below; the response must carry a "status"
                    // key.
                    Iterator<String> keys = res.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, res.getString(key));
                    }
                    if(map.get("status").equals("OK")){
                        // Advanced only on an OK reply, so a failed page is asked again with the
                        // same offset.
                        skip += limit;
                        JSONArray codigos = new JSONArray(map.get("codigos"));
                        List<ActivationCode> itemList = fillList(codigos);
                        // Clearing before adding makes refresh replace the list rather than append
                        // to it.
                        mItemList.clear();
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();
                        // Worked example with 45 codes: pages return 20, 20 and 5 rows, so the
                        // first two call the base requestMore and the third, short one calls
                        // requestComplete.
                        if(itemList.size() < limit){
                            super.requestComplete();
                        }else {
                            // Inside the lambda super names the base InteractionListener, so this
                            // calls its requestMore, not the override below.
                            super.requestMore();
                        }
                    }else{
                        // A reply whose status is not OK is reported as a failure; a JSON parse
                        // error only shows a toast and reports nothing to the base class.
                        super.requestFailure();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> super.requestFailure()) {

                @Override
                protected Map<String, String> getParams() {
                    // Built on demand, so the token, limit and current skip are read when Volley
                    // sends the request, not when it is created.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token",usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    return params;
                }
            };
            // Zero retries and zero backoff, so each request is sent once and any error goes
            // straight to the error listener.
            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(request);
        }

        @Override
        public void requestMore() {
            // Same exchange as requestRefresh but keeps existing rows and uses the skip left by
            // the previous page.
            RequestQueue queue = NETWORK.requestQueue(getContext());
            String url = host + "codigos";
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject res = new JSONObject(response);
                    Iterator<String> keys = res.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, res.getString(key));
                    }
                    if(map.get("status").equals("OK")){
                        skip += limit;
                        JSONArray codigos = new JSONArray(map.get("codigos"));
                        List<ActivationCode> itemList = fillList(codigos);
                        // Appends, so rows from earlier pages stay in place; calling this before a
                        // refresh has set skip would re-add the first page.
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();

                        if(itemList.size() < limit){
                            super.requestComplete();
                        }else {
                            super.requestMore();
                        }
                    }else{
                        super.requestFailure();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token",usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(request);
        }
    }
    /**
     * Converts each array row into an ActivationCode; absent keys leave the matching field null,
     * and a JSONException on any row stops the loop and returns the rows built so far.
     */
    private List<ActivationCode> fillList(JSONArray codigos){
        List<ActivationCode> itemList = new ArrayList<>();
        try {
            for (int i = 0; i < codigos.length(); i++) {
                JSONObject row = codigos.getJSONObject(i);

                Iterator<String> keys = row.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values are read with getString, so numbers and other types become their text
                    // form before going into the model.
                    map.put(key, row.getString(key));
                }
                ActivationCode codigo = new ActivationCode();
                codigo.setId(map.get("_id"));
                codigo.setUserId(map.get("user_id"));
                codigo.setCode(map.get("code"));
                codigo.setNro(map.get("nro"));
                codigo.setEstado(map.get("estado"));
                codigo.setUpdatedAt(map.get("updated_at"));
                codigo.setCreatedAt(map.get("created_at"));
                itemList.add(codigo);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return itemList;

    }

    /**
     * Opens a dialog with a large QR image and the code text; its positive button copies the code
     * to the clipboard.
     */
    private void showQRCodeBox(ActivationCode codigo){
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.activation_code)
                .customView(R.layout.content_qr_code, true)
                .negativeText(R.string.close)
                .positiveText(getResources().getString(R.string.copy))
                .onPositive((dialog1, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", codigo.getCode());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();

                })
                .build();

        ImageView qr = (ImageView)dialog.findViewById(R.id.qr_code);
        TextView nota = (TextView)dialog.findViewById(R.id.nota);
        // The note text in the shared QR layout is hidden for this dialog.
        nota.setVisibility(View.GONE);
        TextView code = (TextView)dialog.findViewById(R.id.hash);
        code.setText(codigo.getCode());

        WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        // The QR is sized from the smaller screen side so it fits in either orientation.
        int smallerDimension = width < height ? width : height;
        // Multiplying before dividing keeps integer precision: a 1080 by 1920 screen gives 1080 *
        // 3 / 4 = 810 pixels.
        smallerDimension = smallerDimension * 3 / 4;
        QRGEncoder qrgEncoder = new QRGEncoder(codigo.getCode(), null, "TEXT_TYPE", smallerDimension);
        try {
            // Getting QR-Code as Bitmap
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            // Setting Bitmap to ImageView

            qr.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }

        dialog.show();
    }

    /**
     * Shows the code's validation number ("nro") rather than the code itself; its copy button puts
     * that number on the clipboard.
     */
    private void showQRVerificationBox(ActivationCode codigo){
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.validation_code)
                .customView(R.layout.content_nro_code, true)
                .negativeText(R.string.close)
                .positiveText(getResources().getString(R.string.copy))
                .onPositive((dialog1, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", codigo.getNro());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();

                })
                .build();

        TextView nro = (TextView)dialog.findViewById(R.id.nro);
        nro.setText(codigo.getNro());

        dialog.show();
    }

    /**
     * Builds a new non-cancellable, indeterminate progress dialog on each call and stores it in
     * progressDialog, which the network handlers dismiss.
     */
    public void showProgress(String msg) {
        try{
            this.progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
            this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage(msg);
            // Both flags stop the user from closing the dialog, so it stays up until a response or
            // error handler dismisses it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }catch (NullPointerException e){

        }
    }

    /**
     * First step of a transfer: asks for the recipient, and with autoDismiss off the dialog stays
     * open after Search until Close is tapped or a search succeeds.
     */
    private void showPhoneSearchBox(ActivationCode codigo){
        phoneSearchDialog = new MaterialDialog.Builder(activity)
        .title(getResources().getString(R.string.transfer_code))
                .content(R.string.input_username)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.username, R.string.empty, (dialog, input) -> {
            // An empty entry only shows a toast; the dialog stays open for another try.
            if(input.toString().isEmpty()){
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_phone_or_username),Toast.LENGTH_SHORT).show();
            }else {
                // The input is trimmed before the search and is posted as the "phone" parameter.
                searchPhoneNumber(codigo, input.toString().trim());
            }
        }).show();

    }

    /**
     * Looks up the recipient by the entered value; on success it builds a User and moves to the
     * confirm dialog, otherwise it shows the server error or a connection toast.
     */
    private void searchPhoneNumber(ActivationCode codigo, String phone){
        showProgress(getResources().getString(R.string.searching));
        RequestQueue queue = NETWORK.requestQueue(activity);
        String url = host + "wallet/phone/search";
        Log.e("URL",url);

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed first, on both the success and error paths, so the progress dialog never
            // outlives the request.
            this.progressDialog.dismiss();
            try {
                JSONObject res = new JSONObject(response);
                Iterator<String> keys = res.keys();

                Map<String, String> map = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, res.getString(key));
                }
                if (map.get("status").equals("OK")) {
                    // The nested "user" object came back as text through getString, so it is
                    // parsed again and flattened the same way.
                    JSONObject user = new JSONObject(map.get("user"));
                    Iterator<String> keysUser = user.keys();

                    Map<String, String> mapUser = new HashMap<String, String>();
                    while (keysUser.hasNext()) {
                        String key = keysUser.next();
                        mapUser.put(key, user.getString(key));
                    }
                    User userDestino = new User();
                    userDestino.setId(mapUser.get("id"));
                    userDestino.setFirstName(mapUser.get("first_name"));
                    userDestino.setLastName(mapUser.get("last_name"));
                    Profile profile = new Profile();
                    profile.setAvatar(mapUser.get("avatar"));
                    profile.setGender(mapUser.get("gender"));
                    // The phone shown in the confirm dialog is the value the user entered, not one
                    // read from the reply.
                    profile.setPhone(phone);
                    userDestino.setProfile(profile);
                    // The search dialog closes only here, once a recipient was found, so a failed
                    // search leaves it open for another entry.
                    phoneSearchDialog.dismiss();
                    showTransfer2UserBox(codigo, userDestino);

                } else {
                    // On a non-OK status the server's "error" text is shown as is; the search
                    // dialog stays open.
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            this.progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("phone", phone);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }

    /**
     * Confirm step: shows the recipient's avatar, name and phone and asks for the user's password
     * before sending; with autoDismiss off it closes only on Cancel or on a successful send.
     */
    private void showTransfer2UserBox(ActivationCode codigo, User user){
        confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.confirm_transfer))
                .customView(R.layout.content_transfer_code, true)
                .autoDismiss(false)
                .positiveText(R.string.transfer)
                .onPositive((dialog, which) -> {
                    // An empty or all-space password is rejected with a toast; otherwise the
                    // trimmed value is sent.
                    final EditText password = (EditText)dialog.findViewById(R.id.password);
                    if(password.getText().toString().trim().isEmpty()){
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_password),Toast.LENGTH_SHORT).show();
                    }else{
                        sendCode2User(user, codigo, password.getText().toString().trim());
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        ImageView amigo = (ImageView)confirmTransactionDialog.findViewById(R.id.avatar);
        TextView name = (TextView)confirmTransactionDialog.findViewById(R.id.name);
        TextView phone = (TextView)confirmTransactionDialog.findViewById(R.id.phone);
        EditText pass = (EditText)confirmTransactionDialog.findViewById(R.id.password);
        // A non-empty avatar name is loaded from s3Url plus "/avatars/"; otherwise a default image
        // is picked by gender, where only "m" gives the male image.
        if(!user.getProfile().getAvatar().equals("")) {
            Picasso.get().load(s3Url+"/avatars/"+user.getProfile().getAvatar()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(amigo);
        }else{
            if(user.getProfile().getGender().equals("m")){
                Picasso.get().load(R.mipmap.avatar_male).into(amigo);
            }else {
                Picasso.get().load(R.mipmap.avatar_female).into(amigo);
            }
        }
        name.setText(user.getFullname());
        phone.setText(user.getProfile().getPhone());
        // The show-password icon is looked up after show(), and its listener toggles the field
        // between masked and plain text.
        confirmTransactionDialog.show();
        ImageView show_pass = (ImageView)confirmTransactionDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(v -> {
            // Compares with the shared PasswordTransformationMethod instance, so the field counts
            // as masked only while that exact instance is set.
            if(pass.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else{
                pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        // Focus goes to the password field so the user can type straight away.
        pass.requestFocus();
    }

    /**
     * Posts the transfer with the user's token, the code id, the recipient id and the typed
     * password; on OK it reloads the list and closes the confirm dialog.
     */
    private void sendCode2User(User user, ActivationCode code, String password){
        showProgress(getResources().getString(R.string.sending));
        RequestQueue queue = NETWORK.requestQueue(activity);
        String url = host + "codigos/send";
        Log.e("URL",url);

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            this.progressDialog.dismiss();
            try {
                JSONObject res = new JSONObject(response);
                Iterator<String> keys = res.keys();

                Map<String, String> map = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, res.getString(key));
                }
                // Only an OK reply reloads the list and closes the dialog, so a wrong password
                // leaves the confirm dialog open for another try.
                if (map.get("status").equals("OK")) {
                    // Reload resets skip to 0 and refetches the first page, so the transferred
                    // code's new state shows up in the list.
                    reload();
                    confirmTransactionDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.sended),Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            this.progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Read when Volley builds the body; the password is sent as entered, trimmed,
                // alongside the session token.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("codigo_id", code.getId());
                params.put("usuario_id", user.getId());
                params.put("password", password);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }
    //endregion
}
