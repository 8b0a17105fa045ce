/*
 * Shows a paged list of users fetched from the "network/directos/viejos" endpoint and lets the
 * logged-in user pay an activation for one of them, either from a fiat balance or from a USDT
 * wallet. onCreate reads the session token and API host. The adapter renders each User through
 * ItemViewHolder, and ItemInteractionListener fetches pages of `limit` users, replacing or
 * extending mItemList. Tapping a row opens showPaymentMethods, which leads to one of two
 * confirmation dialogs. Both dialogs end in payWithSaldo, whose success dismisses the matching
 * dialog and reloads from the first page.
 */
package ec.unomas.network.activar;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import ec.unomas.network.models.Network;
import ec.unomas.network.models.Profile;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.DragDistanceConverterEg;
import ec.unomas.network.utils.RecyclerFragment;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.Utils;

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
 * A list screen of User rows built on RecyclerFragment, which supplies the refresh layout, the
 * header adapter and the paging callbacks used below.
 */
public class RenovarPatrocinadosFragment extends RecyclerFragment<User> {

  private String host;
  private FragmentActivity activity;
  private ProgressDialog progressDialog;
  private FragmentManager fm;

  /**
   * Backing list for the rows; the fetch callbacks and search change this same instance in place
   * and then notify the header adapter.
   */
  private List<User> mItemList = new ArrayList<>();
  private NETWORK unomas;
  /**
   * Page size sent to the server and used to decide whether a page was the last one; skip is the
   * server offset of the next page.
   */
  private int limit = 20;
  private int skip = 0;

  private String s3;
  /**
   * Holds only the session user's id and auth token; the token is sent as "token" with every
   * request in this class.
   */
  private User usuario = new User();
  SessionManager session;
  /**
   * Filled by loadSaldoUsdt from the server's "usdt" and "trx" fields; both start at 0.0 so they
   * are never null.
   */
  private Double saldo_usdt, saldo_trx;
  /**
   * Kept as fields so payWithSaldo can dismiss whichever dialog started the payment.
   */
  private MaterialDialog confirmTransactionDialog, confirmUsdtTransactionDialog;

  public static RenovarPatrocinadosFragment newInstance() {
    return new RenovarPatrocinadosFragment();
  }

  public RenovarPatrocinadosFragment() {
    // Sets defaults so the balances and the s3 prefix have values before onCreate or a balance
    // reply replaces them.
    this.saldo_usdt = this.saldo_trx = 0.0;
    this.s3 = "";
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.unomas = ((NETWORK) this.getActivity().getApplication());
    // Registers this instance on the application object so code holding that object can reach the
    // fragment, for example to call reload or search.
    this.unomas.renovarPatrocinadosFragment = this;

    session = new SessionManager(this.getActivity().getApplicationContext());
    // Session details are keyed by "_id" and "auth_token"; only these two are copied into usuario.
    HashMap<String, String> user = session.getUserDetails();
    this.usuario.setId(user.get("_id"));
    this.usuario.setAuthToken(user.get("auth_token"));

    this.activity = this.getActivity();
    // s3 is the base prefix for avatar URLs, and host is the prefix every endpoint path is
    // appended to.
    this.s3 = getString(R.string.s3);
    this.host = this.getString(R.string.api_url);
  }

  @Override
  protected RecyclerView.LayoutManager onCreateLayoutManager() {
    return new LinearLayoutManager(this.getActivity());
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    this.fm = getActivity().getSupportFragmentManager();

    // Hands mItemList to the adapter; later updates mutate this list and call notifyDataSetChanged
    // rather than handing over a new list.
    this.getOriginAdapter().setItemList(this.mItemList);
    this.getHeaderAdapter().notifyDataSetChanged();
    this.getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
  }

  @Override
  public RecyclerListAdapter createAdapter() {
    return new RecyclerListAdapter() {

      {
        // Registers ItemViewHolder as the row type for every User item.
        addViewType(User.class, group -> new ItemViewHolder(group));
      }
    };
  }

  @Override
  protected RecyclerFragment<User>.InteractionListener createInteraction() {
    return new ItemInteractionListener();
  }

  /**
   * Restarts paging from offset 0 with a fresh listener; requestRefresh also resets skip, so the
   * list is replaced by the first page.
   */
  public void reload() {
    this.skip = 0;
    new ItemInteractionListener().requestRefresh();
  }

  public void search(String valor) {
    // An empty query restores the full list from the server, because filtering below removes rows
    // from mItemList itself.
    if (valor.equals("")) {
      this.reload();
    } else {
      // Walks backwards so that removing index i does not shift entries not yet checked. Example:
      // ["Ana Paz", "Luis Mora"] with "ANA" keeps only "Ana Paz", since both sides are lowercased.
      for (int i = this.mItemList.size() - 1; i >= 0; i--) {
        if(!this.mItemList.get(i).getFullname().toLowerCase().contains(valor.toLowerCase())){
          this.mItemList.remove(i);
        }
      }
      this.getHeaderAdapter().notifyDataSetChanged();
    }
  }

  /**
   * Converts each JSON object into a User with a Profile and a Network. Every value is first read
   * as a string (a number 12.5 becomes "12.5"), then the numeric fields are parsed back with
   * Double.parseDouble. A JSONException stops the loop and returns the users built so far. A
   * missing rank, puntos_left or puntos_right key ends in a NullPointerException rather than a
   * JSONException.
   */
  private List<User> fillList(JSONArray registros) {
    List<User> lista = new ArrayList<User>();
    try {
      for (int i=0; i<registros.length(); i++) {
        JSONObject registro = registros.getJSONObject(i);
        Iterator<String> iteratorObj = registro.keys();
        Map<String,String> mapJson = new HashMap<String, String>();
        String keyStr;

        while (iteratorObj.hasNext()) {
          keyStr = iteratorObj.next();
          mapJson.put(keyStr, registro.getString(keyStr));
        }

        User f = new User();
        f.setId(mapJson.get("id"));
        f.setFirstName(mapJson.get("first_name"));
        f.setLastName(mapJson.get("last_name"));
        f.setUsername(mapJson.get("username"));
        f.setEmail(mapJson.get("email"));

        Profile p = new Profile();
        p.setAvatar(mapJson.get("avatar"));
        p.setGender(mapJson.get("gender"));
        p.setPhone(mapJson.get("phone"));
        p.setRank(Double.parseDouble(Objects.requireNonNull(mapJson.get("rank"))));
        f.setProfile(p);

        Network n = new Network();
        n.setCode(mapJson.get("code"));
        n.setLado(mapJson.get("lado"));
        n.setPuntosLeft(Double.parseDouble(mapJson.get("puntos_left")));
        n.setPuntosRight(Double.parseDouble(mapJson.get("puntos_right")));
        n.setCreated(mapJson.get("created_at"));
        f.setNetwork(n);

        lista.add(f);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return lista;
  }

  public void showProgress(String message) {
    // Builds a new non-cancelable, indeterminate dialog each time; payWithSaldo relies on this
    // field holding the latest one so both of its callbacks can dismiss it.
    this.progressDialog = new ProgressDialog(this.activity, R.style.ProgressDialog);
    this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    this.progressDialog.setIndeterminate(true);
    this.progressDialog.setMessage(message);
    this.progressDialog.setCancelable(false);
    this.progressDialog.setCanceledOnTouchOutside(false);
    this.progressDialog.show();
  }

  /**
   * Offers the fiat and USDT options. The tapped label is compared with the same string resources
   * to pick a route, so the labels decide which confirmation dialog opens.
   */
  private void showPaymentMethods(User u) {

    ArrayList<String> methods = new ArrayList<>();
    methods.add(getResources().getString(R.string.saldo_del_monedero_fiat));
    methods.add(getResources().getString(R.string.pay_from_usdt_wallet));

    new MaterialDialog.Builder(this.activity)
        .title(getResources().getString(R.string.pagar_mediante))
        .items(methods)
        .itemsCallback((dialog, view, which, text) -> {
          if (text.equals(getResources().getString(R.string.pay_from_usdt_wallet))) {
            confirmPayWithUsdt(u);
          } else if (text.equals(getResources().getString(R.string.saldo_del_monedero_fiat))) {
            confirmPayWithSaldo(u);
          }
        })
        .negativeText(R.string.action_close)
        .show();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  private void confirmPayWithUsdt(User u) {
    // The assignment inside the expression stores the built dialog in confirmUsdtTransactionDialog
    // for later lookups and dismissal, while the chained findViewById fetches the amount view.
    // With autoDismiss off, the dialog stays open after Pay until cancel is pressed or a
    // successful payment dismisses it.
    final View valorView = (this.confirmUsdtTransactionDialog = new MaterialDialog.Builder(this.activity)
        .title(getResources().getString(R.string.confirm_transaction))
        .customView(R.layout.content_wallet_payment, true)
        .autoDismiss(false)
        .cancelable(false)
        .positiveText(R.string.pay)
        .onPositive((dialog, action) -> {
          // Uses the trimmed password both for the empty check and for the value sent, and routes
          // the payment with currency "USDT".
          EditText passwordView = (EditText) dialog.findViewById(R.id.password);
          if (!passwordView.getText().toString().trim().isEmpty()) {
            this.payWithSaldo(u, passwordView.getText().toString().trim(), "USDT");
          } else {
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
          }
        })
        .negativeText(R.string.cancel)
        .onNegative((dialog, action) -> dialog.dismiss())
        .build())
        .findViewById(R.id.valor);

    TextView saldoTrxView = (TextView) this.confirmUsdtTransactionDialog.findViewById(R.id.saldo_trx);
    // The TRX balance view is made visible here; its text is filled in later by loadSaldoUsdt.
    saldoTrxView.setVisibility(View.VISIBLE);

    ((TextView) valorView).setText(new BigDecimal(5).setScale(2, RoundingMode.HALF_UP).toString() + " USDT");

    // The total row is hidden in this dialog; the amount shown is the fixed value 5, scaled to two
    // decimals as "5.00 USDT".
    TextView totalView = (TextView) this.confirmUsdtTransactionDialog.findViewById(R.id.total);
    totalView.setVisibility(View.GONE);

    EditText passField = (EditText) this.confirmUsdtTransactionDialog.findViewById(R.id.password);

    ImageView showPassBtn = (ImageView) this.confirmUsdtTransactionDialog.findViewById(R.id.show_pass);
    // Toggles between masked and plain password text; the check compares against the shared
    // PasswordTransformationMethod instance.
    showPassBtn.setOnClickListener(v -> {
      if (passField.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
        passField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      } else {
        passField.setTransformationMethod(PasswordTransformationMethod.getInstance());
      }
    });

    this.confirmUsdtTransactionDialog.show();

    // The balances are requested after the dialog is shown, so the balance views fill in when the
    // reply arrives. The views are looked up on confirmUsdtTransactionDialog, which must already
    // be assigned.
    this.loadSaldoUsdt();
  }

  /**
   * Posts the token with type "user". On "OK" it stores both balances and writes them, with their
   * currency suffixes, into the open USDT dialog. A non-OK reply shows the server's "error" text,
   * and a network error leaves the views unchanged.
   */
  private void loadSaldoUsdt() {
    String url = this.host + "wallet/usdt/saldo";
    RequestQueue MyRequestQueue = NETWORK.requestQueue(this.activity);
    StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
      try {
        JSONObject respuesta = new JSONObject(response);
        Iterator<String> iteratorObj = respuesta.keys();
        Map<String,String> mapJson = new HashMap<String, String>();
        String keyStr;

        while (iteratorObj.hasNext()) {
          keyStr = iteratorObj.next();
          mapJson.put(keyStr, respuesta.getString(keyStr));
        }
        
        if (mapJson.get("status").equals("OK")) {
          saldo_usdt = Double.parseDouble(mapJson.get("usdt"));
          saldo_trx = Double.parseDouble(mapJson.get("trx"));
          TextView saldoUsdtView = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.saldo);
          saldoUsdtView.setText(mapJson.get("usdt") + " USDT");

          TextView saldoTrxView = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.saldo_trx);
          saldoTrxView.setText(mapJson.get("trx") + " TRX");

        } else {
          Toast.makeText(activity.getApplicationContext(), mapJson.get("error"), Toast.LENGTH_SHORT).show();
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }, error -> {
    }) {
      protected Map<String, String> getParams() {
        Map<String, String> MyData = new HashMap<String, String>();
        MyData.put("token", usuario.getAuthToken());
        MyData.put("type", "user");
        return MyData;
      }
    };
    // DefaultRetryPolicy(0, 0, 0) gives a zero timeout value and zero retries, so Volley sends the
    // request once and does not resend it on failure.
    MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
    MyRequestQueue.add(MyStringRequest);
  }

  private void confirmPayWithSaldo(User u) {
    // A password input dialog for the fiat path; autoDismiss(false) keeps it open after the
    // callback so payWithSaldo can dismiss it only on success.
    this.confirmTransactionDialog = new MaterialDialog.Builder(this.activity)
        .title(R.string.pay_with_saldo_del_monedero)
        .content(R.string.input_password)
        .autoDismiss(false)
        .positiveText(R.string.pay)
        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
        .input(R.string.prompt_password, R.string.empty, (dialog, input) -> {
          // The empty check runs on the raw input, while the trimmed text is what gets sent with
          // currency "USD".
          if (!input.toString().isEmpty()) {
            this.payWithSaldo(u, input.toString().trim(), "USD");
          } else {
            Toast.makeText(this.getActivity().getApplicationContext(), this.getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
          }
        })
        .show();
  }

  /**
   * Shared by both payment paths. It shows a progress dialog and posts the token, plan_id "9", the
   * target user's id, the password and the currency to "buy/activacion". The progress dialog is
   * dismissed in both the success and error callbacks. On a non-OK status the confirmation dialog
   * stays open, so the user can retry with another password.
   */
  private void payWithSaldo(User u, String pass, String moneda) {
    showProgress(getResources().getString(R.string.paying));
    String url = this.host + "buy/activacion";
    Log.e("URL", url);
    RequestQueue MyRequestQueue = NETWORK.requestQueue(activity);
    StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
      progressDialog.dismiss();
      try {
        JSONObject respuesta = new JSONObject(response);
        Iterator<String> iteratorObj = respuesta.keys();
        Map<String, String> mapJson = new HashMap<String, String>();
        String keyStr;

        while (iteratorObj.hasNext()) {
          keyStr = iteratorObj.next();
          mapJson.put(keyStr, respuesta.getString(keyStr));
        }

        if (mapJson.get("status").equals("OK")) {
          Toast.makeText(this.activity.getApplicationContext(), getResources().getString(R.string.activated), Toast.LENGTH_SHORT).show();
          // The currency picks the dialog to close: "USD" closes the fiat dialog, and any other
          // value closes the USDT dialog.
          if (moneda.equals("USD")) {
            this.confirmTransactionDialog.dismiss();
          } else {
            this.confirmUsdtTransactionDialog.dismiss();
          }
          // Reloads from the first page so the list reflects the activation the server just
          // recorded.
          this.reload();
        } else {
          Toast.makeText(activity.getApplicationContext(), mapJson.get("error"), Toast.LENGTH_SHORT).show();
        }

      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }, error -> {
      progressDialog.dismiss();
      Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
    }) {
      protected Map<String, String> getParams() {
        Map<String, String> MyData = new HashMap<String, String>();
        MyData.put("token", usuario.getAuthToken());
        MyData.put("plan_id", "9");
        MyData.put("user_id", u.getId());
        MyData.put("password", pass);
        MyData.put("moneda", moneda);
        return MyData;
      }
    };
    MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
    MyRequestQueue.add(MyStringRequest);
  }

  /**
   * Inflates list_frontales once per holder and caches its child views in the nested ViewHolder,
   * so bind only sets values.
   */
  class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {

    private final ViewHolder holder = new ViewHolder();

    ItemViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(getActivity())
          .inflate(R.layout.list_frontales, parent, false));

      this.holder.item = itemView.findViewById(R.id.item);
      this.holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
      this.holder.name = itemView.findViewById(R.id.name);
      this.holder.rango = itemView.findViewById(R.id.rango);
      this.holder.puntos = itemView.findViewById(R.id.puntos);
      this.holder.side = itemView.findViewById(R.id.side);
    }

    @Override
    public void bind(User item, int position) {
      this.holder.user = item;
      this.holder.name.setText(item.getFullname().toUpperCase());
      // The "rango" view shows how long ago the network entry was created, as formatted by
      // Utils.timeAgo, and not a rank.
      this.holder.rango.setText(Utils.timeAgo(item.getNetwork().getCreated()));

      // Sums both point counts and formats them with grouping and two decimals. Example: 1200.5 +
      // 300 becomes "1,500.50 PTS" in an English locale.
      Double total_puntos = item.getNetwork().getPuntosLeft() + item.getNetwork().getPuntosRight();
      this.holder.puntos.setText(String.format("%,.2f", total_puntos) + " PTS");

      // A side of "L" is shown as "A", and any other value as "B".
      String lado = item.getNetwork().getLado().equals("L") ? "A" : "B";
      this.holder.side.setText(lado);

      // A non-empty avatar name is loaded from s3 + "/avatars/" + name, with a placeholder and a
      // male fallback image on error. An empty name picks the male image for gender "m" and the
      // female image otherwise.
      if (!item.getProfile().getAvatar().equals("")) {
        Picasso.get()
            .load(s3 + "/avatars/" + item.getProfile().getAvatar())
            .placeholder(R.drawable.baseline_timelapse_white_48)
            .error(R.mipmap.avatar_male)
            .config(Bitmap.Config.RGB_565)
            .fit()
            .centerCrop()
            .into(this.holder.avatar);
      } else {
        if (item.getProfile().getGender().equals("m")) {
          Picasso.get().load(R.mipmap.avatar_male).into(this.holder.avatar);
        } else {
          Picasso.get().load(R.mipmap.avatar_female).into(this.holder.avatar);
        }
      }

      // The listener is set again on every bind so it captures the item currently shown, since
      // holders are reused across positions.
      holder.item.setOnClickListener(v -> showPaymentMethods(item));

    }

    class ViewHolder {
      User user;
      RelativeLayout item;
      ImageView avatar;
      TextView name, rango, puntos, side;
    }
  }

  /**
   * Drives paging. requestRefresh replaces mItemList with the first page, and requestMore appends
   * the next one. Both advance skip by limit only on an "OK" reply. Example: a refresh sends skip
   * 0 and receives 20 rows, so skip becomes 20. A following requestMore sends skip 20 and receives
   * 7 rows, so skip becomes 40 and paging completes.
   */
  private class ItemInteractionListener extends RecyclerFragment<User>.InteractionListener {

    @Override
    public void requestRefresh() {
      // Resetting skip here makes every refresh start from the first page, whoever triggers it.
      skip = 0;
      RequestQueue MyRequestQueue = NETWORK.requestQueue(activity);
      String url = host + "network/directos/viejos";
      Log.e("URL", url);
      StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
        try {
          JSONObject respuesta = new JSONObject(response);
          Iterator<String> iteratorObj = respuesta.keys();
          Map<String,String> mapJson = new HashMap<String, String>();
          String keyStr;

          while (iteratorObj.hasNext()) {
            keyStr = iteratorObj.next();
            mapJson.put(keyStr, respuesta.getString(keyStr));
          }

          // The "directos" value was read as a string above, so it is parsed again here as a JSON
          // array.
          if (mapJson.get("status").equals("OK")) {
            skip += limit;
            JSONArray jsonarray = new JSONArray(mapJson.get("directos"));
            List<User> list = fillList(jsonarray);
            // Clears the list before adding so a refresh replaces the rows instead of appending to
            // them.
            mItemList.clear();
            mItemList.addAll(list);
            getHeaderAdapter().notifyDataSetChanged();
            // A page shorter than limit ends paging through requestComplete; a full page calls the
            // superclass requestMore instead.
            if (list.size() < limit) {
              super.requestComplete();
            } else {
              super.requestMore();
            }
          } else {
            super.requestFailure();
            Toast.makeText(getActivity(), mapJson.get("error"), Toast.LENGTH_SHORT).show();
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
      }, error -> {
        super.requestFailure();
      }) {
        // Volley calls getParams when it builds the request body, so skip is read at send time
        // rather than when this request object is created.
        protected Map<String, String> getParams() {
          Map<String, String> MyData = new HashMap<String, String>();
          MyData.put("token", usuario.getAuthToken());
          MyData.put("limit", String.valueOf(limit));
          MyData.put("skip", String.valueOf(skip));
          return MyData;
        }
      };
      MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
      MyRequestQueue.add(MyStringRequest);

    }

    @Override
    public void requestMore() {

      RequestQueue MyRequestQueue = NETWORK.requestQueue(activity);
      String url = host + "network/directos/viejos";
      StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
        try {
          JSONObject respuesta = new JSONObject(response);
          Iterator<String> iteratorObj = respuesta.keys();
          Map<String,String> mapJson = new HashMap<String, String>();
          String keyStr;

          while (iteratorObj.hasNext()) {
            keyStr = iteratorObj.next();
            mapJson.put(keyStr, respuesta.getString(keyStr));
          }

          if (mapJson.get("status").equals("OK")) {
            skip += limit;
            JSONArray jsonarray = new JSONArray(mapJson.get("directos"));
            List<User> list = fillList(jsonarray);
            // Appends rather than replaces, so earlier pages stay in place and new rows follow
            // them.
            mItemList.addAll(list);
            getHeaderAdapter().notifyDataSetChanged();
            if (list.size() < limit) {
              super.requestComplete();
            } else {
              super.requestMore();
            }
          } else {
            super.requestFailure();
            Toast.makeText(getActivity(), mapJson.get("error"), Toast.LENGTH_SHORT).show();
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
      }, error -> {
        // A network error reports failure to the base class and leaves skip and the list
        // unchanged, so the same offset is requested on the next attempt.
        super.requestFailure();
      }) {
        protected Map<String, String> getParams() {
          Map<String, String> MyData = new HashMap<String, String>();
          MyData.put("token", usuario.getAuthToken());
          MyData.put("limit", String.valueOf(limit));
          MyData.put("skip", String.valueOf(skip));
          return MyData;
        }
      };
      MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
      MyRequestQueue.add(MyStringRequest);
    }
  }
}
