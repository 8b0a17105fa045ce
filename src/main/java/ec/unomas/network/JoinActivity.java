/*
 * Signs up a new member under an existing sponsor, placing them on a chosen side of that sponsor.
 * At startup it reads the sponsor code and side from the launching intent, fetches the sponsor's
 * card and the profession list with Volley, and plays a spoken note through Amazon Polly a second
 * later. Dialogs and dialog fragments fill shared fields: country, province, city, profession,
 * gender, birth date, marital status and ID type. The country, province and city form a chain, and
 * each setter clears the levels below it. Pressing register runs validate(), then guardar() starts
 * RegistroTask, which posts JSON off the main thread and opens the contract dialog on success.
 * registrar() moves on to login, while distroy() posts the username to the server's destroy
 * endpoint.
 */
package ec.unomas.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.jaredrummler.android.device.DeviceName;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.network.dialogs.CityFragment;
import ec.unomas.network.dialogs.ContractFragment;
import ec.unomas.network.dialogs.CountryFragment;
import ec.unomas.network.dialogs.DatePickerFragment;
import ec.unomas.network.dialogs.ProvinceFragment;
import ec.unomas.network.models.City;
import ec.unomas.network.models.Country;
import ec.unomas.network.models.Profession;
import ec.unomas.network.models.Province;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.ShowMessage;
import ec.unomas.network.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinActivity extends AppCompatActivity {
    /**
     * Region handed to the Cognito credentials provider that backs the Polly presigning client.
     */
    private static final Regions MY_REGION = Regions.US_WEST_2;
    /**
     * The two radio buttons pick the sponsor side for the new member. RegistroTask sends "L" when
     * the left one is checked and "R" otherwise, so the right button only matters for the validate
     * check that one side is chosen.
     */
    @BindView(R.id.accion_left)
    RadioButton _accion_left;
    @BindView(R.id.accion_right)
    RadioButton _accion_right;
    @BindView(R.id.registrar_btn)
    Button _registrar_btn;
    @BindView(R.id.username)
    EditText _usernameText;
    @BindView(R.id.password)
    EditText _passwordText;
    @BindView(R.id.show_pass)
    ImageView _show_passt;
    /**
     * Each showProgress call replaces this field with a new dialog. RegistroTask's onPostExecute
     * and onCancelled dismiss it, and so do distroy's callbacks, so it must be shown before any of
     * those run.
     */
    private ProgressDialog progressDialog;
    /**
     * Sponsor code taken from the "sponsor" intent extra. It is posted to network/sponsor, shown
     * under the sponsor's name, sent as "patrocinador" on registration, and put back as an extra
     * when a language change restarts the screen.
     */
    private String patrocinador;
    @BindView(R.id.sponsor_avatar)
    CircularImageView _sponsor_avatar;
    @BindView(R.id.sponsor_name)
    TextView _sponsor_name;
    @BindView(R.id.sponsor_code)
    TextView _sponsor_code;
    @BindView(R.id.first_name)
    EditText _firstNameText;
    @BindView(R.id.last_name)
    EditText _lastNameText;
    @BindView(R.id.email)
    EditText _emailText;
    @BindView(R.id.identification)
    EditText _identificationText;
    @BindView(R.id.tipo_identificacion)
    Button _tipo_identificacion_btn;
    /**
     * Numeric ID-type code sent as tipoidentificacion_id. It starts as "2", the value
     * showIDTypesDialog assigns to the cedula entry, so a user who never opens that dialog
     * registers with that type.
     */
    private String tipoidentificacionId;
    @BindView(R.id.address)
    EditText _addressText;
    @BindView(R.id.phone)
    EditText _phoneText;
    @BindView(R.id.estado_civil_btn)
    Button _estado_civil_btn;
    /**
     * Holds the displayed, localized text of the chosen marital status rather than a code.
     * RegistroTask's constructor turns it back into a fixed token by comparing it with the current
     * string resources.
     */
    private String _estado_civil;
    @BindView(R.id.country_btn)
    Button _country_btn;
    @BindView(R.id.province_btn)
    Button _province_btn;
    @BindView(R.id.city_btn)
    Button _city_btn;
    /**
     * Every dialog fragment on this screen is shown through this manager.
     */
    private FragmentManager fm;
    /**
     * Location choices form a chain from country to province to city. setCountry clears province
     * and city, and setProvince clears city, so a city picked under an earlier province is never
     * sent.
     */
    private Country currentCountry;
    private Province currentProvince;
    private City currentCity;
    @BindView(R.id.lang_btn)
    Button _lang_btn;
    /**
     * Base API URL from resources. Endpoint paths such as "network/sponsor" are appended with no
     * separator, so the resource value needs its own trailing slash for the URLs to be well
     * formed.
     */
    private String host;
    /**
     * Side taken from the "lado" extra. "A" checks the left radio and disables the right one, and
     * "B" does the reverse. Null or any other value leaves both radios selectable.
     */
    private String lado;
    /**
     * Gender code, which is "" until chosen and then "m" or "f". The profession picker will not
     * open while it is "" because the Spanish row labels depend on it.
     */
    private String _gender;
    @BindView(R.id.genero_btn)
    Button _generoText;
    @BindView(R.id.profession_btn)
    Button _profession_btn;
    /**
     * Kept in a field so a row click inside ProfessionsListAdapter can dismiss the dialog.
     */
    private MaterialDialog profession_dialog;
    /**
     * selectLang reuses this configuration to push the chosen locale into the resources before
     * restarting.
     */
    private Configuration config = new Configuration();
    /**
     * The list the adapter shows. filterCategory rebuilds it in place, and the adapter holds this
     * same ArrayList reference.
     */
    private ArrayList<Profession> professions = new ArrayList<>();
    /**
     * Full list as last loaded from the server. It is the source for both filtering and resetting
     * the shown list.
     */
    private ArrayList<Profession> professions_bkp = new ArrayList<>();
    private ProfessionsListAdapter adapterProfession;
    /**
     * Created during construction on the main thread. It delays the spoken note and the adapter
     * refresh that follows filtering.
     */
    private Handler handler = new Handler();
    /**
     * Either a server row carrying an id and translations, or a typed-in Profession holding only
     * an uppercased name. Registration sends only getName().
     */
    private Profession currentProfession;
    /**
     * Stays "" until setDateOfBirth stores the picked date, and validate treats "" as not chosen.
     */
    private String _date_of_birth;
    @BindView(R.id.date_of_birth)
    Button _dateOfBirthText;
    SessionManager session;
    /**
     * Non-null only while a registration request is running. onPostExecute and onCancelled both
     * set it back to null.
     */
    private RegistroTask mRegistroTask = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);
        fm = getSupportFragmentManager();
        // Start with no selections, so validate and the province and city guards treat a fresh
        // screen as empty.
        currentCountry = null;
        currentProvince = null;
        currentCity = null;
        currentProfession = null;
        // Binding must follow setContentView and come before any bound view is used below. It also
        // wires the @OnClick handler selectProfession to profession_btn.
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        // Labels the language button from the stored language code. A code outside these six
        // leaves the button's layout text as it is.
        if(session.getLang().equals("es")){
            _lang_btn.setText(R.string.str_es);
        }else if(session.getLang().equals("en")){
            _lang_btn.setText(R.string.str_en);
        }else if(session.getLang().equals("pt")){
            _lang_btn.setText(R.string.str_pt);
        }else if (session.getLang().equals("de")){
            _lang_btn.setText(R.string.str_de);
        }else if (session.getLang().equals("fr")){
            _lang_btn.setText(R.string.str_fr);
        }else if (session.getLang().equals("it")){
            _lang_btn.setText(R.string.str_it);
        }
        host = getString(R.string.api_url);
        // Base for the sponsor avatar URL that fillSponsor builds as s3 + "/avatars/" + avatar.
        s3 = getString(R.string.s3);
        _lang_btn.setOnClickListener(v -> selectLang());
        /**
         * SELECT THE COUNTRY
         */
        _country_btn.setOnClickListener(v -> {
            // Each dialog fragment opened here gets an "activity" argument naming this screen. The
            // country dialog needs nothing else because it lists all countries.
            DialogFragment countryFragment = new CountryFragment();
            Bundle bsAlerta = new Bundle();
            bsAlerta.putString("activity","JoinActivity");
            countryFragment.setArguments(bsAlerta);
            countryFragment.show(fm, "select_country");
        });
        /**
         * SELECT THE PROVINCE
         */
        _province_btn.setOnClickListener(v -> {
            // Provinces are looked up by country id, so the dialog only opens once a country is
            // set. Otherwise a toast asks for the country first.
            if(currentCountry == null){
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.select_the_country_first), Toast.LENGTH_SHORT).show();
            }else{
                DialogFragment provinceFragment = new ProvinceFragment();
                Bundle bsAlerta = new Bundle();
                bsAlerta.putString("activity","JoinActivity");
                bsAlerta.putString("country_id",currentCountry.getId());
                provinceFragment.setArguments(bsAlerta);
                provinceFragment.show(fm, "select_province");
            }
        });
        /**
         * SELECT THE CITY
         */
        _city_btn.setOnClickListener(v -> {
            // Only the province is checked here. The dialog is given both the country id and the
            // province id from the current selections.
            if(currentProvince == null){
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.select_the_province_first), Toast.LENGTH_SHORT).show();
            }else{
                DialogFragment cityFragment = new CityFragment();
                Bundle bsAlerta = new Bundle();
                bsAlerta.putString("activity","JoinActivity");
                bsAlerta.putString("country_id",currentCountry.getId());
                bsAlerta.putString("province_id",currentProvince.getId());
                cityFragment.setArguments(bsAlerta);
                cityFragment.show(fm, "select_city");
            }
        });
        // Switches the password field between masked and plain text. showPass records the current
        // mode and starts false, meaning masked.
        _show_passt.setOnClickListener(v -> {
            if (showPass) {
                showPass = false;
                _passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                showPass = true;
                _passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        });

        // Defaults let the form pass validation without the ID-type or marital-status dialogs ever
        // being opened.
        tipoidentificacionId = "2";
        _estado_civil = getResources().getString(R.string.soltero);
        _estado_civil_btn.setOnClickListener(v -> selectEstadoCivil());

        _gender = "";
        _generoText.setOnClickListener(v -> showGenderDialog());

        _date_of_birth = "";
        // The date picker is seeded with today's date as yyyy-MM-dd under the "fecha" key.
        // Locale.US keeps the digits ASCII whatever the device locale is.
        _dateOfBirthText.setOnClickListener(v -> {
            Date date = new Date();
            String dateForm = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat (dateForm, Locale.US);
            String actualDate = sdf.format(date);

            DialogFragment newFragment = new DatePickerFragment();
            Bundle bsAlerta = new Bundle();
            //mandamos los datos al fragmento
            bsAlerta.putString("fecha",actualDate);
            bsAlerta.putString("activity","JoinActivity");
            newFragment.setArguments(bsAlerta);
            newFragment.show(getSupportFragmentManager(), "datePicker");
        });

        _tipo_identificacion_btn.setOnClickListener(view -> showIDTypesDialog());

        _registrar_btn.setOnClickListener(v -> validar());

        // Either extra may be null, and lado null simply skips the side locking below.
        patrocinador = getIntent().getStringExtra("sponsor");
        lado = getIntent().getStringExtra("lado");
        if(lado != null){
            if(lado.equals("A")){
                _accion_left.setChecked(true);
                _accion_right.setEnabled(false);
            }else if(lado.equals("B")){
                _accion_left.setEnabled(false);
                _accion_right.setChecked(true);
            }
        }
        // The sponsor card is requested on every start, including the restart that follows a
        // language change.
        querySponsor(patrocinador);
        // The Polly client, media player and voice must all exist before sayNote runs. postDelayed
        // waits 1000 ms, so the note plays after onCreate has returned.
        initPollyClient();
        setupNewMediaPlayer();
        setupVoice();
        handler.postDelayed(sayNote,1000);
        // Professions load now so that selectProfession has a filled backup list to show.
        loadProfessions();
    }

    private boolean showPass = false;
    /**
     * AMAZON POLLY
     */
    private AmazonPollyPresigningClient client;
    private Voice voice;
    // Object responsible for playing audio from the generated URL
    private MediaPlayer mediaPlayer;
    /**
     * Cognito caching credentials use the identity pool id from resources, and the presigning
     * client built on them produces signed synthesis URLs for speak.
     */
    private void initPollyClient() {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                getResources().getString(R.string.identity_id),
                MY_REGION
        );
        client = new AmazonPollyPresigningClient(credentialsProvider);
    }
    /**
     * Each finished playback releases its player and installs a fresh one, so speak never touches
     * a released player. Playback starts from the prepared listener once prepareAsync completes.
     * Returning false from the error listener makes MediaPlayer call the completion listener, so
     * an error also ends in release and replacement.
     */
    private void setupNewMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.release();
            setupNewMediaPlayer();
        });
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnErrorListener((mp, what, extra) -> false);
    }
    /**
     * Chooses a Polly voice id and language code from the stored language. Codes outside the six
     * listed fall to the default branch; speak passes only the voice id to the synthesis request.
     */
    private void setupVoice() {
        voice = new Voice();
        switch (session.getLang()){
            case "es":
                voice.setId("Penelope");
                voice.setLanguageCode("es-US");
                break;
            case "en":
                voice.setId("Salli");
                voice.setLanguageCode("en-US");
                break;
            case "de":
                voice.setId("Vicki");
                voice.setLanguageCode("de-DE");
                break;
            case "fr":
                voice.setId("Chantal");
                voice.setLanguageCode("fr-CA");
                break;
            case "it":
                voice.setId("Carla");
                voice.setLanguageCode("it-IT");
                break;
            case "pt":
                voice.setId("Vitoria");
                voice.setLanguageCode("pt-BR");
                break;
            default:
                voice.setId("Penelope");
                voice.setLanguageCode("pt-BR");
                break;
        }
        voice.setName(getResources().getString(R.string.bot_name));
    }
    /**
     * The chosen language is saved, the configuration locale is switched, and the activity is
     * restarted so every string is loaded again. Only the "sponsor" and "lado" extras are carried
     * over, so everything typed in the form is lost.
     */
    public void selectLang(){
        new MaterialDialog.Builder(this)
                .title(R.string.select_language)
                .items(R.array.languages)
                .itemsCallback((dialog, view, i, text) -> {
                    Locale locale;
                    // The tapped item's text is matched against the localized language names.
                    // Anything that matches none of them, the Spanish label included, falls
                    // through to "es".
                    if(text.equals(getResources().getString(R.string.str_pt))){
                        locale = new Locale("pt");
                        _lang_btn.setText(R.string.str_pt);
                        session.updateLang("pt");
                    }else if(text.equals(getResources().getString(R.string.str_en))){
                        locale = new Locale("en");
                        _lang_btn.setText(R.string.str_en);
                        session.updateLang("en");
                    }else if (text.equals(getResources().getString(R.string.str_de))){
                        locale = new Locale("de");
                        _lang_btn.setText(R.string.str_de);
                        session.updateLang("de");
                    }else if (text.equals(getResources().getString(R.string.str_fr))){
                        locale = new Locale("fr");
                        _lang_btn.setText(R.string.str_fr);
                        session.updateLang("fr");
                    }else if (text.equals(getResources().getString(R.string.str_it))){
                        locale = new Locale("it");
                        _lang_btn.setText(R.string.str_it);
                        session.updateLang("it");
                    }else{
                        locale = new Locale("es");
                        _lang_btn.setText(R.string.str_es);
                        session.updateLang("es");
                    }
                    // Setting the locale on the shared configuration and pushing it into resources
                    // makes the restarted screen load its strings in the new language.
                    config.locale = locale;
                    getResources().updateConfiguration(config,null);
                    // The screen is relaunched with only the sponsor and side extras, and finish()
                    // removes the old instance from the back stack.
                    Intent reg = new Intent(this,JoinActivity.class);
                    reg.putExtra("sponsor",patrocinador);
                    reg.putExtra("lado",lado);
                    startActivity(reg);
                    finish();
                })
                .negativeText(R.string.action_close)
                .show();
    }
    private void querySponsor(final String code) {
        // The sponsor lookup is a form POST whose JSON reply carries a "status" field.
        RequestQueue queue = NETWORK.requestQueue(this);
        String url = host+"network/sponsor";
        Log.e("URL", url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        // Every top-level value is copied as a string. Android's org.json
                        // getString turns a nested object into its JSON text, so the "sponsor"
                        // object is parsed a second time below.
                        JSONObject obj = new JSONObject(response);
                        Iterator<String> iter = obj.keys();
                        Map<String, String> result = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = obj.getString(key);
                            result.put(key, value);
                        }
                        String status = result.get("status");
                        // Only "OK" fills the sponsor card. Any other status toasts the server's
                        // "error" text, while malformed JSON or a network failure toasts the
                        // generic connection message.
                        if(status.equals("OK")){
                            JSONObject objectSponsor = new JSONObject(result.get("sponsor"));
                            Iterator<String> iterUser = objectSponsor.keys();
                            Map<String, String> mapUser = new HashMap<>();
                            while (iterUser.hasNext()) {
                                String key = iterUser.next();
                                String value = objectSponsor.getString(key);
                                mapUser.put(key, value);
                            }
                            // fillSponsor reads only these four sponsor values, two of them on the
                            // profile.
                            User sponsor = new User();
                            sponsor.setFirstName(mapUser.get("first_name"));
                            sponsor.setLastName(mapUser.get("last_name"));
                            sponsor.getProfile().setAvatar(mapUser.get("avatar"));
                            sponsor.getProfile().setGender(mapUser.get("gender"));
                            fillSponsor(sponsor);
                        }else{
                            Toast.makeText(getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            // Volley sends these pairs form-encoded in the POST body, carrying only the sponsor
            // code.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("code", code);
                return params;
            }
        };
        // Add a request (in this example, called stringRequest) to your RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        // The retry policy set just above allows zero retries, so a failed lookup is reported at
        // once rather than retried.
        queue.add(stringRequest);
    }
    /**
     * An empty avatar name shows a bundled image instead: the male one for gender "m" and the
     * female one for anything else. If an IllegalStateException is thrown, the name and code
     * labels after it are skipped and stay unchanged.
     */
    private void fillSponsor(User me) {
        try{
            if(!me.getProfile().getAvatar().equals("")){
                // RGB_565 uses two bytes per pixel instead of four. fit() scales the image to the
                // view's measured size, and centerCrop fills the circular view without distortion.
                Picasso.get()
                        .load(s3+"/avatars/"+me.getProfile().getAvatar())
                        .placeholder(R.drawable.baseline_timelapse_black_48)
                        .error(R.drawable.baseline_blur_on_black_48)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(_sponsor_avatar);
            }else{
                if (me.getProfile().getGender().equals("m")){
                    Picasso.get()
                            .load(R.mipmap.avatar_male)
                            .into(_sponsor_avatar);
                }else{
                    Picasso.get()
                            .load(R.mipmap.avatar_female)
                            .into(_sponsor_avatar);
                }
            }
            _sponsor_name.setText(me.getFullname());
            _sponsor_code.setText(patrocinador);
        }catch (IllegalStateException e){}
    }
    /**
     * METHODS TO RECEIVE THE DATA FROM THE FRAGMENT
     */
    private String s3 = "";
    /**
     * Changing the country invalidates both lower levels, so province and city are cleared and
     * their buttons go back to the prompt text.
     */
    public void setCountry(Country country){
        currentCountry = country;
        currentCity = null;
        _country_btn.setText(country.getName());
        _city_btn.setText(R.string.select_the_city);
        currentProvince = null;
        currentCity = null;
        _province_btn.setText(getResources().getString(R.string.select_the_province));
        _city_btn.setText(getResources().getString(R.string.select_the_city));
    }
    /**
     * A new province clears the city, because the old city belongs to the previous province.
     */
    public void setProvince(Province province){
        currentProvince = province;
        _province_btn.setText(currentProvince.getName());
        currentCity = null;
        _city_btn.setText(getResources().getString(R.string.select_the_city));
    }
    public void setCity(City city){
        currentCity = city;
        _city_btn.setText(currentCity.getName());
    }
    /**
     * The date string is kept exactly as received and later sent unchanged as date_of_birth.
     */
    public void setDateOfBirth(String fecha){
        _dateOfBirthText.setText(fecha);
        _date_of_birth = fecha;
    }
    @OnClick(R.id.profession_btn)
    public void selectProfession(){
        // Gender must be known first, because Spanish rows show either the masculine or the
        // feminine name depending on it.
        if(_gender.equals("")){
            ShowMessage.info(getResources().getString(R.string.select_the_gender),findViewById(android.R.id.content));
        }else{
            // One dialog does two jobs: typing filters the list below, and Add accepts the typed
            // text as a new profession. autoDismiss(false) keeps the dialog open when the typed
            // name fails the checks.
            profession_dialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.select_the_profession))
                    .customView(R.layout.content_profession, true)
                    .autoDismiss(false)
                    .positiveText(R.string.add)
                    .onPositive((dialog, which) -> {
                        EditText et_name = (EditText) dialog.findViewById(R.id.name);
                        // The name is uppercased and trimmed before checking. For example, "  chef
                        // " becomes "CHEF", length 4, and is accepted, while any name over 30
                        // characters is refused.
                        String name = et_name.getText().toString().toUpperCase().trim();
                        if(name.isEmpty()){
                            et_name.setError(getResources().getString(R.string.error_field_required));
                        }else if(name.length() > 30){
                            et_name.setError(getResources().getString(R.string.text_max_30));
                        }else{
                            currentProfession = new Profession();
                            currentProfession.setName(name);
                            _profession_btn.setText(name);
                            dialog.dismiss();
                        }
                    })
                    .negativeText(R.string.close)
                    .onNegative((dialog, which) -> dialog.dismiss()).build();
            // Every keystroke triggers filterCategory. The filter matches getName() even when the
            // rows show another language's label.
            EditText et_name = (EditText) profession_dialog.findViewById(R.id.name);
            et_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filterCategory(String.valueOf(s));
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // The shown list is reset from the backup on each opening, so a filter left over from
            // the previous opening does not carry over.
            professions.clear();
            professions.addAll(professions_bkp);
            ListView professionsList = (ListView) profession_dialog.findViewById(R.id.list_professions);
            // A new adapter is bound to the same professions list that filterCategory later edits
            // in place.
            adapterProfession = new ProfessionsListAdapter(getApplicationContext(),professions);
            professionsList.setAdapter(adapterProfession);
            profession_dialog.show();
        }
    }
    /**
     * GET request with no parameters. On an "OK" status, every entry of the "professions" array
     * becomes a Profession in both lists.
     */
    private void loadProfessions() {
        RequestQueue queue = NETWORK.requestQueue(this);
        String url = host+"professions";
        Log.e("URL", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        Iterator<String> iter = obj.keys();
                        Map<String, String> result = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = obj.getString(key);
                            result.put(key, value);
                        }
                        String status = result.get("status");
                        if(status.equals("OK")){
                            // The shown list is rebuilt first and then copied into the backup, so
                            // both start out with the same rows.
                            professions.clear();
                            JSONArray jsonArray = new JSONArray(result.get("professions"));
                            for (int i=0; i<jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Iterator<String> iterProfession = jsonObject.keys();
                                Map<String, String> mapProfession = new HashMap<>();
                                while (iterProfession.hasNext()) {
                                    String key = iterProfession.next();
                                    // Each field is read as a string, and a key missing from an
                                    // entry leaves that Profession field null.
                                    String value = jsonObject.getString(key);
                                    mapProfession.put(key, value);
                                }
                                Profession profession = new Profession();
                                profession.setId(mapProfession.get("id"));
                                profession.setName(mapProfession.get("name"));
                                profession.setFemaleEs(mapProfession.get("female_es"));
                                profession.setNameEn(mapProfession.get("name_en"));
                                profession.setNamePt(mapProfession.get("name_pt"));
                                profession.setNameDe(mapProfession.get("name_de"));
                                profession.setNameFr(mapProfession.get("name_fr"));
                                profession.setNameIt(mapProfession.get("name_it"));
                                professions.add(profession);
                            }
                            professions_bkp.clear();
                            professions_bkp.addAll(professions);
                        }else{
                            // Load failures appear as a danger message on the root content view,
                            // not as a toast.
                            ShowMessage.danger(result.get("error"),findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        ShowMessage.danger(getResources().getString(R.string.error_conexion),findViewById(android.R.id.content));
                    }
                },
                error -> ShowMessage.danger(getResources().getString(R.string.error_conexion),findViewById(android.R.id.content)));
        // Add a request (in this example, called stringRequest) to your RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        queue.add(stringRequest);
    }
    /**
     * FILTER TO LIST OF PROFESSIONS
     */
    public void filterCategory(String _text_filter){
        // Matching is a case-insensitive substring test on getName(). For example, "ing" keeps
        // "INGENIERO" but drops "MEDICO". Empty text restores the full list.
        _text_filter = _text_filter.toLowerCase();
        professions.clear();
        if (_text_filter.length()==0) {
            professions.addAll(professions_bkp);
            // The adapter refresh is posted 100 ms later through the handler instead of being
            // called directly.
            handler.postDelayed(refreshProfessions, 100);
        } else {
            for (int i = 0; i < professions_bkp.size(); i++) {
                if (professions_bkp.get(i).getName().toLowerCase().contains(_text_filter)) {
                    professions.add(professions_bkp.get(i));
                }
            }
            handler.postDelayed(refreshProfessions, 100);
        }
    }
    /**
     * The tapped text is compared with the localized masculine and feminine strings. An item
     * matching neither still relabels the button but leaves _gender unchanged.
     */
    public void showGenderDialog(){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_the_gender))
                .items(R.array.gender)
                .itemsCallback((dialog, view, i, text) -> {
                    if(text.equals(getResources().getString(R.string.masculino))){
                        _gender = "m";
                    }else if(text.equals(getResources().getString(R.string.femenino))){
                        _gender = "f";
                    }
                    _generoText.setText(text);
                })
                .show();
    }
    /**
     * Maps the localized ID-type names to codes: cedula to "2", ruc to "1" and pasaporte to "3".
     * An item matching none of them keeps the previous code.
     */
    public void showIDTypesDialog(){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.tipo_identificacion))
                .items(R.array.id_types)
                .itemsCallback((dialog, view, i, text) -> {
                    if(text.equals(getResources().getString(R.string.cedula))){
                        tipoidentificacionId = "2";
                    }else if(text.equals(getResources().getString(R.string.ruc))){
                        tipoidentificacionId = "1";
                    }else if(text.equals(getResources().getString(R.string.pasaporte))){
                        tipoidentificacionId = "3";
                    }
                    _tipo_identificacion_btn.setText(text);
                })
                .show();
    }
    /**
     * Stores the display text itself. RegistroTask later turns it into a fixed token.
     */
    public void selectEstadoCivil() {
        new MaterialDialog.Builder(this)
                .title(R.string.select_estado_civil)
                .items(R.array.estado_civil)
                .itemsCallback((dialog, view, i, text) -> {
                    _estado_civil = text.toString();
                    _estado_civil_btn.setText(_estado_civil);
                })
                .negativeText(R.string.action_close)
                .show();
    }
    /**
     * Lets the adapter redraw after filterCategory has rebuilt the professions list.
     */
    private Runnable refreshProfessions = new Runnable() {
        @Override
        public void run() {
            adapterProfession.notifyDataSetChanged();
        }
    };
    /**
     * The handler runs this on the main thread. It starts a thread that calls speak, which in turn
     * starts its own worker thread.
     */
    private Runnable sayNote = () -> new Thread(() -> speak(getResources().getString(R.string.patrocinador_warning))).start();
    /**
     * Row adapter for the profession dialog. It shares the activity's professions list and reads
     * session language and _gender on every bind.
     */
    private class ProfessionsListAdapter extends BaseAdapter{
        private ArrayList<Profession> listData;
        private LayoutInflater layoutInflater;
        private ProfessionsListAdapter(Context context, ArrayList<Profession> listData) {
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
            // A row's id is simply its position in the current, possibly filtered, list.
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            final ViewHolder holder;
            // When convertView is not null, we can reuse it directly.
            if (convertView == null) {
                // Inflating with a null parent means the row's layout params from its XML root are
                // not applied.
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                // Creates a ViewHolder and store references to the two children views
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
            // The row's Profession is stored in its tagged holder, so the click listener reads the
            // right item even after the view is recycled for another position.
            holder.profession = listData.get(position);
            // Picks the label by session language. For "es" the choice is getName() when gender is
            // "m" and getFemaleEs() when it is "f". Codes outside these six set no text on the
            // row.
            switch (session.getLang()){
                case "es":
                    if(_gender.equals("m")){
                        holder.name.setText(listData.get(position).getName());
                    }else if(_gender.equals("f")){
                        holder.name.setText(listData.get(position).getFemaleEs());
                    }
                    break;
                case "en":
                    holder.name.setText(listData.get(position).getNameEn());
                    break;
                case "de":
                    holder.name.setText(listData.get(position).getNameDe());
                    break;
                case "fr":
                    holder.name.setText(listData.get(position).getNameFr());
                    break;
                case "it":
                    holder.name.setText(listData.get(position).getNameIt());
                    break;
                case "pt":
                    holder.name.setText(listData.get(position).getNamePt());
                    break;
            }
            // The listener is attached again on every bind and reads the holder from the clicked
            // view's tag. It sets currentProfession, labels the button with the same language rule
            // as the row, and closes the dialog.
            convertView.setOnClickListener(v -> {
                ViewHolder clickedRow = (ViewHolder) v.getTag();
                currentProfession = clickedRow.profession;
                switch (session.getLang()){
                    case "es":
                        if(_gender.equals("m")){
                            _profession_btn.setText(clickedRow.profession.getName());
                        }else if(_gender.equals("f")){
                            _profession_btn.setText(clickedRow.profession.getFemaleEs());
                        }
                        break;
                    case "en":
                        _profession_btn.setText(clickedRow.profession.getNameEn());
                        break;
                    case "de":
                        _profession_btn.setText(clickedRow.profession.getNameDe());
                        break;
                    case "fr":
                        _profession_btn.setText(clickedRow.profession.getNameFr());
                        break;
                    case "it":
                        _profession_btn.setText(clickedRow.profession.getNameIt());
                        break;
                    case "pt":
                        _profession_btn.setText(clickedRow.profession.getNamePt());
                        break;
                }
                profession_dialog.dismiss();
            });
            return convertView;
        }
        class ViewHolder {
            TextView name;
            Profession profession;
        }
    }
    /**
     * Re-enables the register button that guardar disabled, so the user can try again.
     */
    public void onSingUpFailed() {
        _registrar_btn.setEnabled(true);
    }
    /**
     * guardar only runs when every check in validate has passed.
     */
    private void validar(){
        if (!validate()) {
            onSingUpFailed();
            return;
        }
        guardar();
    }
    /**
     * Runs only after a successful registration. validate has already ensured that currentCity is
     * non-null, so its name can be read here.
     */
    private void openContract() {
        DialogFragment oFragmento = new ContractFragment();
        Bundle args = new Bundle();
        args.putString("activity","JoinActivity");
        args.putString("cedula",_identificationText.getText().toString().trim());
        args.putString("first_name",_firstNameText.getText().toString().trim());
        args.putString("last_name",_lastNameText.getText().toString().trim());
        args.putString("estado_civil",_estado_civil);
        args.putString("city",currentCity.getName());
        args.putString("address",_addressText.getText().toString().trim());
        oFragmento.setArguments(args);
        // The account already exists, so Back may not close the contract: only accept or cancel.
        oFragmento.setCancelable(false);
        oFragmento.show(getSupportFragmentManager(), "contract");
    }
    /**
     * Disabling the button first blocks a second submission while the request runs. The field text
     * is read here on the main thread, because RegistroTask works on a background thread where
     * views must not be touched.
     */
    public void guardar(){
        _registrar_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.wait));
        String cedula = _identificationText.getText().toString().trim();
        String first_name = _firstNameText.getText().toString().trim();
        String last_name = _lastNameText.getText().toString().trim();
        String email = _emailText.getText().toString().trim();
        String username = _usernameText.getText().toString().trim();
        String password = _passwordText.getText().toString().trim();
        String address = _addressText.getText().toString().trim();
        String phone = _phoneText.getText().toString().trim();
        // The side flag is just whether the left radio is checked.
        mRegistroTask = new RegistroTask(cedula,first_name,last_name,email,username,password,address,phone,_accion_left.isChecked());
        mRegistroTask.execute((Void) null);
    }
    /**
     * AsyncTask encargado de registrar al usuario
     */
    private class RegistroTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the form values captured in the constructor on the main thread. doInBackground
         * also reads activity fields directly, such as currentCountry, _gender and
         * tipoidentificacionId.
         */
        private String cedula;
        private User user = new User();
        private boolean left;
        private String error;
        private String address;
        private String phone;
        private String device_id;
        private String device_name;
        RegistroTask(String cedula, String first_name, String last_name, String email,String username,String password, String address, String phone, boolean left) {
            user.setFirstName(first_name);
            user.setLastName(last_name);
            user.setEmail(email);
            user.setUsername(username);
            user.setPassword(password.trim());
            this.cedula = cedula;
            this.address = address;
            this.phone = phone;
            // The device's ANDROID_ID and readable model name are sent along with the
            // registration.
            device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            device_name = DeviceName.getDeviceName();
            // Turns the localized marital status back into a fixed token. For example, in an
            // English UI the single entry equals R.string.soltero in that locale and becomes
            // "SOLTERO/A". Text matching none of the four leaves the profile value untouched.
            if(_estado_civil.equals(getResources().getString(R.string.soltero))){
                user.getProfile().setEstadoCivil("SOLTERO/A");
            }else if(_estado_civil.equals(getResources().getString(R.string.casado))){
                user.getProfile().setEstadoCivil("CASADO/A");
            }else if(_estado_civil.equals(getResources().getString(R.string.divorciado))){
                user.getProfile().setEstadoCivil("DIVORCIADO/A");
            }else if(_estado_civil.equals(getResources().getString(R.string.viudo))){
                user.getProfile().setEstadoCivil("VIUDO/A");
            }
            this.left = left;
            // Set to the message that onPostExecute toasts whenever the task returns false.
            error = "";
        }
        @Override
        protected Boolean doInBackground(Void... strings) {
            if(!error.equals("")){
                return false;
            }
            try {
                // Builds the JSON body. Language and names are uppercased, and the email goes out
                // twice, as "email" and "email_confirmation".
                JSONObject postdata = new JSONObject();
                HttpClient httpclient = HttpClientBuilder.create().build();
                String url = host+"network/registrar";
                Log.e("URL", url);
                HttpPost httppost = new HttpPost(url);
                postdata.put("lang",session.getLang().toUpperCase());
                postdata.put("patrocinador",patrocinador);
                // Side code for the server: "L" when the left radio was checked, else "R".
                postdata.put("lado",(left?"L":"R"));
                postdata.put("tipoidentificacion_id",tipoidentificacionId);
                postdata.put("cedula", cedula);
                postdata.put("address", address);
                postdata.put("phone", phone);
                postdata.put("first_name", user.getFirstName().toUpperCase());
                postdata.put("last_name", user.getLastName().toUpperCase());
                postdata.put("username", user.getUsername());
                postdata.put("password", user.getPassword());
                postdata.put("email", user.getEmail());
                postdata.put("email_confirmation", user.getEmail());
                postdata.put("country_id",currentCountry.getId());
                postdata.put("province_id",currentProvince.getId());
                postdata.put("city_id",currentCity.getId());
                // Only the profession's name is sent, so a list row and a typed-in name reach the
                // server the same way.
                postdata.put("profession",currentProfession.getName());
                postdata.put("device_id",device_id);
                postdata.put("device_name",device_name);
                postdata.put("platform","Android");
                postdata.put("gender",_gender);
                postdata.put("estado_civil",user.getProfile().getEstadoCivil());
                postdata.put("date_of_birth",_date_of_birth);
                // The body is encoded as UTF-8 so accented names keep their characters, and the
                // headers declare JSON both ways.
                httppost.setEntity(new StringEntity(postdata.toString(), HTTP.UTF_8));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                HttpResponse response = httpclient.execute(httppost);
                // Only HTTP 200 is parsed. Any other status yields the generic connection error.
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String mensaje = EntityUtils.toString(response.getEntity());
                    JSONObject obj = new JSONObject(mensaje);
                    Iterator<String> iter = obj.keys();
                    Map<String, String> result = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = obj.getString(key);
                        result.put(key, value);
                    }
                    // On "OK" the new user's id is stored through a fresh SessionManager before
                    // the task reports success.
                    if (result.get("status").equals("OK")) {
                        SessionManager sessionManager = new SessionManager(getApplicationContext());
                        sessionManager.setId(result.get("user_id"));
                        return true;
                    }else{
                        error = result.get("error");
                        return false;
                    }
                }else{
                    error = getResources().getString(R.string.error_conexion);
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            }
        }
        @Override
        protected void onPostExecute(final Boolean inicio) {
            // Runs on the main thread. Success opens the contract dialog. Failure toasts the error
            // and re-enables the register button.
            mRegistroTask = null;
            progressDialog.dismiss();
            if (inicio) {
                openContract();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                onSingUpFailed();
            }
        }
        @Override
        protected void onCancelled() {
            // If the task is cancelled, the progress dialog still closes, but the register button
            // stays disabled.
            mRegistroTask = null;
            progressDialog.dismiss();
        }
    }
    public void registrar(){
        // Opens the login screen with the username pre-filled, and finish() keeps the user from
        // returning to this form with Back.
        String username = _usernameText.getText().toString().trim();
        Toast.makeText(getApplicationContext(),getResources().getString(R.string.thanks_for_register), Toast.LENGTH_SHORT).show();
        Intent registro_clave_acceso = new Intent(getApplicationContext(), LoginActivity.class);
        registro_clave_acceso.putExtra("username",username);
        startActivity(registro_clave_acceso);
        finish();
    }
    public void distroy(){
        // Posts the username and a token read from string resources to winner/destroy. An "OK"
        // reply re-enables the register button and toasts the cancelled message. Any other status
        // only closes the progress dialog.
        String username = _usernameText.getText().toString().trim();
        showProgress(getResources().getString(R.string.wait));
        String url = host+"winner/destroy";
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST,url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject obj = new JSONObject(response);
                Iterator<String> iter = obj.keys();
                Map<String, String> result = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = obj.getString(key);
                    result.put(key, value);
                }
                String status = result.get("status");
                if(status.equals("OK")){
                    onSingUpFailed();
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("username",username);
                params.put("token", getResources().getString(R.string.paymentez_client_app_key));
                return params;
            }
        };
        // Add the request to the RequestQueue.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        queue.add(strReq);
    }
    /**
     * Every text field is checked and marked, so all text errors show at once. The selection
     * checks are nested, so only the first missing choice is toasted; with neither country nor
     * gender set, only the country message appears.
     */
    public boolean validate() {
        boolean valid = true;
        String cedula = _identificationText.getText().toString().trim();
        String first_name = _firstNameText.getText().toString().trim();
        String last_name = _lastNameText.getText().toString().trim();
        String email = _emailText.getText().toString().trim();
        String username = _usernameText.getText().toString().trim();
        String password = _passwordText.getText().toString().trim();
        String address = _addressText.getText().toString().trim();
        String phone = _phoneText.getText().toString().trim();
        // Errors from an earlier attempt are cleared so that only current problems stay marked.
        _identificationText.setError(null);
        _firstNameText.setError(null);
        _lastNameText.setError(null);
        _emailText.setError(null);
        _usernameText.setError(null);
        _passwordText.setError(null);
        _addressText.setError(null);
        _phoneText.setError(null);
        if (cedula.isEmpty()) {
            _identificationText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (first_name.isEmpty()) {
            _firstNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (last_name.isEmpty()) {
            _lastNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (email.isEmpty()) {
            _emailText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!Utils.isValidEmail(email)) {
            _emailText.setError(getString(R.string.error_invalid_email));
            valid = false;
        }
        if (username.isEmpty()) {
            _usernameText.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            // The value is already trimmed, so this catches inner spaces only. For example, "ana
            // maria" is refused. The character-set check runs only when there are no spaces.
            if(username.trim().contains(" ")) {
                _usernameText.setError(getString(R.string.error_no_white_space));
                valid = false;
            }else{
                if(!Utils.isValidUsername(username)){
                    _usernameText.setError(getString(R.string.only_letters_numbers_and_underscore_allow));
                    valid = false;
                }
            }
        }
        // The trimmed password needs at least 4 characters: "abc" fails and "abcd" passes.
        if (password.isEmpty() || password.length() < 4 ) {
            _passwordText.setError(getString(R.string.error_invalid_password));
            valid = false;
        }
        if (address.isEmpty()) {
            _addressText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (phone.isEmpty()) {
            _phoneText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        // One side must be checked. When lado is null, neither radio starts checked.
        if(!_accion_left.isChecked() && !_accion_right.isChecked()){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.select_side), Toast.LENGTH_SHORT).show();
            valid = false;
        }
        if(currentCountry == null){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.select_the_country), Toast.LENGTH_SHORT).show();
            valid = false;
        }else{
            if(currentProvince == null){
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.select_the_province), Toast.LENGTH_SHORT).show();
                valid = false;
            }else{
                if(currentCity == null){
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.select_the_city), Toast.LENGTH_SHORT).show();
                    valid = false;
                }else{
                    if(_estado_civil.isEmpty()){
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.select_estado_civil), Toast.LENGTH_SHORT).show();
                        valid = false;
                    }else{
                        if(currentProfession == null){
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.select_the_profession), Toast.LENGTH_SHORT).show();
                            valid = false;
                        }else{
                            if(_gender.equals("")){
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.select_the_gender), Toast.LENGTH_SHORT).show();
                                valid = false;
                            }else{
                                if(_date_of_birth.equals("")){
                                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.select_the_date_of_birth), Toast.LENGTH_SHORT).show();
                                    valid = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return valid;
    }
    /**
     * Funcion que inicia un Progressbar dialog
     * Muestra una barra de progreso
     */
    public void showProgress(String _message) {
        // A new dialog is built on each call, with a transparent window background. It cannot be
        // cancelled by Back or by an outside touch, so it stays up until the request's callback
        // dismisses it.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(_message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
    /**
     * AMAZON POLLY
     */
    public void speak(String string) {
        // All the work runs on a new thread, because building the presigned URL may need network
        // access for credentials. Any exception is printed and the note is skipped without telling
        // the user.
        new Thread(() -> {
            try {
                // Create speech synthesis request.
                SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                        new SynthesizeSpeechPresignRequest()
                                // Set text to synthesize.
                                .withText(string)
                                // Set voice selected by the user.
                                .withVoiceId(voice.getId())
                                // Set format to MP3.
                                .withOutputFormat(OutputFormat.Mp3);
                // Get the presigned URL for synthesized speech audio stream.
                URL presignedSynthesizeSpeechUrl =
                        client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);
                // A player still busy with an earlier note is not reset. Instead, a fresh player
                // replaces the field.
                if (mediaPlayer.isPlaying()) {
                    setupNewMediaPlayer();
                }
                // The stream type is set before the data source. prepareAsync returns at once, and
                // the prepared listener starts playback when buffering is ready.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(presignedSynthesizeSpeechUrl.toString());
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
