/*
 * Connects a course row holder to its layout: the constructor looks up the photo and title views
 * inside the row and stores them in the holder's fields, and unbind clears those fields again, so
 * each instance can be unbound only once.
 */
package ec.unomas.network.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.network.R;

public class CursosFragment$ItemListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private CursosFragment.ItemListAdapter.ItemViewHolder target;

  public CursosFragment$ItemListAdapter$ItemViewHolder_ViewBinding(
      CursosFragment.ItemListAdapter.ItemViewHolder target, View source) {
    this.target = target;

    target.mItemImageView = Utils.findRequiredViewAsType(source, R.id.photo, "field 'mItemImageView'", RoundedImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    CursosFragment.ItemListAdapter.ItemViewHolder target = this.target;
    // A second unbind finds target already null and throws here instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mItemImageView = null;
    target.mTitle = null;
  }
}
