/*
 * Binds the reset-password screen's email wrapper, email, security code, password,
 * confirm-password and reset button views onto fields of a ResetPasswordActivity, and clears them
 * again in unbind. The one-argument constructor searches the activity window's decor view, so it
 * must run after the content view is set.
 */
package ec.unomas.network;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class ResetPasswordActivity_ViewBinding implements Unbinder {
  private ResetPasswordActivity target;

  public ResetPasswordActivity_ViewBinding(ResetPasswordActivity target) {
    // Delegates to the two-argument constructor, using the whole window as the place to search for
    // views.
    this(target, target.getWindow().getDecorView());
  }

  public ResetPasswordActivity_ViewBinding(ResetPasswordActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not of the given type; the quoted text
    // names the field in that error.
    target.email_wrapper = Utils.findRequiredViewAsType(source, R.id.email_wrapper, "field 'email_wrapper'", TextInputLayout.class);
    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    target._codeText = Utils.findRequiredViewAsType(source, R.id.security_code, "field '_codeText'", EditText.class);
    target._passwordText = Utils.findRequiredViewAsType(source, R.id.password, "field '_passwordText'", EditText.class);
    target._confirmPasswordText = Utils.findRequiredViewAsType(source, R.id.confirm_password, "field '_confirmPasswordText'", EditText.class);
    target._resetButton = Utils.findRequiredViewAsType(source, R.id.reset_password_button, "field '_resetButton'", Button.class);
  }

  @Override
  public void unbind() {
    ResetPasswordActivity target = this.target;
    // Nulling this.target first means a second unbind call throws here instead of clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.email_wrapper = null;
    target._emailText = null;
    target._codeText = null;
    target._passwordText = null;
    target._confirmPasswordText = null;
    target._resetButton = null;
  }
}
