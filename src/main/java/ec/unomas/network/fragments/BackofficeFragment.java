/*
 * Shows the signed-in member's back-office dashboard: rank, left and right team counts and points,
 * dates, progress toward the next rank and a list of bonuses, plus actions to share referral
 * links, look up the sponsor, view a bonus points grid and download a presentation PDF.
 * onCreateView builds a partial User from the saved session, binds every view and wires its
 * listeners, then calls loadData, whose POST response fills those views and stores the sponsor
 * code that loadPatrocinador later needs. Each server call posts the session token through the
 * application's shared Volley queue with no retries. The response is flattened into a string map,
 * and nested objects and arrays are parsed again from their JSON text. The PDF download registers
 * a broadcast receiver at most once per view; it opens the finished file, and onDestroyView
 * unregisters it.
 */
package ec.unomas.network.fragments;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.network.MainActivity;
import ec.unomas.network.NETWORK;
import ec.unomas.network.R;
import ec.unomas.network.backoffice.AccionesActivity;
import ec.unomas.network.backoffice.ConyugeActivity;
import ec.unomas.network.backoffice.DeletedPointsActivity;
import ec.unomas.network.backoffice.ReportesActivity;
import ec.unomas.network.dialogs.TermsFragment;
import ec.unomas.network.models.Bono;
import ec.unomas.network.models.Country;
import ec.unomas.network.models.Info;
import ec.unomas.network.models.PuntosGrid;
import ec.unomas.network.models.Status;
import ec.unomas.network.models.User;
import ec.unomas.network.puntos.PuntosActivity;
import ec.unomas.network.utils.SessionManager;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds view references bound in onCreateView, which the asynchronous response handlers write into
 * later, so a request must not start before those fields are assigned.
 */
public class BackofficeFragment extends Fragment {

    /**
     * Created in onCreateView from the application context; supplies the stored user details, the
     * language for the ethics terms, and the group update when the account is reported as removed.
     */
    SessionManager session;
    /**
     * Base address for every endpoint path below, read from the api_url string resource; the paths
     * are appended directly, so the resource has to end with a separator.
     */
    private String host;
    /**
     * Most of these are filled only after the status response arrives; the link and points views
     * also carry click listeners that read the current text of codigo.
     */
    private TextView codigo,link_txt, link_left_txt, link_right_txt, rango, combo, plan, personas_izq, personas_der, puntos_izq,
            puntos_der, nuevos, puntos_personales, rango_recalificado, next_rango, max_puntos_izq, min_puntos_der,
            directos_requeridos, porcentaje, fecha_registro, fecha_activacion, fecha_desactivacion,fecha_rango,download_whitepaper;
    /**
     * s3 is the base for avatar and file paths; patrociandor_id starts empty and is set from the
     * status response, and loadPatrocinador does nothing while it is empty.
     */
    private String s3,patrociandor_id;
    /**
     * Replaced with a new adapter on each fillList call rather than updated in place.
     */
    private CustomListAdapter adapterNormal;
    /**
     * Only the token, gender, avatar, marital status and country code are filled, all from the
     * session, so other profile fields stay at whatever User sets by default.
     */
    private User usuario;
    /**
     * Shows the bonus rows built by fillList.
     */
    private ListView list_bonos;
    private TextView estado_txt;
    /**
     * Shared with showPuntosBonosBox, whose success and error listeners both dismiss the instance
     * stored here by showProgress.
     */
    private ProgressDialog progressDialog;
    /**
     * The application object, read in the removed branch of loadData to finish the stored main
     * activity.
     */
    private NETWORK unomas;
    /**
     * Cached in onCreateView; the request callbacks, dialogs and download code use it in place of
     * calling getActivity again.
     */
    private FragmentActivity activity;
    /**
     * Shows a check or a cross depending on the binario_activo flag in the status response.
     */
    private ImageView binario_activo;

    /**
     * Hidden until a status response succeeds, so the bonus points grid can only be opened after
     * data has loaded.
     */
    private ImageView pts_bonos;

    //barra de progreso
    private RoundCornerProgressBar rango_progress;

    /**
     * Gives the sponsor code and storage base non-null empty values and creates the User that
     * onCreateView fills, so later isEmpty and profile calls have objects to work on.
     */
    public BackofficeFragment(){
        patrociandor_id = "";
        s3 = "";
        usuario = new User();
    }

    /**
     * Builds the whole screen in one pass: it restores session data, chooses the avatar, binds
     * views, attaches listeners, and only then starts the status request that fills them.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_backoffice, container, false);
        // The cast requires the hosting application class to be NETWORK; loadData later reads its
        // mainActivity field.
        unomas = (NETWORK)getActivity().getApplication();
        //initialize variables
        session = new SessionManager(getActivity().getApplicationContext());
        // Each key read below must be present in the session map; a missing key gives null, which
        // reaches the string comparisons further down.
        HashMap<String, String> user = session.getUserDetails();
        // The token set here is sent as the token parameter by every request in this fragment.
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setGender(user.get("gender"));
        usuario.getProfile().setAvatar(user.get("avatar"));
        usuario.getProfile().setEstadoCivil(user.get("estado_civil"));
        Country country = new Country();
        country.setCode(user.get("country_code"));
        usuario.getProfile().setCountry(country);
        // Avatar images are loaded from this base plus the avatars folder plus the stored file
        // name.
        s3 = getString(R.string.s3);
        CircularImageView avatar = (CircularImageView)view.findViewById(R.id.avatar);
        // A non-empty avatar name loads the remote image, scaled to fit and center-cropped, with
        // RGB_565 to halve memory per pixel; an empty one falls back to a bundled image.
        if(!usuario.getProfile().getAvatar().equals("")){
            Picasso.get().load(s3+"/avatars/"+usuario.getProfile().getAvatar()).config(Bitmap.Config.RGB_565).fit().centerCrop().into(avatar);
        }else{
            // Only the exact value m selects the male placeholder; every other gender value,
            // including an empty one, gets the female image.
            if(usuario.getProfile().getGender().equals("m")){
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            }else{
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
            }
        }
        // Read before any request is built, because loadData, loadPatrocinador and
        // showPuntosBonosBox all prepend this value.
        host = getString(R.string.api_url);
        // Stored for the lambdas and callbacks, which run after onCreateView has returned.
        activity = getActivity();

        estado_txt = (TextView)view.findViewById(R.id.estado);
        list_bonos = (ListView)view.findViewById(R.id.list_bonos);
        rango = (TextView)view.findViewById(R.id.rango);
        combo = (TextView)view.findViewById(R.id.combo);
        plan = (TextView)view.findViewById(R.id.plan);
        codigo = (TextView)view.findViewById(R.id.codigo);
        nuevos = (TextView)view.findViewById(R.id.nuevos);
        pts_bonos = (ImageView)view.findViewById(R.id.pts_bonos);
        binario_activo = (ImageView)view.findViewById(R.id.binario_activo);
        personas_izq = (TextView)view.findViewById(R.id.personas_izq);
        personas_der = (TextView)view.findViewById(R.id.personas_der);
        puntos_izq = (TextView)view.findViewById(R.id.puntos_izq);
        puntos_der = (TextView)view.findViewById(R.id.puntos_der);
        puntos_personales = (TextView)view.findViewById(R.id.puntos_personales);
        rango_recalificado = (TextView)view.findViewById(R.id.rango_recalificado);
        next_rango = (TextView)view.findViewById(R.id.next_rango);
        max_puntos_izq = (TextView)view.findViewById(R.id.max_puntos_izq);
        min_puntos_der = (TextView)view.findViewById(R.id.min_puntos_der);
        directos_requeridos = (TextView)view.findViewById(R.id.directos_requeridos);
        porcentaje = (TextView)view.findViewById(R.id.porcentaje);
        // The grid opens a blocking progress dialog and fetches its rows on every tap, with no
        // cached copy.
        pts_bonos.setOnClickListener(v->{
            showPuntosBonosBox();
        });
        // Revealed by loadData once the status response has been handled successfully up to that
        // point.
        pts_bonos.setVisibility(View.GONE);
        //link
        link_txt = (TextView)view.findViewById(R.id.link_txt);
        link_left_txt = (TextView)view.findViewById(R.id.link_left_txt);
        link_right_txt = (TextView)view.findViewById(R.id.link_right_txt);
        // The three share listeners differ only in the suffix: none for the plain link, A for the
        // left leg and B for the right, matching the texts loadData puts in the link views.
        link_txt.setOnClickListener(v->{
            // Built from codigo at click time, so a tap before loadData fills it shares the link
            // with an empty code.
            String share = "https://network.example/join/"+codigo.getText().toString().trim();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "+NETWORK");
            sendIntent.putExtra(Intent.EXTRA_TEXT, share);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
        });
        // Same chooser share as above, with the A suffix appended after the code.
        link_left_txt.setOnClickListener(v->{
            String share = "https://network.example/join/"+codigo.getText().toString().trim()+"/A";
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "+NETWORK");
            sendIntent.putExtra(Intent.EXTRA_TEXT, share);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
        });
        // Same chooser share as above, with the B suffix appended after the code.
        link_right_txt.setOnClickListener(v->{
            String share = "https://network.example/join/"+codigo.getText().toString().trim()+"/B";
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "+NETWORK");
            sendIntent.putExtra(Intent.EXTRA_TEXT, share);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
        });
        // A long press copies the same link that a tap would share; returning true consumes the
        // event, so the share chooser from the click listener does not also open.
        link_txt.setOnLongClickListener(v->{
            String share = "https://network.example/join/"+codigo.getText().toString().trim();
            // Uses the cached activity to reach the clipboard service, then confirms the copy with
            // a short toast.
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", share);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
            return true;
        });
        link_left_txt.setOnLongClickListener(v->{
            String share = "https://network.example/join/"+codigo.getText().toString().trim()+"/A";
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", share);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
            return true;
        });
        link_right_txt.setOnLongClickListener(v->{
            String share = "https://network.example/join/"+codigo.getText().toString().trim()+"/B";
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", share);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
            return true;
        });

        // Opens the points list for one leg; the extra lado carries L for left or R for right.
        puntos_izq.setOnClickListener(v->{
            Intent puntos = new Intent(getActivity().getApplicationContext(), PuntosActivity.class);
            // The left leg is sent as L; the right-points listener below sends R.
            puntos.putExtra("lado","L");
            startActivity(puntos);
        });
        puntos_der.setOnClickListener(v->{
            Intent puntos = new Intent(getActivity().getApplicationContext(), PuntosActivity.class);
            puntos.putExtra("lado","R");
            startActivity(puntos);
        });
        //init top links
        download_whitepaper = (TextView)view.findViewById(R.id.download_presentacion);
        // This toast is followed by a second identical one, since download also shows the
        // downloading message.
        download_whitepaper.setOnClickListener(v->{
            Toast.makeText(getActivity(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
            // The title becomes both the notification title and the saved file name, with .pdf
            // appended inside download.
            download(s3+"/files/PresentacionMasNetwork.pdf","Presentación +NETWORK");
        });

        //fechas
        fecha_registro = (TextView)view.findViewById(R.id.fecha_registro);
        fecha_activacion = (TextView)view.findViewById(R.id.fecha_activacion);
        fecha_desactivacion = (TextView)view.findViewById(R.id.fecha_desactivacion);
        TextView codigo_de_etica = (TextView)view.findViewById(R.id.codigo_de_etica);
        codigo_de_etica.setOnClickListener(v->{
            showCodigoDeEtica();
        });
        fecha_rango = (TextView)view.findViewById(R.id.fecha_rango);
        // All four date rows start hidden; loadData reveals each one only when its date string is
        // non-empty.
        fecha_registro.setVisibility(View.GONE);
        fecha_activacion.setVisibility(View.GONE);
        fecha_desactivacion.setVisibility(View.GONE);
        fecha_rango.setVisibility(View.GONE);

        //progress bar
        rango_progress = (RoundCornerProgressBar)view.findViewById(R.id.progress_1);
        // Colors are applied once here; fillProgress later changes only the maximum and the
        // progress value.
        rango_progress.setProgressColor(getResources().getColor(R.color.colorPrimaryLight));
        rango_progress.setProgressBackgroundColor(getResources().getColor(R.color.colorDark));

        TextView patrocinador = (TextView)view.findViewById(R.id.patrocinador);
        patrocinador.setOnClickListener(v->{
            loadPatrocinador();
        });

        // Runs after every view field is assigned, because its response handler writes into them
        // and the handler may fire at any later time.
        loadData();
        // Needed so the host calls onPrepareOptionsMenu below and this fragment can hide or show
        // items in the shared menu.
        setHasOptionsMenu(true);
         return view;
    }

    /**
     * Adjusts visibility in the host's menu: most items are hidden, while reportes, deleted points
     * and acciones are shown. Every findItem result is used without a null check, so the menu must
     * contain each id named here.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu){
        MenuItem add_publication = menu.findItem(R.id.action_add_publication);
        add_publication.setVisible(false);
        MenuItem notifications = menu.findItem(R.id.action_notifications);
        notifications.setVisible(false);
        MenuItem chat = menu.findItem(R.id.action_chat);
        chat.setVisible(false);
        MenuItem edit = menu.findItem(R.id.action_edit);
        edit.setVisible(false);
        MenuItem mark_as_read = menu.findItem(R.id.action_mark_as_read);
        mark_as_read.setVisible(false);
        MenuItem send = menu.findItem(R.id.action_send);
        send.setVisible(false);
        MenuItem ganancias = menu.findItem(R.id.action_ganancias);
        ganancias.setVisible(false);
        MenuItem action_conyuge = menu.findItem(R.id.action_conyuge);
        // Only the exact session value CASADO/A shows the spouse entry; any other value, including
        // an empty one, hides it.
        if(usuario.getProfile().getEstadoCivil().equals("CASADO/A")){
            action_conyuge.setVisible(true);
        }else{
            action_conyuge.setVisible(false);
        }
        // The reportes and deleted points items are always shown.
        MenuItem action_reportes = menu.findItem(R.id.action_reportes);
        action_reportes.setVisible(true);
        MenuItem action_deleted_points = menu.findItem(R.id.action_deleted_points);
        action_deleted_points.setVisible(true);

        MenuItem acciones_winner = menu.findItem(R.id.acciones_winner);
        acciones_winner.setVisible(true);
        MenuItem action_scann = menu.findItem(R.id.action_scann);
        action_scann.setVisible(false);
        MenuItem action_add = menu.findItem(R.id.action_add);
        action_add.setVisible(false);
        MenuItem administration = menu.findItem(R.id.administration);
        administration.setVisible(false);
    }

    /**
     * Only the four items that this fragment shows are handled; others reach the superclass
     * unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Each matched case starts its activity, and the method then returns the superclass result
        // in every case.
        switch(item.getItemId()){
            case R.id.action_conyuge:
                startActivity(new Intent(activity.getApplicationContext(), ConyugeActivity.class));
            break;
            case R.id.action_reportes:
                startActivity(new Intent(activity.getApplicationContext(), ReportesActivity.class));
                break;
            case R.id.action_deleted_points:
                startActivity(new Intent(activity.getApplicationContext(), DeletedPointsActivity.class));
                break;
            case R.id.acciones_winner:
                startActivity(new Intent(activity.getApplicationContext(), AccionesActivity.class));
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the ethics terms in a dialog fragment whose slug includes the session language, so a
     * language value such as es gives codigo_de_etica_es.
     */
    private void showCodigoDeEtica(){
        TermsFragment dialogFragment = new TermsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("slug", "codigo_de_etica_"+session.getLang());
        dialogFragment.setArguments(arguments);
        dialogFragment.show(getActivity().getSupportFragmentManager(),"codigo_de_etica");
    }

    /**
     * Fetches the sponsor's name and avatar by the code saved from the status response and shows
     * them in a dialog; nothing happens before that code is known.
     */
    private void loadPatrocinador(){
        // Stays empty until loadData stores patrocinador_id, so an early tap sends no request and
        // gives no feedback.
        if(!patrociandor_id.isEmpty()){
            RequestQueue queue = NETWORK.requestQueue(activity);
            String url = host+"network/sponsor";
            Log.e("URL",url);
            // Parsing happens inside one try block; a missing status key or a malformed sponsor
            // object ends the handler with no dialog and no message.
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response ->{
                        try{
                            // Top-level values are flattened with getString, so the nested sponsor
                            // object arrives as JSON text and is parsed again below.
                            JSONObject jObject = new JSONObject(response);
                            Iterator<String> iter = jObject.keys();
                            Map<String,String> returnMap = new HashMap<>();
                            while(iter.hasNext()){
                                String key = iter.next();
                                returnMap.put(key, jObject.getString(key));
                            }
                            String status = returnMap.get("status");
                            // Any status other than OK shows the server's error text as a toast.
                            if(status.equals("OK")){
                                // The sponsor's own fields are flattened the same way before being
                                // copied into a fresh User.
                                JSONObject user = new JSONObject(returnMap.get("sponsor"));
                                Iterator<String> user_iter = user.keys();
                                Map<String,String> userMap = new HashMap<>();
                                while(user_iter.hasNext()){
                                    String key = user_iter.next();
                                    userMap.put(key, user.getString(key));
                                }
                                User sponsor = new User();
                                sponsor.setId(userMap.get("id"));
                                sponsor.setFirstName(userMap.get("first_name"));
                                sponsor.setLastName(userMap.get("last_name"));
                                sponsor.getProfile().setAvatar(userMap.get("avatar"));
                                sponsor.getProfile().setGender(userMap.get("gender"));
                                //show
                                showSponsor(sponsor);
                            }else{
                                String error = returnMap.get("error");
                                Toast.makeText(activity.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e){ }
                    }, error -> {

            }) {
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String>  params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("code", patrociandor_id);
                    // the token is left out of the log
                    Log.e("PARAMS","code="+patrociandor_id);
                    return params;
                }
            };
            // Zero retries, so a single failed attempt reaches the error listener, which takes no
            // action here.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(postRequest);
        }
    }

    /**
     * Builds the sponsor dialog; the custom view is wrapped in a scroll view, and its avatar and
     * name views are looked up after build has inflated it.
     */
    private void showSponsor(User user){
        @SuppressLint("ResourceType")
        MaterialDialog myDialog = new MaterialDialog.Builder(activity)
                .title(R.string.patrocinador)
                .customView(R.layout.content_friend_request, true)
                .negativeText(R.string.close)
                .build();
        CircularImageView avatar = (CircularImageView)myDialog.findViewById(R.id.avatar);
        TextView name = (TextView)myDialog.findViewById(R.id.description);
        name.setText(user.getFullname());
        // Same avatar choice as the header, except that the remote image shows a placeholder while
        // loading and an error image on failure.
        if(!user.getProfile().getAvatar().equals("")){
            Picasso.get().load(s3+"/avatars/"+user.getProfile().getAvatar()).placeholder(R.drawable.baseline_timelapse_black_48).error(R.drawable.baseline_blur_on_black_48).config(Bitmap.Config.RGB_565).fit().centerCrop().into(avatar);
        }else{
            if(user.getProfile().getGender().equals("m")){
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            }else{
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
            }
        }
        // Tapping either the avatar or the name opens the sponsor's public profile page, built
        // from the sponsor id, through an ACTION_VIEW intent.
        avatar.setOnClickListener(v->{
            String url = "https://social.example/user/"+user.getId();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        });
        name.setOnClickListener(v->{
            String url = "https://social.example/user/"+user.getId();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        });
        myDialog.show();
    }

    /**
     * Creates a new indeterminate, non-cancelable dialog on every call and keeps it in
     * progressDialog so the request listeners can close it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Both cancel paths are disabled, so the dialog stays up until a listener dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Loads the bonus points grid behind a blocking progress dialog and then shows it as a table
     * in a new dialog.
     */
    private void showPuntosBonosBox(){
        // Shown before the request is queued; both the success and error listeners dismiss it
        // first, so it is removed even when parsing later fails.
        showProgress(getResources().getString(R.string.wait));
        RequestQueue queue = NETWORK.requestQueue(activity);
        String url = host+"network/puntos/bonos";
        Log.e("URL",url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response ->{
                    progressDialog.dismiss();
                    try{
                        JSONObject jObject = new JSONObject(response);
                        Iterator<String> iter = jObject.keys();
                        Map<String,String> returnMap = new HashMap<>();
                        while(iter.hasNext()){
                            String key = iter.next();
                            returnMap.put(key, jObject.getString(key));
                        }
                        String status = returnMap.get("status");
                        // On OK the rows are built; any other status shows the server's error
                        // text.
                        if(status.equals("OK")){
                            ArrayList<PuntosGrid> grids = new ArrayList<>();
                            // The header row uses the same PuntosGrid type as the data, filled
                            // with upper-cased localized labels, so the adapter draws it as the
                            // first ordinary row.
                            PuntosGrid cabecera = new PuntosGrid();
                            cabecera.setBono(getResources().getString(R.string.bonos).toUpperCase());
                            cabecera.setPtsIzq(getResources().getString(R.string.left).toUpperCase());
                            cabecera.setPtsDer(getResources().getString(R.string.right).toUpperCase());
                            // With a grid array of two entries, the table ends up with three rows:
                            // the header and then the two entries in server order.
                            grids.add(cabecera);

                            // The grid array arrives as JSON text after the flattening above and
                            // is parsed again here.
                            JSONArray array  = new JSONArray(returnMap.get("grid"));
                            for(int i = 0; i < array.length(); i++){
                                JSONObject obj = array.getJSONObject(i);
                                Iterator<String> ite = obj.keys();
                                Map<String,String> map = new HashMap<>();
                                while(ite.hasNext()){
                                    String key = ite.next();
                                    map.put(key, obj.getString(key));
                                }
                                PuntosGrid grid = new PuntosGrid();
                                grid.setBono(map.get("bono"));
                                grid.setPtsIzq(map.get("pts_izq"));
                                grid.setPtsDer(map.get("pts_der"));
                                grids.add(grid);
                            }
                            // Called only after every row has parsed; a failure on any row skips
                            // the dialog entirely.
                            fillTable(grids);
                        }else{
                            String error = returnMap.get("error");
                            Toast.makeText(activity.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e){ }
                }, error -> {
            // The error path only closes the progress dialog, with no message to the user.
            progressDialog.dismiss();
        }) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries; one failed attempt ends with only the dialog dismissal above.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * The custom view is not wrapped in a scroll view, since the ListView inside it scrolls
     * itself.
     */
    private void fillTable(ArrayList<PuntosGrid> grids){
        @SuppressLint("ResourceType")
        MaterialDialog myDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.puntos_bonos))
                .customView(R.layout.content_puntos_grid, false)
                .negativeText(getResources().getString(R.string.close))
                .build();
        ListView list_grid = (ListView)myDialog.findViewById(R.id.list_grid);

        // Rows are drawn by GridListAdapter, with the header row at position 0.
        list_grid.setAdapter(new GridListAdapter(activity.getApplicationContext(),grids));
        myDialog.show();
    }

    /**
     * Posts the token to the status endpoint and, on OK, fills the dashboard in a fixed order:
     * state and codes, points, links and dates, then the next rank, the binary flag and the bonus
     * list, and finally the progress bar and the list. A removed status sends the user back to the
     * main screen instead.
     */
    private void loadData() {

        // Sent on the application's shared request queue.
        RequestQueue queue = NETWORK.requestQueue(activity);
        String url = host+"network/status";
        Log.e("URL",url);
        // The whole handler sits in one try block, so the first missing key or unparsable number
        // stops it there, leaving the views set before that point updated and the rest unchanged.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
            response ->{
                try{
                    // Values are flattened to strings with getString, which is why est, next and
                    // bonos are parsed again from their JSON text below.
                    JSONObject jObject = new JSONObject(response);
                    Iterator<String> iter = jObject.keys();
                    Map<String,String> returnMap = new HashMap<>();
                    while(iter.hasNext()){
                        String key = iter.next();
                        returnMap.put(key, jObject.getString(key));
                    }
                    // A response without a status key makes the equals call throw, which the catch
                    // absorbs, so nothing is shown.
                    String status = returnMap.get("status");
                    // Three outcomes: OK fills the screen, removed downgrades the session and
                    // restarts the main screen, and anything else shows the server's error text.
                    if(status.equals("OK")){
                        // est holds the member's current state; every key read below must be
                        // present.
                        JSONObject est = new JSONObject(returnMap.get("est"));
                        Iterator<String> est_iter = est.keys();
                        Map<String,String> estMap = new HashMap<>();
                        while(est_iter.hasNext()){
                            String key = est_iter.next();
                            estMap.put(key, est.getString(key));
                        }
                        //status
                            if(estMap.get("is_active").equals("1")){
                                // is_active equal to 1 gives the green active label; any other
                                // value gives the dark inactive label.
                                estado_txt.setText(getResources().getString(R.string.active));
                                estado_txt.setBackground(getResources().getDrawable(R.drawable.label_success));
                            }else{
                                estado_txt.setText(getResources().getString(R.string.inactive));
                                estado_txt.setBackground(getResources().getDrawable(R.drawable.label_dark));
                            }

                            // Enables loadPatrocinador from this point on.
                            patrociandor_id = estMap.get("patrocinador_id");

                            codigo.setText(estMap.get("code"));
                            rango.setText(estMap.get("rango"));
                            combo.setText(estMap.get("combo"));
                            plan.setText(estMap.get("plan"));
                            nuevos.setText(estMap.get("nuevos"));
                            // Revealed here so the points grid can only be opened once the status
                            // has been handled this far.
                            pts_bonos.setVisibility(View.VISIBLE);

                            //personas
                            personas_izq.setText(estMap.get("personas_left")+" "+getResources().getString(R.string.personas));
                            personas_der.setText(estMap.get("personas_right")+" "+getResources().getString(R.string.personas));


                            //puntos
                            double left = Double.parseDouble(estMap.get("puntos_left"));
                            // The raw doubles are kept for fillProgress, and the labels use locale
                            // grouping with two decimals, so 1234.5 shows as 1,234.50 PTS in an
                            // English locale.
                            double right = Double.parseDouble(estMap.get("puntos_right"));
                            puntos_izq.setText(String.format("%,.2f",left)+" PTS");
                            puntos_der.setText(String.format("%,.2f",right)+" PTS");
                            // Personal points use the same two-decimal format as the leg totals.
                            double puntos = Double.parseDouble(estMap.get("puntos_personales"));
                            puntos_personales.setText(String.format("%,.2f",puntos)+" PTS");
                            //set link
                            link_txt.setText("https://network.example/join/"+estMap.get("code"));
                            // These texts mirror the links that the click listeners build from
                            // codigo, which holds the same code.
                            link_left_txt.setText("https://network.example/join/"+estMap.get("code")+"/A");
                            link_right_txt.setText("https://network.example/join/"+estMap.get("code")+"/B");

                            // Each date row is revealed only when its string is non-empty; an
                            // empty string leaves it hidden as set in onCreateView.
                            String f_registro = estMap.get("fecha_registro");
                            String f_activacion = estMap.get("fecha_activacion");
                            String f_desactivacion = estMap.get("fecha_desactivacion");
                            String f_rango = estMap.get("fecha_rango");
                            // The label and the date are joined with a colon, such as the
                            // localized registration label followed by the server's date text.
                            if(!f_registro.isEmpty()){
                                String txt = getResources().getString(R.string.fecha_registro)+": "+f_registro;
                                fecha_registro.setVisibility(View.VISIBLE);
                                fecha_registro.setText(txt);
                            }
                            if(!f_activacion.isEmpty()){
                                String txt = getResources().getString(R.string.fecha_activacion)+": "+f_activacion;
                                fecha_activacion.setVisibility(View.VISIBLE);
                                fecha_activacion.setText(txt);
                            }
                            if(!f_desactivacion.isEmpty()){
                                String txt = getResources().getString(R.string.fecha_desactivacion)+": "+f_desactivacion;
                                fecha_desactivacion.setVisibility(View.VISIBLE);
                                fecha_desactivacion.setText(txt);
                            }
                            if(!f_rango.isEmpty()){
                                String txt = getResources().getString(R.string.fecha_rango)+": "+f_rango;
                                fecha_rango.setVisibility(View.VISIBLE);
                                fecha_rango.setText(txt);
                            }



                        //next rank
                        JSONObject next = new JSONObject(estMap.get("next"));
                        // next describes the following rank; its numeric keys must parse, or the
                        // rest of the screen is skipped.
                        Iterator<String> next_iter = next.keys();
                        Map<String,String> nextMap = new HashMap<>();
                        while(next_iter.hasNext()){
                            String key = next_iter.next();
                            nextMap.put(key, next.getString(key));
                        }
                        // Of these values, this class reads the name, the maximum, the minimum,
                        // the required directs and the group points.
                        final Status nextStatus = new Status();
                        nextStatus.setId(nextMap.get("id"));
                        nextStatus.setName(nextMap.get("name"));
                        nextStatus.setGrupo(nextMap.get("grupo"));
                        // puntos_grupal becomes the divisor of the progress percentage in
                        // fillProgress.
                        nextStatus.setPuntosGrupal(Double.parseDouble(nextMap.get("puntos_grupal")));
                        nextStatus.setPuntosMaximo(Double.parseDouble(nextMap.get("puntos_maximo")));
                        nextStatus.setPuntosMinimo(Double.parseDouble(nextMap.get("puntos_minimo")));
                        // nuevo_directo and bono_unilevel must be integer text, since parseInt
                        // rejects a decimal point such as 2.0.
                        nextStatus.setNuevoDirecto(Integer.parseInt(nextMap.get("nuevo_directo")));

                        nextStatus.setViajes(nextMap.get("viajes"));
                        nextStatus.setPremios(nextMap.get("premios"));
                        nextStatus.setBonoBinarioGlobal(Double.parseDouble(nextMap.get("bono_binario_global")));
                        nextStatus.setBonoConstructor(Double.parseDouble(nextMap.get("bono_constructor")));
                        nextStatus.setBonoReconocimiento(Double.parseDouble(nextMap.get("bono_reconocimiento")));
                        nextStatus.setBonoPorLinea(Double.parseDouble(nextMap.get("bono_por_linea")));
                        nextStatus.setBonoDesafio(Double.parseDouble(nextMap.get("bono_desafio")));
                        nextStatus.setBonoIgualacion(Double.parseDouble(nextMap.get("bono_igualacion")));
                        nextStatus.setBonoAplicacion(Double.parseDouble(nextMap.get("bono_aplicacion")));
                        // requireNonNull turns a missing key into a NullPointerException here,
                        // which the catch absorbs like the other parse failures.
                        nextStatus.setBonoCrecimiento(Double.parseDouble(Objects.requireNonNull(nextMap.get("bono_crecimiento"))));
                        nextStatus.setBonoUnilevel(Integer.parseInt(nextMap.get("bono_unilevel")));

                        // parseBoolean is true only for the text true in any letter case, so a
                        // value such as 1 shows the cross icon.
                        Boolean binario = Boolean.parseBoolean(estMap.get("binario_activo"));
                        if(binario){
                            binario_activo.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_white_24));
                        }else{
                            binario_activo.setImageDrawable(getResources().getDrawable(R.drawable.baseline_close_white_24));
                        }

                        // The recalified rank is shown exactly as the server sends it.
                        String rango_r = getResources().getString(R.string.rango_recalificado)+": "+estMap.get("rango_recalificado");
                        rango_recalificado.setText(rango_r);

                            // These next-rank lines use the Status values parsed above.
                            next_rango.setText(getResources().getString(R.string.next_rango)+": "+nextStatus.getName());
                            // Plain double concatenation is used, so a maximum of 500 shows as
                            // 500.0 PTS, unlike the grouped two-decimal format of the totals.
                            max_puntos_izq.setText(nextStatus.getPuntosMaximo()+" PTS");
                            // The minimum is printed with the same unformatted double text as the
                            // maximum.
                            min_puntos_der.setText(nextStatus.getPuntosMinimo()+" PTS");
                            directos_requeridos.setText(getResources().getString(R.string.directos_requeridos)+": "+nextStatus.getNuevoDirecto());

                            // bonos is a top-level key, read from returnMap rather than from est.
                            JSONArray array = new JSONArray(returnMap.get("bonos"));
                            List<Bono> bonos = new ArrayList<>();
                            for(int i = 0; i < array.length(); i++){
                                JSONObject bono = array.getJSONObject(i);
                                Iterator<String> bonos_iter = bono.keys();
                                Map<String,String> bonoMap = new HashMap<>();
                                while(bonos_iter.hasNext()){
                                    String key = bonos_iter.next();
                                    bonoMap.put(key, bono.getString(key));
                                }
                                Bono b = new Bono();
                                b.setName(bonoMap.get("name"));
                                // Each value must parse as a double; one bad entry stops the loop
                                // before the progress bar and the list are updated.
                                b.setValue(Double.parseDouble(bonoMap.get("value")));
                                bonos.add(b);
                            }

                            // Progress is filled before the list, and both run only once all bonus
                            // entries have parsed.
                            fillProgress(left, right, nextStatus);
                            fillList(bonos);
                    }else if(status.equals("removed")){
                        // The session's group is replaced with the values sent back before leaving
                        // this screen.
                        session.updateGroup(returnMap.get("group_id"), returnMap.get("group_name"));
                        // A removed response tells the user they no longer have winner status,
                        // then restarts the main screen.
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.you_are_not_a_winner), Toast.LENGTH_SHORT).show();
                        // A fresh MainActivity is started and the stored instance on the
                        // application object is finished, so only the new one remains.
                        startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
                        // The null check covers the case where no main activity has been recorded
                        // on the application.
                        if(unomas.mainActivity!=null){ unomas.mainActivity.finish(); }
                    }else{
                        // Any other status shows the server's error text as a toast.
                        String error = returnMap.get("error");
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e){

                }
            }, error -> {

        }) {
            // The token is the only parameter; the server identifies the member from it.
            @Override
            protected Map<String, String> getParams(){
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries; the error listener above does nothing, so a failed request leaves the screen
        // unchanged.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Computes percent progress toward the next rank from the two leg totals, with each leg capped
     * at the rank's maximum before summing, and the result capped at 100.
     */
    private void fillProgress(double izq, double der, Status status){
        // The bar works in percent, so the value computed below is set directly as its progress.
        rango_progress.setMax(100);
        double ptsIzq = 0, ptsDer = 0;
        // Each leg counts up to the maximum only, so a strong leg alone cannot fill the bar.
        if(izq>=status.getPuntosMaximo()){ ptsIzq = status.getPuntosMaximo(); }else{ ptsIzq = izq; }
        if(der>=status.getPuntosMaximo()){ ptsDer = status.getPuntosMaximo(); }else{ ptsDer = der; }
        // With a maximum of 500, group points of 1000 and legs of 700 and 200, the legs count as
        // 500 and 200, giving 700 times 100 divided by 1000, which is 70.
        double proc =((ptsIzq+ptsDer)*100)/status.getPuntosGrupal();
        // Legs totalling more than the group points would exceed 100 and are held at 100. If the
        // group points are zero, a positive sum gives Infinity, which is capped, while a zero sum
        // gives NaN, which passes this check.
        if(proc>100){ proc = 100; }
        // Rounded to a whole number for the label, so 66.7 shows as 67%.
        porcentaje.setText(String.format("%.0f", proc)+"%");
        // The bar receives the unrounded value as a float.
        rango_progress.setProgress((float)proc);
    }

    /**
     * Turns each bonus into a name and an amount in USD and attaches a new adapter to the bonus
     * list.
     */
    public void fillList(List<Bono> bonus){
        List<Info> list = new ArrayList<>();

        for(Bono b:bonus){
            // new BigDecimal(double) keeps the double's exact binary value before rounding half up
            // to two places, so 7.5 gives 7.50 USD; unlike the points labels, no grouping
            // separators are added.
            list.add(new Info(b.getName(),new BigDecimal(b.getValue()).setScale(2, RoundingMode.HALF_UP).toString()+" USD"));
        }
        // The adapter is built with the application context, which only serves to create its
        // layout inflater.
        adapterNormal = new CustomListAdapter(activity.getApplicationContext(),list);
        list_bonos.setAdapter(adapterNormal);
    }

    /**
     * Feeds the bonus ListView from a fixed list of name and value pairs, reusing rows through a
     * view holder stored in each row's tag.
     */
    private class CustomListAdapter extends BaseAdapter {
        private List<Info> listData;
        private LayoutInflater layoutInflater;

        /**
         * Keeps the given list itself, so it must not be changed while the ListView is showing it.
         */
        public CustomListAdapter(Context context, List<Info> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Row count equals the list size; an empty list shows no rows.
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the items carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new row is inflated only when ListView offers none for reuse; a recycled row keeps
            // the holder attached on first inflation.
            if (convertView == null) {

                // Inflated with no parent, so the ListView supplies default layout parameters for
                // the row root.
                convertView = layoutInflater.inflate(R.layout.list_bonos, null);
                holder = new ViewHolder();
                holder.bono = (TextView) convertView.findViewById(R.id.bono);
                holder.valor = (TextView) convertView.findViewById(R.id.valor);
                convertView.setTag(holder);

            } else {
                // The tag always holds a ViewHolder here, since rows are tagged only on the
                // inflation path above.
                holder = (ViewHolder) convertView.getTag();
            }
            // Every field is rebound on each call, so a recycled row never shows a previous item's
            // text.
            holder.info = listData.get(position);
            holder.bono.setText(listData.get(position).getName());
            holder.valor.setText(listData.get(position).getValue());
            return convertView;
        }

        /**
         * Caches one row's two text views along with the item last bound to it.
         */
        class ViewHolder {
            TextView bono,valor;
            Info info;
        }
    }

    /**
     * Draws the bonus points grid rows, with the header row supplied as an ordinary first item;
     * each row shows the bonus name and the left and right points.
     */
    private class GridListAdapter extends BaseAdapter {
        private List<PuntosGrid> listData;
        private LayoutInflater layoutInflater;

        public GridListAdapter(Context context, List<PuntosGrid> listData) {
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

                // Inflated with no parent, as in the bonus adapter; the text colors are set once
                // here and stay with the recycled row.
                convertView = layoutInflater.inflate(R.layout.list_grid, null);
                holder = new ViewHolder();
                holder.bono = (TextView) convertView.findViewById(R.id.bono);
                holder.pts_izq = (TextView) convertView.findViewById(R.id.pts_izq);
                holder.pts_der = (TextView) convertView.findViewById(R.id.pts_der);
                //colors
                holder.bono.setTextColor(getResources().getColor(R.color.white));
                // White is set in code for all three columns.
                holder.pts_izq.setTextColor(getResources().getColor(R.color.white));
                holder.pts_der.setTextColor(getResources().getColor(R.color.white));
                // The holder is stored in the tag so that recycled rows skip the lookups above.
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The header and the data rows are bound the same way; only their contents differ.
            holder.bono.setText(listData.get(position).getBono());
            holder.pts_izq.setText(listData.get(position).getPtsIzq());
            holder.pts_der.setText(listData.get(position).getPtsDer());
            return convertView;
        }

        /**
         * Holds the three column views of one grid row.
         */
        class ViewHolder {
            TextView bono,pts_izq,pts_der;
        }
    }


    /** Whether download() registered the receiver below; onDestroyView unregisters it. */
    private boolean downloadReceiverRegistered = false;

    /**
     * Pairs with the single registration in download, so the receiver does not outlive the view
     * that registered it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The flag check matters because unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered; resetting the flag lets a later view register again.
        if (downloadReceiverRegistered) activity.unregisterReceiver(attachmentDownloadCompleteReceive);
        downloadReceiverRegistered = false;
    }

    // downloadReceiver: tell us when download is done and then fetch the file details
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        // Reacts only to download-complete broadcasts and opens whichever download the broadcast
        // names; its id is not matched against the one returned by enqueue.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A broadcast without the id extra yields 0, which is then used as the query
                // filter.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
        /**
         * get the details of the downloaded attachment. Specifically get Downloading status, Mime type
         * and filename which are then used to open the downloaded file using the appropriate app
         * @param context the context
         * @param downloadId the download id received in the callback
         */
        private void openDownloadedAttachment(final Context context, final long downloadId) {
            // Looks up the download's row by id to learn its status, local file address and MIME
            // type.
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            // The cursor holds at most the single row matching the id filter.
            Cursor cursor = downloadManager.query(query);
            // No row, for example after the download was removed, means nothing is opened.
            if (cursor.moveToFirst()) {
                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                // Only a successful download that has a local address is opened; a failed or
                // incomplete one is ignored.
                if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                    openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
                }
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        /**
         * Used to open the downloaded attachment.
         *
         *
         * @param context    Context.
         * @param attachmentUri    Uri of the downloaded attachment to be opened.
         * @param attachmentMimeType MimeType of the downloaded attachment.
         */
        private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
            // A null address returns without starting anything.
            if(attachmentUri!=null) {
                Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
                // Gives the chosen viewer read access to the downloaded file's address.
                openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // When no installed app can open this type, ActivityNotFoundException is
                    // caught and a long toast is shown instead.
                    context.startActivity(openAttachmentIntent);
                }catch(ActivityNotFoundException e){
                    Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * @param url to download file
     */
    private void download(String url,String titulo){

        // Shows the downloading toast, prepares the public Downloads folder, registers the
        // completion receiver if needed and queues the request with DownloadManager.
        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
        Uri downloadUri = Uri.parse(url);
        // The file is saved to the shared public Downloads folder, under the title plus .pdf.
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the folder if it is missing; the result is not checked.
        downloadsDir.mkdirs();

        // The receiver is registered once per view and opens the file when the system reports the
        // download as complete.
        if (!downloadReceiverRegistered) {
            // Registered against the activity, so onDestroyView must unregister it through the
            // same activity.
            activity.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }

        // The request carries the address given by the caller unchanged.
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        // Either Wi-Fi or mobile data may carry the transfer.
        request.setAllowedNetworkTypes( DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // The MIME type is taken from the address's extension; for a .pdf address it is
        // application/pdf.
        request.setMimeType(getMimeType(downloadUri.toString()));
        // The title always gains .pdf, whatever the address's extension.
        request.setTitle(titulo+".pdf");
        request.setDescription(getResources().getString(R.string.downloading));
        // Lets the media scanner index the saved file.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // Uses the same name as the title, so the notification and the file agree.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,titulo+".pdf");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id that enqueue returns is not kept; the receiver relies on the id carried by the
        // broadcast.
        manager.enqueue(request);
    }

    /**
     * @param url url of the file
     * @return mime type for the url's file extension, or null
     */
    private String getMimeType(String url) {
        // Takes the extension from the address text; for an address ending in .pdf this is pdf.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        // An address without an extension gives an empty string, which maps to no type, so null is
        // returned.
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        // Null leaves the request's MIME type unset.
        return type;
    }

}
