/*
 * Narrows RecyclerFragment's adapter type so grid screens get a RecyclerGridAdapter without
 * casting.
 */
package ec.unomas.network.utils;

import ec.unomas.network.adapter.RecyclerGridAdapter;

/**
 * RecyclerFragment for grid screens: the subclass gives a RecyclerGridAdapter and a
 * GridLayoutManager from onCreateLayoutManager().
 */
public abstract class RecyclerGridFragment<T> extends RecyclerFragment<T> {

    @Override
    public abstract RecyclerGridAdapter createAdapter();

    @Override
    public RecyclerGridAdapter getOriginAdapter() {
        // The cast holds because the origin adapter comes only from createAdapter, which must
        // return a RecyclerGridAdapter here.
        return (RecyclerGridAdapter) super.getOriginAdapter();
    }
}
