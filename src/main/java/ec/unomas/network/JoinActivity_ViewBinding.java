/*
 * Connects JoinActivity's view fields to the views of its layout, wires the profession button to
 * selectProfession, and undoes all of that in unbind. The constructor looks up each id under the
 * given root view and casts the view to the field's type; a missing view or a view of another type
 * raises an error that quotes the field name. unbind may run only once, and afterward every bound
 * field of the activity is null.
 */
package ec.unomas.network;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

public class JoinActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; it is null afterward, which is how a second unbind is
   * detected.
   */
  private JoinActivity target;

  /**
   * Kept only so unbind can remove the click listener set on it.
   */
  private View view_profession_btn;

  /**
   * Binds against the window's decor view, so the activity's content view must already be set when
   * this runs.
   */
  public JoinActivity_ViewBinding(JoinActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public JoinActivity_ViewBinding(final JoinActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup needs the id to exist under source with the listed class; the quoted text names
    // the field in the error message.
    target._accion_left = Utils.findRequiredViewAsType(source, R.id.accion_left, "field '_accion_left'", RadioButton.class);
    target._accion_right = Utils.findRequiredViewAsType(source, R.id.accion_right, "field '_accion_right'", RadioButton.class);
    target._registrar_btn = Utils.findRequiredViewAsType(source, R.id.registrar_btn, "field '_registrar_btn'", Button.class);
    target._usernameText = Utils.findRequiredViewAsType(source, R.id.username, "field '_usernameText'", EditText.class);
    target._passwordText = Utils.findRequiredViewAsType(source, R.id.password, "field '_passwordText'", EditText.class);
    target._show_passt = Utils.findRequiredViewAsType(source, R.id.show_pass, "field '_show_passt'", ImageView.class);
    target._sponsor_avatar = Utils.findRequiredViewAsType(source, R.id.sponsor_avatar, "field '_sponsor_avatar'", CircularImageView.class);
    target._sponsor_name = Utils.findRequiredViewAsType(source, R.id.sponsor_name, "field '_sponsor_name'", TextView.class);
    target._sponsor_code = Utils.findRequiredViewAsType(source, R.id.sponsor_code, "field '_sponsor_code'", TextView.class);
    target._firstNameText = Utils.findRequiredViewAsType(source, R.id.first_name, "field '_firstNameText'", EditText.class);
    target._lastNameText = Utils.findRequiredViewAsType(source, R.id.last_name, "field '_lastNameText'", EditText.class);
    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    target._identificationText = Utils.findRequiredViewAsType(source, R.id.identification, "field '_identificationText'", EditText.class);
    target._tipo_identificacion_btn = Utils.findRequiredViewAsType(source, R.id.tipo_identificacion, "field '_tipo_identificacion_btn'", Button.class);
    target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
    target._phoneText = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phoneText'", EditText.class);
    target._estado_civil_btn = Utils.findRequiredViewAsType(source, R.id.estado_civil_btn, "field '_estado_civil_btn'", Button.class);
    target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
    target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
    target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
    target._lang_btn = Utils.findRequiredViewAsType(source, R.id.lang_btn, "field '_lang_btn'", Button.class);
    target._generoText = Utils.findRequiredViewAsType(source, R.id.genero_btn, "field '_generoText'", Button.class);
    // The profession button is looked up and cast in two steps because the same view also receives
    // a click listener.
    view = Utils.findRequiredView(source, R.id.profession_btn, "field '_profession_btn' and method 'selectProfession'");
    target._profession_btn = Utils.castView(view, R.id.profession_btn, "field '_profession_btn'", Button.class);
    view_profession_btn = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // quick double tap calls selectProfession once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectProfession();
      }
    });
    // The date-of-birth field is bound as a Button, not as an EditText.
    target._dateOfBirthText = Utils.findRequiredViewAsType(source, R.id.date_of_birth, "field '_dateOfBirthText'", Button.class);
  }

  @Override
  public void unbind() {
    // Copying the field to a local lets it be cleared first, so a second unbind throws instead of
    // clearing the fields twice.
    JoinActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to the views, so none of them is used
    // after unbind.
    target._accion_left = null;
    target._accion_right = null;
    target._registrar_btn = null;
    target._usernameText = null;
    target._passwordText = null;
    target._show_passt = null;
    target._sponsor_avatar = null;
    target._sponsor_name = null;
    target._sponsor_code = null;
    target._firstNameText = null;
    target._lastNameText = null;
    target._emailText = null;
    target._identificationText = null;
    target._tipo_identificacion_btn = null;
    target._addressText = null;
    target._phoneText = null;
    target._estado_civil_btn = null;
    target._country_btn = null;
    target._province_btn = null;
    target._city_btn = null;
    target._lang_btn = null;
    target._generoText = null;
    target._profession_btn = null;
    target._dateOfBirthText = null;

    // The listener is removed as well, because it calls back into the activity through target.
    view_profession_btn.setOnClickListener(null);
    view_profession_btn = null;
  }
}
