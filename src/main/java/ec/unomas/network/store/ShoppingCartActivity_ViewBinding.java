/*
 * Binds the three view fields of ShoppingCartActivity to views in its layout and clears them again
 * on unbind. The one-argument constructor searches the window's decor view, and
 * findRequiredViewAsType throws when a view is missing or has another type.
 */
package ec.unomas.network.store;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.network.R;

public class ShoppingCartActivity_ViewBinding implements Unbinder {
  private ShoppingCartActivity target;

  public ShoppingCartActivity_ViewBinding(ShoppingCartActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ShoppingCartActivity_ViewBinding(ShoppingCartActivity target, View source) {
    this.target = target;

    target._puntos = Utils.findRequiredViewAsType(source, R.id.puntos, "field '_puntos'", TextView.class);
    target._total_pagar = Utils.findRequiredViewAsType(source, R.id.total_pagar, "field '_total_pagar'", TextView.class);
    target._send_btn = Utils.findRequiredViewAsType(source, R.id.send_btn, "field '_send_btn'", Button.class);
  }

  @Override
  public void unbind() {
    ShoppingCartActivity target = this.target;
    // target is nulled on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._puntos = null;
    target._total_pagar = null;
    target._send_btn = null;
  }
}
