/*
 * Drives a sign-up form that gathers personal data, location, identification, marital status and a
 * placement side, checks them locally, confirms a sponsor code with the server, opens a contract
 * dialog, and finally posts a JSON registration. Picker dialogs and public setters write the
 * chosen country, province, city, date of birth, gender, ID type and marital status into activity
 * fields, which validate and UserSingupTask read later. The path runs validar, then validate,
 * querySponsor, confirmSponsor and openContract. Separately, registrar starts UserSingupTask,
 * whose onPostExecute ends in onSingUpSuccess or onSingUpFailed. Each username edit is checked
 * against the server, and the answer is kept in usernameTaken.
 */
package ec.unomas.network;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.jaredrummler.android.device.DeviceName;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.network.dialogs.CityFragment;
import ec.unomas.network.dialogs.ContractFragment;
import ec.unomas.network.dialogs.CountryFragment;
import ec.unomas.network.dialogs.DatePickerFragment;
import ec.unomas.network.dialogs.ProvinceFragment;
import ec.unomas.network.dialogs.TermsFragment;
import ec.unomas.network.models.City;
import ec.unomas.network.models.Country;
import ec.unomas.network.models.Province;
import ec.unomas.network.models.User;
import ec.unomas.network.utils.SessionManager;
import ec.unomas.network.utils.ShowMessage;
import ec.unomas.network.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SingupActivity extends AppCompatActivity {
    /**
     * The view fields below are injected by ButterKnife.bind in onCreate and stay null before that
     * call, so no code may touch them earlier.
     */
    @BindView(R.id.first_name) EditText _firstNameText;
    @BindView(R.id.last_name) EditText _lastNameText;
    @BindView(R.id.email) EditText _emailText;
    @BindView(R.id.whatsapp) EditText _whatsappText;
    @BindView(R.id.username) EditText _usernameText;
    @BindView(R.id.password) EditText _passwordText;
    @BindView(R.id.show_pass) ImageView _show_passt;
    @BindView(R.id.country_btn) Button _country_btn;
    @BindView(R.id.lang_btn) Button _lang_btn;
    @BindView(R.id.sign_up_button) Button _singUpButton;
    @BindView(R.id.link_terms_of_use) TextView _termsOfUseLink;
    @BindView(R.id.link_privacy_policy) TextView _privacyPolicy;
    @BindView(R.id.genero_btn) Button _generoText;
    @BindView(R.id.date_of_birth) Button _dateOfBirthText;
    @BindView(R.id.tipo_identificacion) Button _tipo_identificacion_btn;
    @BindView(R.id.identification) EditText _identificationText;
    @BindView(R.id.patrocinador) EditText _patrocinadorText;
    @BindView(R.id.estado_civil_btn) Button _estado_civil_btn;
    @BindView(R.id.address) EditText _addressText;
    @BindView(R.id.province_btn) Button _province_btn;
    @BindView(R.id.city_btn) Button _city_btn;
    @BindView(R.id.accion_left) RadioButton _accion_left;
    @BindView(R.id.accion_right) RadioButton _accion_right;

    /**
     * Fragment manager used to show the country, province and city pickers; it is taken in
     * onCreate before any listener can fire.
     */
    private FragmentManager fm;
    /**
     * Created anew by showProgress and dismissed by UserSingupTask in onPostExecute or
     * onCancelled, so the task relies on registrar having called showProgress first.
     */
    private ProgressDialog progressDialog;

    /**
     * Starts false, so the first tap on the eye icon switches the password field to plain text.
     */
    private boolean showPass = false;
    /**
     * Reused across language changes; selectLang sets only its locale before pushing it into the
     * resources.
     */
    private Configuration config = new Configuration();
    /**
     * Set by registrar and cleared by the task itself when it finishes or is cancelled.
     */
    private UserSingupTask mSingUpTask = null;
    /**
     * Base API address from resources; paths such as "check/username" and "singup" are appended
     * with no separator, so this value must already end with one.
     */
    private String host;
    /**
     * Base address for avatar images; confirmSponsor appends "/avatars/" and the file name to it.
     */
    private String s3Url;
    /**
     * Preset in onCreate, so the province picker works before the user opens the country picker.
     */
    private Country currentCountry = null;
    /**
     * Province and city stay null until picked; setCountry clears both and setProvince clears the
     * city, so a chosen city always belongs to the current province and country.
     */
    private Province currentProvince = null;
    private City currentCity = null;

    SessionManager session;

    /**
     * Empty until chosen, then "m" or "f"; validate treats "" as not chosen.
     */
    private String _gender;
    /**
     * Holds the picked date text exactly as setDateOfBirth received it; "" means none.
     */
    private String _date_of_birth;
    /**
     * Null until an ID type is picked; it holds the code string mapped from the picked label and
     * is sent unchanged.
     */
    private String _tipo_identificacion_id;
    /**
     * Holds the localized label of the picked item; the task constructor turns it into a fixed
     * uppercase value for the server.
     */
    private String _estado_civil;
    /**
     * False at start and overwritten by every username-check reply; validate refuses the form
     * while it is true.
     */
    private boolean usernameTaken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout is inflated, then views are bound, and only then are labels
        // and listeners set on them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singup);
        s3Url = "";
        fm = getSupportFragmentManager();
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        // The label follows the stored session language; any code not listed here, including "es"
        // or an unknown one, shows the Spanish label.
        if(session.getLang().equals("en")){
            _lang_btn.setText(R.string.str_en);
        }else if(session.getLang().equals("pt")){
            _lang_btn.setText(R.string.str_pt);
        }else if(session.getLang().equals("de")){
            _lang_btn.setText(R.string.str_de);
        }else if(session.getLang().equals("fr")){
            _lang_btn.setText(R.string.str_fr);
        }else if(session.getLang().equals("it")){
            _lang_btn.setText(R.string.str_it);
        }else if(session.getLang().equals("ru")){
            _lang_btn.setText(R.string.str_ru);
        }else if(session.getLang().equals("ja")){
            _lang_btn.setText(R.string.str_ja);
        }else if(session.getLang().equals("zh")){
            _lang_btn.setText(R.string.str_zh);
        }else if(session.getLang().equals("ko")){
            _lang_btn.setText(R.string.str_ko);
        }else{
            _lang_btn.setText(R.string.str_es);
        }
        setTitle(R.string.action_sign_up);
        _lang_btn.setOnClickListener(v -> selectLang());
        // The country is preset from fixed values so the form starts with a usable country without
        // opening the picker.
        this.currentCountry = new Country();
        this.currentCountry.setId("14"); /*ECUADOR*/
        this.currentCountry.setCode("EC"); /*ECUADOR*/
        this.currentCountry.setName("Ecuador");
        _country_btn.setText(this.currentCountry.getName());
        // Every picker gets an "activity" argument naming this screen.
        _country_btn.setOnClickListener(v -> {
            CountryFragment f = new CountryFragment();
            Bundle args = new Bundle();
            args.putString("activity", "SingupActivity");
            f.setArguments(args);
            f.show(this.fm, "select_country");
        });

        // The province picker needs the current country's id; the toast shows only while no
        // country is set.
        _province_btn.setOnClickListener(v -> {
            if (this.currentCountry == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_country_first), Toast.LENGTH_SHORT).show();
            } else {
                ProvinceFragment f = new ProvinceFragment();
                Bundle args = new Bundle();
                args.putString("activity", "SingupActivity");
                args.putString("country_id", this.currentCountry.getId());
                f.setArguments(args);
                f.show(this.fm, "select_province");
            }
        });

        // Guarding on the province alone is enough, because a province can only be set while a
        // country is set, and setCountry clears it.
        _city_btn.setOnClickListener(v -> {
            if (this.currentProvince == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_province_first), Toast.LENGTH_SHORT).show();
            } else {
                CityFragment f = new CityFragment();
                Bundle args = new Bundle();
                args.putString("activity", "SingupActivity");
                args.putString("country_id", this.currentCountry.getId());
                args.putString("province_id", this.currentProvince.getId());
                f.setArguments(args);
                f.show(this.fm, "select_city");
            }
        });

        // PasswordTransformationMethod masks the text; HideReturnsTransformationMethod shows it in
        // plain text and only hides carriage returns.
        _show_passt.setOnClickListener(view -> {
            if(this.showPass){
                this.showPass = false;
                _passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }else{
                this.showPass = true;
                _passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        });

        // Each keystroke sends a server check, so one POST goes out per change, and usernameTaken
        // ends up holding the answer that arrives last.
        _usernameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkUsername(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Both start as "" because validate compares them with "" to detect a missing choice.
        this._gender = "";
        _generoText.setOnClickListener(view -> showGenderDialog());
        this._date_of_birth = "";
        // The picker gets today's date as a yyyy-MM-dd string under "fecha"; Locale.US keeps the
        // digits and format fixed whatever the device locale is.
        _dateOfBirthText.setOnClickListener(view -> {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String fecha = sdf.format(date);
            DialogFragment datePicker = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putString("fecha", fecha);
            args.putString("activity", "SingupActivity");
            datePicker.setArguments(args);
            datePicker.show(getSupportFragmentManager(), "datePicker");
        });
        _tipo_identificacion_btn.setOnClickListener(v -> showIDTypesDialog());
        _estado_civil_btn.setOnClickListener(v -> selectEstadoCivil());
        // The button only runs validar; the registration request itself starts from registrar,
        // which nothing in this class calls.
        _singUpButton.setOnClickListener(_v -> validar());
        // The terms slug adds the session language code; with language "en" the slug becomes
        // "terms_of_use_en", and the privacy link below follows the same rule.
        _termsOfUseLink.setOnClickListener(_v -> {
            TermsFragment f = new TermsFragment();
            Bundle args = new Bundle();
            args.putString("slug", "terms_of_use_"+session.getLang());
            f.setArguments(args);
            f.show(getSupportFragmentManager(), "terms_of_use");
        });
        _privacyPolicy.setOnClickListener(v -> {
            TermsFragment f = new TermsFragment();
            Bundle args = new Bundle();
            args.putString("slug", "privacy_policy_"+session.getLang());
            f.setArguments(args);
            f.show(getSupportFragmentManager(), "privacy_policy");
        });
        // The listeners above read host and s3Url only when they fire, so setting both last in
        // onCreate still comes before any request.
        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);

        // Keeps the soft keyboard hidden when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Maps the tapped label to a locale code by comparing it with the localized names, stores the
     * code in the session, applies it to the resources and restarts the screen.
     */
    public void selectLang(){
        new MaterialDialog.Builder(this)
                .title(R.string.select_language)
                .items(R.array.languages)
                .itemsCallback((dialog, view, which, text) -> {
                    Locale myLocale;
                    if(text.equals(getResources().getString(R.string.str_pt))){
                        myLocale = new Locale("pt");
                        _lang_btn.setText(R.string.str_pt);
                        session.updateLang("pt");
                    }else if(text.equals(getResources().getString(R.string.str_en))){
                        myLocale = new Locale("en");
                        _lang_btn.setText(R.string.str_en);
                        session.updateLang("en");
                    }else if(text.equals(getResources().getString(R.string.str_de))){
                        myLocale = new Locale("de");
                        _lang_btn.setText(R.string.str_de);
                        session.updateLang("de");
                    }else if(text.equals(getResources().getString(R.string.str_fr))){
                        myLocale = new Locale("fr");
                        _lang_btn.setText(R.string.str_fr);
                        session.updateLang("fr");
                    }else if(text.equals(getResources().getString(R.string.str_it))){
                        myLocale = new Locale("it");
                        _lang_btn.setText(R.string.str_it);
                        session.updateLang("it");
                    }else if(text.equals(getResources().getString(R.string.str_ru))){
                        myLocale = new Locale("ru");
                        _lang_btn.setText(R.string.str_ru);
                        session.updateLang("ru");
                    }else if(text.equals(getResources().getString(R.string.str_ja))){
                        myLocale = new Locale("ja");
                        _lang_btn.setText(R.string.str_ja);
                        session.updateLang("ja");
                    }else if(text.equals(getResources().getString(R.string.str_zh))){
                        myLocale = new Locale("zh");
                        _lang_btn.setText(R.string.str_zh);
                        session.updateLang("zh");
                    }else if(text.equals(getResources().getString(R.string.str_ko))){
                        myLocale = new Locale("ko");
                        _lang_btn.setText(R.string.str_ko);
                        session.updateLang("ko");
                    }else{
                        // Any label that matches none of the names above falls back to Spanish.
                        myLocale = new Locale("es");
                        _lang_btn.setText(R.string.str_es);
                        session.updateLang("es");
                    }
                    // The new locale goes into the shared Configuration and then into the
                    // resources; the null argument leaves display metrics unchanged.
                    this.config.locale = myLocale;
                    getResources().updateConfiguration(config, null);
                    // A fresh instance is started and this one finished so every view reloads its
                    // strings in the new language; input already typed in the form is not carried
                    // over.
                    startActivity(new Intent(this, SingupActivity.class));
                    finish();
                })
                .negativeText(R.string.close)
                .show();
    }

    /**
     * The province and city belong to the old country, so both are dropped and their buttons go
     * back to the prompt text.
     */
    public void setCountry(Country c){
        this.currentCountry = c;
        this.currentCity = null;
        _country_btn.setText(this.currentCountry.getName());
        _city_btn.setText(R.string.select_the_city);
        this.currentProvince = null;
        this.currentCity = null;
        _province_btn.setText(getResources().getString(R.string.select_the_province));
        _city_btn.setText(getResources().getString(R.string.select_the_city));
    }

    /**
     * A new province clears the city, so validate cannot pass with a city from the previous
     * province.
     */
    public void setProvince(Province province) {
        this.currentProvince = province;
        _province_btn.setText(this.currentProvince.getName());
        this.currentCity = null;
        _city_btn.setText(getResources().getString(R.string.select_the_city));
    }

    /**
     * Stores the city that validate requires and that openContract reads its name from.
     */
    public void setCity(City city) {
        this.currentCity = city;
        _city_btn.setText(city.getName());
    }

    /**
     * Maps the localized gender label to the code "m" or "f" sent to the server; the button always
     * shows the tapped text.
     */
    public void showGenderDialog(){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_your_gender))
                .items(R.array.gender)
                .itemsCallback((dialog, view, which, text) -> {
                    if(text.equals(getResources().getString(R.string.masculino))){
                        this._gender = "m";
                    }else if(text.equals(getResources().getString(R.string.femenino))){
                        this._gender = "f";
                    }
                    _generoText.setText(text);
                })
                .show();
    }

    /**
     * Maps each localized ID-type label to the code string the server expects; the codes are sent
     * as they are.
     */
    public void showIDTypesDialog(){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.tipo_identificacion))
                .items(R.array.id_types)
                .itemsCallback((dialog, view, which, text) -> {
                    if(text.equals(getResources().getString(R.string.cedula))){
                        this._tipo_identificacion_id = "2";
                    }else if(text.equals(getResources().getString(R.string.ruc))){
                        this._tipo_identificacion_id = "1";
                    }else if(text.equals(getResources().getString(R.string.pasaporte))){
                        this._tipo_identificacion_id = "3";
                    }
                    _tipo_identificacion_btn.setText(text);
                }).show();
    }

    /**
     * Keeps the raw localized label, because the task constructor compares it with the current
     * locale's strings to choose the value sent.
     */
    public void selectEstadoCivil() {
        new MaterialDialog.Builder(this)
                .title(R.string.select_estado_civil)
                .items(R.array.estado_civil)
                .itemsCallback((dialog, view, which, text) -> {
                    this._estado_civil = text.toString();
                    _estado_civil_btn.setText(text.toString());
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Hands the new username to LoginActivity as the "username" extra, then finishes so Back does
     * not return to the filled form.
     */
    public void onSingUpSuccess(User user) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.thanks_for_register), Toast.LENGTH_SHORT).show();
        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
        i.putExtra("username", user.getUsername());
        startActivity(i);
        finish();
    }

    /**
     * Re-enables the button that registrar disables while a request is running.
     */
    public void onSingUpFailed() {
        _singUpButton.setEnabled(true);
    }

    /**
     * Runs every check without stopping early, so all field errors show at once, and returns true
     * only when none fail. For example, an empty first name plus the password "abc" marks both
     * fields and returns false.
     */
    private boolean validate() {
        boolean valid = true;
        String firstName = _firstNameText.getText().toString().trim();
        String lastName = _lastNameText.getText().toString().trim();
        String email = _emailText.getText().toString().trim();
        String whatsapp = _whatsappText.getText().toString().trim();
        String username = _usernameText.getText().toString().trim();
        String password = _passwordText.getText().toString().trim();
        String identification = _identificationText.getText().toString().trim();
        String address = _addressText.getText().toString().trim();
        // Errors from an earlier attempt are cleared first, so only the problems found now stay
        // visible.
        _firstNameText.setError(null);
        _lastNameText.setError(null);
        _emailText.setError(null);
        _whatsappText.setError(null);
        _usernameText.setError(null);
        _passwordText.setError(null);
        _identificationText.setError(null);
        _addressText.setError(null);
        if (firstName.isEmpty()){
            _firstNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (lastName.isEmpty()){
            _lastNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (email.isEmpty()) {
            _emailText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if(!Utils.isValidEmail(email)){
            _emailText.setError(getString(R.string.error_invalid_email));
            valid = false;
        }
        if (whatsapp.isEmpty()){
            _whatsappText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (username.isEmpty()) {
            _usernameText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if(username.trim().contains(" ")) {
            _usernameText.setError(getString(R.string.error_no_white_space));
            valid = false;
        } else if(!Utils.isValidUsername(username)){
            _usernameText.setError(getString(R.string.only_letters_numbers_and_underscore_allow));
            valid = false;
        }
        // The password is measured after trimming, so "  ab  " counts as 2 characters and fails
        // the 4-character minimum.
        if (password.isEmpty() || password.length() < 4) {
            _passwordText.setError(getString(R.string.error_invalid_password));
            valid = false;
        }
        // The else-if chain reports only the first missing choice among country, city, gender and
        // date of birth.
        if(this.currentCountry == null){
            ShowMessage.info(getResources().getString(R.string.select_your_country), findViewById(android.R.id.content));
            valid = false;
        }else if(this.currentCity == null){
            ShowMessage.info(getResources().getString(R.string.select_the_city), findViewById(android.R.id.content));
            valid = false;
        }else if(this._gender.equals("")){
            ShowMessage.info(getResources().getString(R.string.select_your_gender), findViewById(android.R.id.content));
            valid = false;
        }else if(this._date_of_birth.equals("")){
            ShowMessage.info(getResources().getString(R.string.select_your_date_of_birth), findViewById(android.R.id.content));
            valid = false;
        }
        // The server's mark from the live check; a format error set above shows on the field
        // itself.
        if(usernameTaken){
            valid = false;
            ShowMessage.info(getResources().getString(R.string.usuario_repetido), findViewById(android.R.id.content));
        }
        // Only presence is checked here; the identification number's format is not checked.
        if(identification.isEmpty()){
            _identificationText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if(address.isEmpty()){
            _addressText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        // the marital status stays null until the user picks one
        if(this._estado_civil == null || this._estado_civil.isEmpty()) {
            ShowMessage.info(getResources().getString(R.string.select_estado_civil), findViewById(android.R.id.content));
            valid = false;
        }
        // One of the two side buttons must be checked; the task later sends "L" for the left one
        // and "R" otherwise.
        if(!_accion_left.isChecked() && !_accion_right.isChecked()){
            valid = false;
            ShowMessage.info(getResources().getString(R.string.must_select_side), findViewById(android.R.id.content));
        }
        return valid;
    }

    /**
     * A new dialog is made on each call; because it cannot be cancelled, it stays until the task
     * dismisses it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Stores the date text unchanged; it is later sent as date_of_birth.
     */
    public void setDateOfBirth(String fecha) {
        _dateOfBirthText.setText(fecha);
        this._date_of_birth = fecha;
    }

    /**
     * POSTs the username as a form parameter and flattens the JSON reply into a string map. A
     * reply whose status is not "OK" marks the name as taken.
     */
    private void checkUsername(String username) {
        String url = host+"check/username";
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> keys = jsonObject.keys();
                        Map<String, String> data = new HashMap<String, String>() ;
                        while(keys.hasNext()) {
                            String key = keys.next();
                            // getString turns each value into text, so nested objects become their
                            // JSON text.
                            String value = jsonObject.getString(key);
                            data.put(key, value);
                        }
                        // Only a status other than "OK" marks the field; an "OK" reply leaves any
                        // earlier error on the field as it is. usernameTaken keeps the server's
                        // answer for validate, which clears the field's error first.
                        usernameTaken = !data.get("status").equals("OK");
                        if(usernameTaken) {
                            _usernameText.setError(getString(R.string.usuario_repetido));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                return params;
            }
        };
        // Zero retries, so the request is sent only once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        queue.add(postRequest);
    }

    /**
     * The first step of sign-up: local checks, then a required sponsor code. An empty code only
     * shows an explanatory dialog and stops the flow.
     */
    public void validar() {
        if (!validate()) {
            // The button is re-enabled here because a failed validation ends this attempt.
            onSingUpFailed();
            return;
        }
        String patrocinador = _patrocinadorText.getText().toString().trim();
        if (patrocinador.isEmpty()) {
            new MaterialDialog.Builder(this)
                    .title(R.string.sponsor_required)
                    .content(R.string.sponsor_required_note)
                    .negativeText(R.string.close)
                    .show();
        } else {
            querySponsor(patrocinador);
        }
    }

    /**
     * POSTs the sponsor code; on "OK" it builds a User holding the sponsor's name, avatar and
     * gender for confirmation, otherwise it shows the server's "error" text.
     */
    private void querySponsor(String code) {
        String url = this.host+"network/sponsor";
        Log.e("URL", url);
        RequestQueue queue = NETWORK.requestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
            response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> data = new HashMap<String, String>() ;
                    while(keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonObject.getString(key);
                        data.put(key, value);
                    }
                    if(data.get("status").equals("OK")) {
                        // The "sponsor" value was flattened to its JSON text above, so it is
                        // parsed again to read its fields.
                        jsonObject = new JSONObject(data.get("sponsor"));
                        keys = jsonObject.keys();
                        data = new HashMap<String, String>() ;
                        while(keys.hasNext()) {
                            String key = keys.next();
                            String value = jsonObject.getString(key);
                            data.put(key, value);
                        }
                        User u = new User();
                        u.setFirstName(data.get("first_name"));
                        u.setLastName(data.get("last_name"));
                        u.getProfile().setAvatar(data.get("avatar"));
                        u.getProfile().setGender(data.get("gender"));
                        confirmSponsor(u);
                    } else {
                        Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            },
            error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("code", code);
                return params;
            }
        };
        // As in checkUsername, zero retries, so the lookup is sent only once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        queue.add(postRequest);
    }

    /**
     * Builds the dialog before showing it so the views of the custom layout can be found and
     * filled; confirming goes on to the contract.
     */
    private void confirmSponsor(User u) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.confirm_sponsor)
                .customView(R.layout.content_friend_request, true)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> openContract())
                .negativeText(R.string.close);
        MaterialDialog dialog = builder.build();

        CircularImageView avatar = (CircularImageView) dialog.findViewById(R.id.avatar);
        TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(u.getFullname());
        // A non-empty avatar file name loads from the image base address; RGB_565 uses less memory
        // per pixel, and fit waits until the view has its size.
        if(!u.getProfile().getAvatar().equals("")) {
            Picasso.get().load(this.s3Url+"/avatars/"+u.getProfile().getAvatar())
                    .placeholder( R.drawable.baseline_timelapse_black_48 )
                    .error( R.drawable.baseline_blur_on_black_48 )
                    .config( Bitmap.Config.RGB_565 )
                    .fit()
                    .centerCrop()
                    .into(avatar);
        } else {
            // With no avatar, gender "m" picks the male placeholder, and any other value the
            // female one.
            if(u.getProfile().getGender().equals("m")) {
                Picasso.get()
                        .load(R.mipmap.avatar_male)
                        .into(avatar);
            } else {
                Picasso.get()
                        .load(R.mipmap.avatar_female)
                        .into(avatar);
            }
        }
        dialog.show();
    }

    /**
     * Passes the typed identification, names, marital status label, city name and address to the
     * contract dialog; the city is set, because validate required it before this path could run.
     */
    private void openContract(){
        ContractFragment contract = new ContractFragment();
        Bundle args = new Bundle();
        args.putString("activity", "SignUpActivity");
        args.putString("cedula", this._identificationText.getText().toString().trim());
        args.putString("first_name", this._firstNameText.getText().toString().trim());
        args.putString("last_name", this._lastNameText.getText().toString().trim());
        args.putString("estado_civil", this._estado_civil);
        args.putString("city", this.currentCity.getName());
        args.putString("address", this._addressText.getText().toString().trim());
        contract.setArguments(args);
        contract.show(getSupportFragmentManager(), "contract");
    }

    /**
     * Disables the button and shows a progress dialog before the task starts, because the task's
     * completion handlers dismiss that dialog and decide whether to re-enable the button.
     */
    public void registrar() {
        _singUpButton.setEnabled(false);
        showProgress(getResources().getString(R.string.registering));
        // The fields are read again here, so the values sent are whatever the form holds at this
        // moment.
        String patrocinador = _patrocinadorText.getText().toString().trim();
        String ci = _identificationText.getText().toString().trim();
        String address = _addressText.getText().toString().trim();
        String firstName = _firstNameText.getText().toString().trim();
        String lastName = _lastNameText.getText().toString().trim();
        String email = _emailText.getText().toString().trim();
        String whatsapp = _whatsappText.getText().toString().trim();
        String username = _usernameText.getText().toString().trim();
        String password = _passwordText.getText().toString().trim();
        mSingUpTask = new UserSingupTask(
                patrocinador,
                ci,
                address,
                this._accion_left.isChecked(),
                firstName,
                lastName,
                email,
                whatsapp,
                username,
                password
        );
        // The task runs the network call off the main thread and reports back on it in
        // onPostExecute.
        mSingUpTask.execute((Void) null);
    }

    /**
     * Captures the form values on the main thread in its constructor, sends them as JSON to
     * host+"singup" in the background, then routes the outcome back to the activity.
     */
    private class UserSingupTask extends AsyncTask<Void, Void, Boolean> {
        private User user;
        private String whatsapp;
        /**
         * Holds the message shown on failure; "" means no error so far.
         */
        private String error;
        private String patrocinador;
        private String device_name;
        private String device_id;
        private boolean left;

        UserSingupTask(String patrocinador, String ci, String address, boolean left, String firstName, String lastName, String email, String whatsapp, String username, String password) {
            this.patrocinador = patrocinador;
            this.user = new User();

            this.user.getProfile().setCedula(ci);
            this.user.getProfile().setAddress(address);

            // Maps the localized marital status label to a fixed uppercase value. A language
            // change restarts the screen, so the label and these strings come from the same
            // locale. A label that matches none leaves the value unset.
            if(_estado_civil.equals(getResources().getString(R.string.soltero))){
                this.user.getProfile().setEstadoCivil("SOLTERO/A");
            } else if(_estado_civil.equals(getResources().getString(R.string.casado))){
                this.user.getProfile().setEstadoCivil("CASADO/A");
            } else if(_estado_civil.equals(getResources().getString(R.string.divorciado))){
                this.user.getProfile().setEstadoCivil("DIVORCIADO/A");
            } else if(_estado_civil.equals(getResources().getString(R.string.viudo))){
                this.user.getProfile().setEstadoCivil("VIUDO/A");
            }

            this.left = left;

            this.user.setFirstName(firstName);
            this.user.setLastName(lastName);
            this.user.setEmail(email);
            this.whatsapp = whatsapp;
            this.user.setUsername(username);
            this.user.setPassword(password.trim());
            // The device's ANDROID_ID and model name are read here and sent with the registration.
            this.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            this.device_name = DeviceName.getDeviceName();
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The error is set to "" in the constructor, so a fresh task always passes this guard.
            if(!this.error.equals("")) return false;
            try {
                JSONObject json = new JSONObject();
                HttpClient httpClient = HttpClientBuilder.create().build();
                String url = host+"singup";
                HttpPost post = new HttpPost(url);
                // Besides its own fields, the body reads the activity's current country, gender,
                // date, ID type and session language at the moment the task runs.
                json.put("country_id", currentCountry.getId());
                json.put("first_name", this.user.getFirstName());
                json.put("last_name", this.user.getLastName());
                json.put("email", this.user.getEmail());
                json.put("whatsapp", this.whatsapp);
                json.put("username", this.user.getUsername());
                json.put("password", this.user.getPassword());
                json.put("device_id", this.device_id);
                json.put("device_name", this.device_name);
                json.put("platform", "Android");
                json.put("app", "+NETWORK");
                json.put("gender", _gender);
                json.put("date_of_birth", _date_of_birth);
                json.put("lang", session.getLang());
                json.put("tipo_identificacion_id", _tipo_identificacion_id);
                json.put("patrocinador", this.patrocinador);
                // validate ensured one side is checked, so "R" here means the right side was
                // chosen.
                json.put("lado", this.left ? "L" : "R");
                json.put("cedula", this.user.getProfile().getCedula());
                json.put("address", this.user.getProfile().getAddress());
                json.put("estado_civil", this.user.getProfile().getEstadoCivil());
                // The body is encoded as UTF-8 so names and addresses with non-ASCII characters
                // arrive intact.
                StringEntity se = new StringEntity(json.toString(),"UTF-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(post);
                // Only a 200 reply is parsed; any other status sets conection_error, while the
                // catch blocks below use error_conexion.
                if(response.getStatusLine().getStatusCode() == 200){
                    String jsonString = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(jsonString);
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> data = new HashMap<>() ;
                    while(keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonObject.getString(key);
                        data.put(key, value);
                    }
                    // On "OK" the server's user_id is stored on the user; any other status takes
                    // the server's "error" text.
                    if(data.get("status").equals("OK")) {
                        this.user.setId(data.get("user_id"));
                        return true;
                    } else {
                        this.error = data.get("error");
                        return false;
                    }
                } else {
                    this.error = getResources().getString(R.string.conection_error);
                }
            }  catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            }
            // Reached after a non-200 status or any caught exception, with error already set.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread: it clears the task reference and dismisses the progress
            // dialog before acting on the result.
            mSingUpTask = null;
            progressDialog.dismiss();
            if (success) {
                // The user passed on carries the username that onSingUpSuccess forwards to the
                // login screen.
                onSingUpSuccess(this.user);
            } else {
                ShowMessage.danger(this.error, findViewById(android.R.id.content));
                onSingUpFailed();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute when the task is cancelled, so the progress dialog is
            // dismissed here as well.
            mSingUpTask = null;
            progressDialog.dismiss();
        }
    }
}
