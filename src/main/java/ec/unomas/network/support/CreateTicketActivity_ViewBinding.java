/*
 * Connects CreateTicketActivity's @BindView fields to the views of its layout when
 * ButterKnife.bind(this) runs in onCreate, and clears them again on unbind. Each field is found by
 * its id and checked against its declared type.
 */
package ec.unomas.network.support;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.network.R;

public class CreateTicketActivity_ViewBinding implements Unbinder {
  private CreateTicketActivity target;

  public CreateTicketActivity_ViewBinding(CreateTicketActivity target) {
    // Uses the window's decor view as the search root, which is why bind must run after
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public CreateTicketActivity_ViewBinding(CreateTicketActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with a message naming the field when the id is absent or the
    // view has another type. A layout mismatch therefore shows up at bind time.
    target._department_btn = Utils.findRequiredViewAsType(source, R.id.department_btn, "field '_department_btn'", Button.class);
    target._picture = Utils.findRequiredViewAsType(source, R.id.attachment, "field '_picture'", ImageView.class);
    target._add_photo_btn = Utils.findRequiredViewAsType(source, R.id.add_photo_btn, "field '_add_photo_btn'", Button.class);
    target._subjectText = Utils.findRequiredViewAsType(source, R.id.subject, "field '_subjectText'", EditText.class);
    target._messageText = Utils.findRequiredViewAsType(source, R.id.message_txt, "field '_messageText'", EditText.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
  }

  @Override
  public void unbind() {
    CreateTicketActivity target = this.target;
    // unbind works once: target is cleared here, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._department_btn = null;
    target._picture = null;
    target._add_photo_btn = null;
    target._subjectText = null;
    target._messageText = null;
    target._save_btn = null;
  }
}
