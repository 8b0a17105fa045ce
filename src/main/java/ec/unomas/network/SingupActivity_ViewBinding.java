/*
 * Binds the sign-up form's twenty-three views onto a SingupActivity and releases them in unbind.
 * The views are the two _accion radio buttons, the _patrocinadorText field, the identification and
 * address inputs, the marital-status, language, country, province, city, gender and birth-date
 * buttons, the name, email, whatsapp, username and password inputs, a show-password image, the
 * sign-up button and the terms and privacy links. Binding happens once in the constructor and must
 * precede any use of these fields; unbind must happen at most once, after which every bound field
 * on the activity is null.
 */
package ec.unomas.network;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SingupActivity_ViewBinding implements Unbinder {
  private SingupActivity target;

  public SingupActivity_ViewBinding(SingupActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set or every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  public SingupActivity_ViewBinding(SingupActivity target, View source) {
    // The target is kept only so unbind can later clear the same activity's fields.
    this.target = target;

    // Any missing id or wrong view type throws at once, so the layout must contain every id below
    // with a matching class.
    target._accion_left = Utils.findRequiredViewAsType(source, R.id.accion_left, "field '_accion_left'", RadioButton.class);
    target._accion_right = Utils.findRequiredViewAsType(source, R.id.accion_right, "field '_accion_right'", RadioButton.class);
    target._patrocinadorText = Utils.findRequiredViewAsType(source, R.id.patrocinador, "field '_patrocinadorText'", EditText.class);
    target._tipo_identificacion_btn = Utils.findRequiredViewAsType(source, R.id.tipo_identificacion, "field '_tipo_identificacion_btn'", Button.class);
    target._identificationText = Utils.findRequiredViewAsType(source, R.id.identification, "field '_identificationText'", EditText.class);
    target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
    target._estado_civil_btn = Utils.findRequiredViewAsType(source, R.id.estado_civil_btn, "field '_estado_civil_btn'", Button.class);
    target._lang_btn = Utils.findRequiredViewAsType(source, R.id.lang_btn, "field '_lang_btn'", Button.class);
    target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
    target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
    target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
    target._firstNameText = Utils.findRequiredViewAsType(source, R.id.first_name, "field '_firstNameText'", EditText.class);
    target._lastNameText = Utils.findRequiredViewAsType(source, R.id.last_name, "field '_lastNameText'", EditText.class);
    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    target._whatsappText = Utils.findRequiredViewAsType(source, R.id.whatsapp, "field '_whatsappText'", EditText.class);
    target._usernameText = Utils.findRequiredViewAsType(source, R.id.username, "field '_usernameText'", EditText.class);
    target._passwordText = Utils.findRequiredViewAsType(source, R.id.password, "field '_passwordText'", EditText.class);
    // _show_passt is looked up as an ImageView, not a Button, so it must be an image view in the
    // layout.
    target._show_passt = Utils.findRequiredViewAsType(source, R.id.show_pass, "field '_show_passt'", ImageView.class);
    // Despite their Text suffix, _generoText and _dateOfBirthText are cast to Button, so those
    // layout ids must be buttons.
    target._generoText = Utils.findRequiredViewAsType(source, R.id.genero_btn, "field '_generoText'", Button.class);
    target._dateOfBirthText = Utils.findRequiredViewAsType(source, R.id.date_of_birth, "field '_dateOfBirthText'", Button.class);
    target._singUpButton = Utils.findRequiredViewAsType(source, R.id.sign_up_button, "field '_singUpButton'", Button.class);
    // Both policy links are plain TextViews, so any click handling for them must be set up by the
    // activity.
    target._termsOfUseLink = Utils.findRequiredViewAsType(source, R.id.link_terms_of_use, "field '_termsOfUseLink'", TextView.class);
    target._privacyPolicy = Utils.findRequiredViewAsType(source, R.id.link_privacy_policy, "field '_privacyPolicy'", TextView.class);
  }

  @Override
  public void unbind() {
    SingupActivity target = this.target;
    // Guards against a second unbind; the field below is nulled before the views so the check
    // trips on any repeat call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is cleared here, so the activity keeps no view
    // references once unbound.
    target._accion_left = null;
    target._accion_right = null;
    target._patrocinadorText = null;
    target._tipo_identificacion_btn = null;
    target._identificationText = null;
    target._addressText = null;
    target._estado_civil_btn = null;
    target._lang_btn = null;
    target._country_btn = null;
    target._province_btn = null;
    target._city_btn = null;
    target._firstNameText = null;
    target._lastNameText = null;
    target._emailText = null;
    target._whatsappText = null;
    target._usernameText = null;
    target._passwordText = null;
    target._show_passt = null;
    target._generoText = null;
    target._dateOfBirthText = null;
    target._singUpButton = null;
    target._termsOfUseLink = null;
    target._privacyPolicy = null;
  }
}
