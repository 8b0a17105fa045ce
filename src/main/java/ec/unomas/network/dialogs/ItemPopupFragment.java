/*
 * Fetches one item of a business from the API and shows it in a dialog, with the business logo and
 * name, the item's title, HTML description, points, price with any discount, and its first image.
 * onCreateView rebuilds the user from the stored session, reads the business and item ids from the
 * arguments, binds the views and starts loadItem. loadItem posts the auth token. On an OK status
 * it parses the nested JSON for the business, business type, item, category, product type, unit
 * and images into model objects and passes the item to fillItem. fillItem fills the views and
 * schedules a delayed runnable that loads the image at the laid-out width. The fragment registers
 * itself on the application object and stores the tapped item there before opening the slider.
 */
package ec.unomas.network.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.SliderActivity;
import ec.unomas.network.models.AssetCategory;
import ec.unomas.network.models.Business;
import ec.unomas.network.models.BusinessType;
import ec.unomas.network.models.City;
import ec.unomas.network.models.Image;
import ec.unomas.network.models.Item;
import ec.unomas.network.models.Unidad;
import ec.unomas.network.models.User;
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

public class ItemPopupFragment extends DialogFragment
{
    private FragmentManager fm;
    private ScrollView scrollView;
    private CircularImageView _logo;
    private TextView _name;
    private TextView _activity;
    private ImageButton _closeBtn;
    private TextView _header_text;
    private TextView _description;
    private TextView _price;
    private TextView _puntos;
    private TextView _desc_price;
    private ImageView _image;
    private LinearLayout _wrapper;
    private RelativeLayout _imageWrapper;

    /**
     * Loading indicator that showProgress swaps with scrollView, so only one of the two is visible
     * at a time.
     */
    private View mProgressView;

    /**
     * Application object, used to reach the shared request queue and to pass this fragment and the
     * tapped item to other screens.
     */
    private NETWORK unomas;
    private FragmentActivity activity;

    SessionManager session;
    private User usuario;

    private String host;
    private String s3;

    /**
     * Filled from the "id" and "biz_id" arguments in onCreateView and used only to build the
     * request URL.
     */
    private String _item_id;
    private String _biz_id;

    /**
     * Set by fillItem before the runnable is posted, so the runnable always reads a parsed item
     * rather than null.
     */
    private Item currentItem;

    /**
     * Delays the image load in runnable until the layout has been measured.
     */
    private Handler handler = new Handler();

    /**
     * Starts with an empty User whose id, token, group, city and coordinates onCreateView fills
     * from the session.
     */
    public ItemPopupFragment() {
        this.usuario = new User();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL,R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_popup, container, false);

        unomas = (NETWORK) getActivity().getApplication();
        // Registers this instance on the application so code holding the application can reach the
        // open popup.
        unomas.itemPopupFragment = this;

        fm = getFragmentManager();

        session = new SessionManager(getActivity().getApplicationContext());

        final HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getGroup().setName(user.get("group_name"));
        City city = new City();
        city.setId(user.get("city_id"));
        usuario.getProfile().setCity(city);
        usuario.getProfile().setLat(Float.parseFloat(user.get("lat")));
        usuario.getProfile().setLng(Float.parseFloat(user.get("lng")));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        activity = getActivity();
        _item_id = getArguments().getString("id");
        _biz_id = getArguments().getString("biz_id");

        scrollView = view.findViewById(R.id.scrollView);

        mProgressView = view.findViewById(R.id.loading_progress);

        _logo = view.findViewById(R.id.logo);
        _name = view.findViewById(R.id.name);
        _activity = view.findViewById(R.id.activity);
        _closeBtn = view.findViewById(R.id.closeBtn);
        _header_text = view.findViewById(R.id.header_text);
        _description = view.findViewById(R.id.description);
        _price = view.findViewById(R.id.price);
        _puntos = view.findViewById(R.id.puntos);
        _desc_price = view.findViewById(R.id.desc_price);
        _image = view.findViewById(R.id.image);
        _wrapper = view.findViewById(R.id.wrapper);
        _imageWrapper = view.findViewById(R.id.imageWrapper);

        // Only the close button dismisses explicitly, and it does so through
        // DialogFragment.dismiss.
        _closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs after every view is bound, because the response callbacks write into those views.
        loadItem();

        return view;
    }

    /**
     * Passing true hides the scroll view and shows the loader, and false does the reverse. Any
     * exception, for example from getResources once the fragment is detached, is ignored so a late
     * call does nothing.
     */
    public void showProgress(final boolean show) {
        try {
            // On API 13 and up both views fade over the short system animation time. Visibility is
            // set before the fade and again when it ends, so the final state holds whether or not
            // the animation runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                scrollView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }catch (Exception e) {}
    }

    /**
     * Sends one POST for the item and hides the loader in both the success and the error callback.
     * Only an OK status leads to fillItem, and every other outcome shows a toast.
     */
    public void loadItem() {
        showProgress(true);

        RequestQueue queue = NETWORK.requestQueue(activity);

        // With biz_id 7 and id 42 the path is host followed by business/7/items/42, so host itself
        // must end with the path separator.
        String url = host+"business/"+_biz_id+"/items/"+_item_id;
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST,url, response -> {
            // The response can arrive after the dialog is dismissed. Returning here avoids
            // touching views and resources of a fragment that is no longer attached.
            if (!isAdded()) return;
            showProgress(false);
            try {
                JSONObject json_response = new JSONObject(response);

                // Flattens the top-level keys into strings. Nested objects such as "biz" and
                // "item" stay as JSON text and are parsed again below.
                Iterator<String> iterator = json_response.keys();
                Map<String, String> reply = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    reply.put(key, json_response.getString(key));
                }

                if(reply.get("status").equals("OK")){

                    // Business fields are read by key, and a missing key gives null to the setter.
                    JSONObject biz_json = new JSONObject(reply.get("biz"));

                    iterator = biz_json.keys();
                    Map<String, String> bizData = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        bizData.put(key, biz_json.getString(key));
                    }

                    Business business = new Business();
                    business.setId(bizData.get("id"));
                    business.setLogo(bizData.get("logo"));
                    business.setImage(bizData.get("image"));
                    business.setName(bizData.get("name"));
                    business.setActivity(bizData.get("activity"));
                    business.setDescription(bizData.get("description"));
                    business.setRuc(bizData.get("ruc"));
                    business.setAccount(bizData.get("account"));
                    business.setAddress(bizData.get("address"));
                    business.setEmail(bizData.get("email"));
                    business.setPhone(bizData.get("phone"));
                    business.setFacebook(bizData.get("facebook"));
                    business.setTwitter(bizData.get("twitter"));
                    business.setYoutube(bizData.get("youtube"));
                    business.setGooglePlus(bizData.get("google_plus"));
                    business.setInstagram(bizData.get("instagram"));
                    business.setWhatsapp(bizData.get("whatsapp"));
                    // Coordinates, rank, costs and followers are numeric fields, and parsing them
                    // throws if the server sends anything else.
                    business.setLat(Double.parseDouble(bizData.get("lat")));
                    business.setLng(Double.parseDouble(bizData.get("lng")));
                    business.setMoneda(bizData.get("moneda"));
                    business.setCurrency(bizData.get("currency"));

                    // Home delivery and card payment are true only for the exact string "SI".
                    // Verified, 24/7, chat and buy are true only for "1", and any other value
                    // gives false.
                    business.setHomeDelivery(bizData.get("home_delivery").equals("SI"));
                    business.setTakesCc(bizData.get("takes_cc").equals("SI"));
                    business.setVerified(bizData.get("verified").equals("1"));
                    business.setWh247(bizData.get("wh247").equals("1"));
                    business.setEnableChat(bizData.get("enable_chat").equals("1"));
                    business.setEnableBuy(bizData.get("enable_buy").equals("1"));
                    business.setRank(Double.parseDouble(bizData.get("rank")));
                    business.setCostoLocal(Double.parseDouble(bizData.get("costo_local")));
                    business.setCostoInterprovincial(Double.parseDouble(bizData.get("costo_interprovincial")));
                    business.setFollowers(Integer.parseInt(bizData.get("followers")));

                    City city = new City();
                    city.setId(bizData.get("city_id"));
                    business.setCity(city);

                    // The business type arrives nested inside biz, so its text is parsed and
                    // flattened the same way.
                    JSONObject business_type_json = new JSONObject(bizData.get("business_type"));

                    iterator = business_type_json.keys();
                    Map<String, String> typeData = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        typeData.put(key, business_type_json.getString(key));
                    }

                    BusinessType businessType = new BusinessType();
                    businessType.setId(typeData.get("id"));
                    businessType.setCode(typeData.get("code"));
                    businessType.setName(typeData.get("name"));
                    businessType.setPrice(Double.parseDouble(typeData.get("price")));

                    business.setBusinessType(businessType);

                    JSONObject item_json = new JSONObject(reply.get("item"));

                    iterator = item_json.keys();
                    Map<String, String> itemData = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        itemData.put(key, item_json.getString(key));
                    }

                    Item item = new Item();
                    item.setId(itemData.get("id"));

                    // Category, product type and unit are each nested objects inside the item and
                    // are parsed in turn.
                    JSONObject category_json = new JSONObject(itemData.get("category"));

                    iterator = category_json.keys();
                    Map<String, String> categoryData = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        categoryData.put(key, category_json.getString(key));
                    }

                    AssetCategory assetCategory = new AssetCategory();
                    assetCategory.setId(categoryData.get("id"));
                    assetCategory.setName(categoryData.get("name"));
                    item.setCategory(assetCategory);

                    JSONObject product_type_json = new JSONObject(itemData.get("product_type"));

                    iterator = product_type_json.keys();
                    Map<String, String> productTypeData = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        productTypeData.put(key, product_type_json.getString(key));
                    }

                    // Only the product type's name is kept on the item.
                    item.setProductType(productTypeData.get("name"));

                    JSONObject unidad_json = new JSONObject(itemData.get("unidad"));

                    iterator = unidad_json.keys();
                    Map<String, String> unidadData = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        unidadData.put(key, unidad_json.getString(key));
                    }

                    Unidad unidad = new Unidad();
                    unidad.setId(unidadData.get("id"));
                    unidad.setName(unidadData.get("name"));
                    item.setUnidad(unidad);

                    item.setCode(itemData.get("code"));
                    item.setName(itemData.get("name"));
                    item.setDescription(itemData.get("description"));
                    item.setPdf(itemData.get("pdf"));
                    item.setCosto(Double.parseDouble(itemData.get("costo")));
                    item.setPrecioVenta(Double.parseDouble(itemData.get("precio_venta")));
                    item.setPuntos(Double.parseDouble(itemData.get("puntos")));
                    item.setDescuento(Double.parseDouble(itemData.get("descuento")));
                    item.setIva(Double.parseDouble(itemData.get("iva")));
                    item.setTax(itemData.get("tax"));

                    item.setCreatedAt(itemData.get("created_at"));

                    // "images" is an array of filenames. Each becomes an Image tagged with the
                    // item's id, and the runnable later loads the first one.
                    JSONArray imagesJSON = new JSONArray(itemData.get("images"));

                    List<Image> list_images = new ArrayList<>();
                    for(int j = 0 ; j < imagesJSON.length() ; j++){
                        Image image = new Image();
                        image.setPub_id(itemData.get("id"));
                        image.setFilename(imagesJSON.getString(j));
                        list_images.add(image);
                    }
                    item.setImages(list_images);

                    // parseBoolean gives true only for "true" in any letter case, so a missing or
                    // numeric value reads as false.
                    item.setFab(Boolean.parseBoolean(itemData.get("fab")));

                    item.setBusiness(business);

                    fillItem(item);
                }else{
                    // Shows the server's "error" text when the status is not OK.
                    Toast toast = Toast.makeText(activity, reply.get("error"), Toast.LENGTH_SHORT);
                    toast.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast toast = Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                toast.show();
            }
        }, error -> {
            // Volley error path, covering network failures and error responses, with the same
            // detach guard as the success path.
            if (!isAdded()) return;
            showProgress(false);
            Toast toast = Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
            toast.show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        // The policy set just above allows zero retries, so a failed attempt reaches the error
        // listener once and is not resent.
        queue.add(strReq);
    }

    /**
     * Loads the first image cropped to the wrapper's width and the image wrapper's layout height.
     * It runs after a delay because getWidth returns 0 before layout. Exceptions are ignored, so a
     * dismissed dialog simply skips the load.
     */
    private Runnable runnable =new Runnable(){
        public void run(){
            try{
                int business_ancho = _wrapper.getWidth();
                int h = _imageWrapper.getLayoutParams().height;
                // Shows a placeholder while loading and a fallback drawable on failure. centerCrop
                // fills the resized box exactly.
                if(currentItem.getImages().size() > 0)
                    Picasso.get().load(s3+"/photos/"+currentItem.getImages().get(0).getFilename()).placeholder(R.drawable.baseline_timelapse_white_48).error(R.drawable.placeholder).resize(business_ancho, h).centerCrop().into(_image);
                else
                    Picasso.get().load(R.drawable.placeholder).resize(business_ancho, h).into(_image);
            }catch(Exception ex){
            }
        }
    };

    /**
     * Fills every view from a fully parsed item and then schedules the image load. An
     * IllegalStateException, raised for example when the fragment is no longer attached, stops the
     * fill quietly.
     */
    private void fillItem(Item item){
        try {
            currentItem = item;

            // The logo is only requested when the business has a non-empty logo name. Otherwise
            // the view keeps its layout default.
            if (!item.getBusiness().getLogo().equals(""))
                Picasso.get().load(s3 + "/companies/" + item.getBusiness().getLogo()).placeholder(R.drawable.baseline_timelapse_black_48).error(R.drawable.baseline_blur_on_black_48).into(_logo);

            _name.setText(item.getBusiness().getName());
            _activity.setText(item.getBusiness().getActivity());
            _header_text.setText(item.getName().toUpperCase());

            // The description is HTML from the server and is rendered with its markup, not shown
            // as raw text.
            _description.setText(Html.fromHtml(item.getDescription()));
            if(item.getPuntos() > 0) {
                _puntos.setVisibility(View.VISIBLE);
                // Formats with grouping and two decimals in the default locale. In English, 1234.5
                // points shows as "1,234.50 PTS".
                _puntos.setText(String.format("%,.2f", item.getPuntos())+" PTS");
            } else
                _puntos.setVisibility(View.GONE);

            if (item.getPrecioVenta() > 0) {
                _price.setVisibility(View.VISIBLE);
                // Rounds half up to two places before adding the currency. For example, 19.5 shows
                // as "19.50" followed by the currency code.
                _price.setText(new BigDecimal(item.getPrecioVenta() ).setScale(2, RoundingMode.HALF_UP).toString() + " " + item.getBusiness().getCurrency());

                if (item.getDescuento() > 0) {

                    // With a discount the list price stays visible but struck through, and the
                    // discounted price appears in _desc_price.
                    _price.setPaintFlags(_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    // The sale price is treated as tax-inclusive only for "GRAVA IVA". With price
                    // 112 and iva 12 the base is 112 / 1.12 = 100.
                    double precioSinIva = item.getPrecioVenta();
                    if(item.getTax().equals("GRAVA IVA")) {
                        precioSinIva = item.getPrecioVenta() / ((item.getIva() / 100) + 1);
                    }

                    // The discount is a percentage of the base. With a 10 percent discount, 100
                    // becomes 90.
                    double precioProductoBase = precioSinIva - ((item.getDescuento() * precioSinIva) / 100);

                    double ivaProductoBase = 0;

                    // Tax is added back on the discounted base: 12 percent of 90 is 10.8, so the
                    // final price is 100.80. An untaxed item of 112 gets no tax, and 112 minus 10
                    // percent is also 100.80.
                    if(item.getTax().equals("GRAVA IVA"))
                        ivaProductoBase = ivaProductoBase + ((item.getIva() / 100) * precioProductoBase);

                    double precioFinal = precioProductoBase+ivaProductoBase;
                    _desc_price.setText(new BigDecimal(precioFinal ).setScale(2, RoundingMode.HALF_UP).toString() + " " + item.getBusiness().getCurrency());

                    _desc_price.setVisibility(View.VISIBLE);
                } else {
                    // Clears the strike-through flag so a price with no discount is drawn plain.
                    _price.setPaintFlags(_price.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    _desc_price.setVisibility(View.GONE);
                }
            } else {
                // A zero or negative sale price hides both price views, so nothing shows as free.
                _desc_price.setVisibility(View.GONE);
                _price.setVisibility(View.GONE);
            }

            // A tap on the image opens the slider only when images exist. The item is read back
            // from the view's tag and stored on the application, since SliderActivity gets only
            // the "item" type through the intent.
            if(item.getImages().size() > 0){
                _image.setTag(item);
                _image.setOnClickListener(view -> {
                    unomas.currentItem = (Item) view.getTag();
                    Intent next = new Intent(activity.getApplicationContext(), SliderActivity.class);
                    next.putExtra("type","item");
                    startActivity(next);
                });
            }

            // Waits 500 ms so the wrapper has been measured before the runnable reads its width.
            handler.postDelayed(runnable, 500);
        } catch (IllegalStateException ex){}
    }
}
