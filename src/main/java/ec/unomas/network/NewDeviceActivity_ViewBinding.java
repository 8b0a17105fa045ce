/*
 * Fills NewDeviceActivity's three view fields by looking up their ids under a root view, and nulls
 * them again on unbind.
 */
package ec.unomas.network;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NewDeviceActivity_ViewBinding implements Unbinder {
  private NewDeviceActivity target;

  @UiThread
  public NewDeviceActivity_ViewBinding(NewDeviceActivity target) {
    // Uses the window's decor view as the root, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewDeviceActivity_ViewBinding(NewDeviceActivity target, View source) {
    this.target = target;

    target._mensaje = Utils.findRequiredViewAsType(source, R.id.textView2, "field '_mensaje'", TextView.class);
    target._codeText = Utils.findRequiredViewAsType(source, R.id.code, "field '_codeText'", EditText.class);
    target._newDeviceButton = Utils.findRequiredViewAsType(source, R.id.new_device_button, "field '_newDeviceButton'", Button.class);
  }

  @Override
  public void unbind() {
    NewDeviceActivity target = this.target;
    // A second unbind throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._mensaje = null;
    target._codeText = null;
    target._newDeviceButton = null;
  }
}
