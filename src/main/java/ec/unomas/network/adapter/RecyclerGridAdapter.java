/*
 * Adds no behavior to RecyclerListAdapter; grid rows extend this ViewHolder and bind exactly like
 * list rows.
 */
package ec.unomas.network.adapter;

import android.view.View;

/**
 * The adapter of grid screens: the same view-type registry and shared item list as
 * RecyclerListAdapter, used with a GridLayoutManager.
 */
public class RecyclerGridAdapter extends RecyclerListAdapter {

    public static abstract class ViewHolder<T> extends RecyclerListAdapter.ViewHolder<T> {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
