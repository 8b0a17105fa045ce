/*
 * Loads a paged list of earnings transactions from the API with Volley POST requests and shows
 * them in a RecyclerView. Each request sends the session token, the page size and an offset. The
 * JSON rows are turned into Ganancia models whose counterpart is either a User or a Business.
 * mItemList is handed to the adapter once the view exists, and the listener's callbacks then
 * replace it (refresh) or extend it (load more). Each row shows an avatar or logo, a coloured
 * source label, the signed USDT amount and a relative time. Tapping a row shows the transaction
 * hash as a QR code, and tapping the image opens a web page for the counterpart.
 */
package ec.unomas.network.investments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;
import ec.unomas.network.models.Business;
import ec.unomas.network.models.Ganancia;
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

public class GananciasFragment extends RecyclerFragment<Ganancia> {

    private NETWORK unomas;
    private FragmentManager fm;
    private String host;

    /**
     * Same list instance that onViewCreated gives to the adapter. The listener mutates it in place
     * and then notifies the header adapter instead of handing over a new list.
     */
    private List<Ganancia> mItemList = new ArrayList<>();

    /**
     * Base for avatar and logo image URLs, read from resources in onCreate. Image paths such as
     * "/avatars/..." are appended to it directly.
     */
    private String s3Url = "";

    /**
     * Page size sent as "limit". It is also the threshold for deciding whether another page may
     * exist.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip". Each OK response advances it by limit, and requestRefresh and reload
     * set it back to 0.
     */
    private int skip = 0;

    SessionManager session;

    /**
     * Only the auth token is set on this object; it is used as the "token" request parameter.
     */
    private User usuario = new User();

    private ProgressDialog progressDialog;

    public static GananciasFragment newInstance() {
        return new GananciasFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casts the application to NETWORK and stores this fragment in its gananciasFragment
        // field.
        unomas = (NETWORK) getActivity().getApplication();
        unomas.gananciasFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        // The token must be present in the session details before any request is sent, because
        // getParams reads it from here.
        usuario.setAuthToken(user.get("auth_token"));

        s3Url = getString(R.string.s3);
        // The endpoint path is concatenated to this value with no separator added, so the resource
        // value controls how the two join.
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Binds the adapter to the shared list before any data arrives, so later in-place changes
        // only need a notify call.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Registers ItemViewHolder as the view holder for every Ganancia item.
                addViewType(Ganancia.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a fresh first page through a new listener instance. requestRefresh also zeroes skip
     * itself.
     */
    public void reload() {
        skip = 0;
        ItemInteractionListener interaction = new ItemInteractionListener();
        interaction.requestRefresh();
    }

    /**
     * Builds one Ganancia per array element. If a JSONException occurs, the loop stops and the
     * items parsed before the failing element are still returned.
     */
    private List<Ganancia> fillList(JSONArray jsonArray) {
        List<Ganancia> itemList = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject incoming = jsonArray.getJSONObject(i);
                // Flattens each object into a string map using getString, so every field, numeric
                // ones included, is read as text.
                Iterator<String> iterator = incoming.keys();
                Map<String, String> rowItem = new HashMap<String, String>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    rowItem.put(key, incoming.getString(key));
                }

                Ganancia item = new Ganancia();
                item.setId(rowItem.get("id"));
                item.setHash(rowItem.get("hash"));
                item.setType(rowItem.get("type"));
                item.setUmc(rowItem.get("umc"));
                item.setUsd(rowItem.get("usd"));
                item.setSource(rowItem.get("source"));
                item.setCreated(rowItem.get("created"));

                // Only type "user" fills the User and Profile fields. Any other type value builds
                // a Business from biz_id, name, logo and account instead.
                if (item.getType().equals("user")) {
                    User user = new User();
                    user.setId(rowItem.get("user_id"));
                    user.setFirstName(rowItem.get("first_name"));
                    user.setLastName(rowItem.get("last_name"));
                    Profile profile = new Profile();
                    profile.setAvatar(rowItem.get("avatar"));
                    profile.setGender(rowItem.get("gender"));
                    user.setProfile(profile);
                    item.setUser(user);
                } else {
                    Business business = new Business();
                    business.setId(rowItem.get("biz_id"));
                    business.setName(rowItem.get("name"));
                    business.setLogo(rowItem.get("logo"));
                    business.setAccount(rowItem.get("account"));
                    item.setBusiness(business);
                }

                itemList.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemList;
    }

    public void showProgress(String message) {
        // Creates a new dialog on each call and replaces the previous reference in progressDialog.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);

        // The transparent window background leaves only the styled content of
        // R.style.ProgressDialog visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Neither the back key nor an outside touch closes it, so it stays until the code
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Shows a dialog whose QR image encodes the transaction hash. The note and hash text views of
     * the shared layout are hidden.
     */
    private void showQRCodeBox(Ganancia ganancia) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.transaction_qr)
                .customView(R.layout.content_qr_code, true)
                .negativeText(R.string.close)
                .build();

        ImageView imageView = (ImageView) dialog.findViewById(R.id.qr_code);
        TextView nota = (TextView) dialog.findViewById(R.id.nota);
        TextView hash = (TextView) dialog.findViewById(R.id.hash);
        nota.setVisibility(View.GONE);
        hash.setVisibility(View.GONE);

        WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        // The QR side is three quarters of the shorter screen side. For example, on a 1080x2340
        // display 1080 is smaller, and 1080*3/4 = 810 pixels.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;

        // Encodes the hash as plain text at the computed square size. The second argument, the
        // extra data bundle, is null.
        QRGEncoder qrgEncoder = new QRGEncoder(ganancia.getHash(), null, "TEXT_TYPE", smallerDimension);
        try {
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // If encoding fails, only a log entry is written and the dialog below still opens with
            // an empty image.
            Log.v("WriterException", e.toString());
        }

        dialog.show();
    }

    /**
     * Inflates list_ganancias and caches its child views in the inner ViewHolder, so bind does not
     * repeat the findViewById lookups.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Ganancia> {

        private final ViewHolder holder = new ViewHolder();

        class ViewHolder {

            RelativeLayout item;
            TextView name;
            TextView usd;
            RoundedImageView image;
            TextView source;
            TextView created;
        }

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_ganancias, parent, false));

            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.usd = itemView.findViewById(R.id.usd);
            holder.image = itemView.findViewById(R.id.image);
            holder.source = itemView.findViewById(R.id.source);
            holder.created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(final Ganancia ganancia, int position) {
            String name;

            // For user rows the name comes from getFullname. The image is chosen in this order:
            // the uploaded avatar, then a male placeholder for gender "m", then a female
            // placeholder for any other gender.
            if (ganancia.getType().equals("user")) {
                name = ganancia.getUser().getFullname();

                if (!ganancia.getUser().getProfile().getAvatar().equals("")) {
                    // Picasso loads the avatar from the avatars path under s3Url. RGB_565 uses
                    // less memory per pixel than the default ARGB_8888, and fit with centerCrop
                    // scales the bitmap to the view size.
                    Picasso.get()
                            .load(s3Url + "/avatars/" + ganancia.getUser().getProfile().getAvatar())
                            .placeholder(R.drawable.baseline_timelapse_white_48)
                            .error(R.drawable.baseline_person_white_48)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(holder.image);

                } else if (ganancia.getUser().getProfile().getGender().equals("m")) {
                    Picasso.get()
                            .load(R.mipmap.avatar_male)
                            .into(holder.image);

                } else {
                    Picasso.get()
                            .load(R.mipmap.avatar_female)
                            .into(holder.image);
                }

                // A row holder is reused for other items, so user id "0" still gets an empty
                // listener. This replaces any click action left over from an earlier row.
                if (ganancia.getUser().getId().equals("0")) {
                    holder.image.setOnClickListener(v -> { });

                } else {
                    // Any other user id opens that user's profile page in an external app through
                    // ACTION_VIEW.
                    holder.image.setOnClickListener(v -> {
                        String url = "https://portal.example/user/" + ganancia.getUser().getId();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    });
                }

            } else {
                name = ganancia.getBusiness().getName();

                Picasso.get()
                        .load(s3Url + "/companies/" + ganancia.getBusiness().getLogo())
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(R.drawable.baseline_person_white_48)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);

                holder.image.setOnClickListener(v -> {
                    // The business account, lowercased, becomes the subdomain of the page that
                    // opens.
                    String url = "https://" + ganancia.getBusiness().getAccount().toLowerCase() + ".portal.example";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                });
            }

            holder.name.setText(name);

            String sourceType;

            // Resets the text colour to white on every bind, because the Western Union and
            // CreditCard branches change it and recycled views would otherwise keep that colour.
            holder.source.setTextColor(getResources().getColor(R.color.white));

            // Matches the source string case-sensitively against a fixed set of values. "Retiro"
            // and "retiro" get the same text and label. Any unlisted source shows its own text
            // with the info label.
            if (ganancia.getSource().equals("drive")) {
                sourceType = getResources().getString(R.string.drive);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));

            } else if (ganancia.getSource().equals("subs")) {
                sourceType = getResources().getString(R.string.susc);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));

            } else if (ganancia.getSource().equals("ticket")) {
                sourceType = getResources().getString(R.string.ticket);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));

            } else if (ganancia.getSource().equals("order")) {
                sourceType = getResources().getString(R.string.pedido);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));

            } else if (ganancia.getSource().equals("network")) {
                sourceType = getResources().getString(R.string.network).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_turquoise));

            } else if (ganancia.getSource().equals("bitcoin")) {
                sourceType = getResources().getString(R.string.bitcoin).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));

            } else if (ganancia.getSource().equals("ethereum")) {
                sourceType = getResources().getString(R.string.ethereum).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));

            } else if (ganancia.getSource().equals("Fidelidad")) {
                sourceType = getResources().getString(R.string.fidelidad).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));

            } else if (ganancia.getSource().equals("Reconocimiento")) {
                sourceType = getResources().getString(R.string.reconocimiento).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));

            } else if (ganancia.getSource().equals("Constructor")) {
                sourceType = getResources().getString(R.string.constructor).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));

            } else if (ganancia.getSource().equals("Ganancias")) {
                sourceType = getResources().getString(R.string.ganancias).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));

            } else if (ganancia.getSource().equals("Retiro")) {
                sourceType = getResources().getString(R.string.retiro).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));

            } else if (ganancia.getSource().equals("devuelto")) {
                sourceType = getResources().getString(R.string.devuelto).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));

            } else if (ganancia.getSource().equals("PayPal")) {
                sourceType = getResources().getString(R.string.paypal).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_blue));

            } else if (ganancia.getSource().equals("Comisión")) {
                sourceType = getResources().getString(R.string.comision).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark));

            } else if (ganancia.getSource().equals("Western Union")) {
                sourceType = getResources().getString(R.string.western_union).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_western));
                holder.source.setTextColor(getResources().getColor(R.color.yellow));

            } else if (ganancia.getSource().equals("CreditCard")) {
                sourceType = getResources().getString(R.string.credit_card).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_bone));
                holder.source.setTextColor(getResources().getColor(R.color.black));

            } else if (ganancia.getSource().equals("fondeo")) {
                sourceType = getResources().getString(R.string.fondeo).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));

            } else if (ganancia.getSource().equals("retiro")) {
                sourceType = getResources().getString(R.string.retiro).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));

            } else {
                sourceType = ganancia.getSource().toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            }

            // Uppercases the label in every case, including drive, subs, ticket and order, whose
            // resource strings are not uppercased in their branches.
            holder.source.setText(sourceType.toUpperCase());

            // The created value is passed to Utils.timeAgo as received from the server.
            holder.created.setText(Utils.timeAgo(ganancia.getCreated()));
            holder.usd.setText(ganancia.getUsd() + " USDT");

            // Colour depends only on whether the amount text contains "+". For example, "+12.50"
            // is shown as "+12.50 USDT" in the money colour, and "-3.00" is shown in red.
            if (ganancia.getUsd().contains("+")) {
                holder.usd.setTextColor(getResources().getColor(R.color.money));

            } else {
                holder.usd.setTextColor(getResources().getColor(R.color.red));
            }

            // Tapping anywhere on the row opens the QR dialog for that transaction's hash.
            holder.item.setOnClickListener(view -> showQRCodeBox(ganancia));
        }
    }

    /**
     * Both callbacks post the same parameters to the same endpoint and parse the reply the same
     * way. requestRefresh replaces mItemList with the first page, and requestMore appends the next
     * page.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Restarts paging at offset 0, so the first page is requested again.
            skip = 0;
            RequestQueue queue = NETWORK.requestQueue(getContext());
            String url = host + "inversiones/ganancias";
            Log.e("URL", url);

            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                // The reply can arrive after the fragment is detached, when getActivity and
                // getResources are no longer usable, so such replies are dropped.
                if (!isAdded()) return;
                try {
                    JSONObject jsonResult = new JSONObject(response);
                    // Flattens the top-level reply to strings. This is why "transactions" is
                    // parsed again below from its text form.
                    Iterator<String> iterator = jsonResult.keys();
                    Map<String, String> result = new HashMap<String, String>();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        result.put(key, jsonResult.getString(key));
                    }

                    // Any status other than "OK" counts as a failure, and the server's "error"
                    // text is shown in a toast.
                    if (result.get("status").equals("OK")) {
                        // With limit 20, each OK reply moves skip forward by 20, for example 0 to
                        // 20 and then 20 to 40.
                        skip += limit;

                        JSONArray jsonArray = new JSONArray(result.get("transactions"));
                        List<Ganancia> newItems = fillList(jsonArray);
                        // Clears the list before adding the new items, so a refresh replaces
                        // earlier pages instead of appending to them.
                        mItemList.clear();
                        mItemList.addAll(newItems);
                        getHeaderAdapter().notifyDataSetChanged();

                        // A short page, for example 7 items when limit is 20, marks the end of the
                        // list. A full page of 20 leaves more loading possible.
                        if (newItems.size() < limit) {
                            // The super calls run the InteractionListener implementations, not the
                            // overrides in this class that send requests.
                            super.requestComplete();

                        } else {
                            super.requestMore();
                        }

                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // Unparseable reply text is reported as a failure with the generic connection
                    // error message.
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    // Volley calls getParams when it builds the request body. So the token, limit
                    // and skip values are read at send time, not when the request object is
                    // created.
                    map.put("token", usuario.getAuthToken());
                    map.put("limit", String.valueOf(limit));
                    map.put("skip", String.valueOf(skip));
                    return map;
                }
            };

            // Zero retries, so a failed attempt goes directly to the error listener, which reports
            // requestFailure.
            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
            queue.add(request);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = NETWORK.requestQueue(getContext());
            String url = host + "inversiones/ganancias";

            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                if (!isAdded()) return;
                try {
                    JSONObject jsonResult = new JSONObject(response);
                    Iterator<String> iterator = jsonResult.keys();
                    Map<String, String> result = new HashMap<String, String>();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        result.put(key, jsonResult.getString(key));
                    }

                    if (result.get("status").equals("OK")) {
                        skip += limit;

                        JSONArray jsonArray = new JSONArray(result.get("transactions"));
                        List<Ganancia> newItems = fillList(jsonArray);
                        // Appends the new page after the rows already loaded, then notifies the
                        // adapter.
                        mItemList.addAll(newItems);
                        getHeaderAdapter().notifyDataSetChanged();

                        // Uses the same end-of-list rule as requestRefresh: fewer than limit items
                        // means there are no further pages.
                        if (newItems.size() < limit) {
                            super.requestComplete();

                        } else {
                            super.requestMore();
                        }

                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    map.put("token", usuario.getAuthToken());
                    map.put("limit", String.valueOf(limit));
                    map.put("skip", String.valueOf(skip));
                    return map;
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
            queue.add(request);
        }
    }
}
