/*
 * Maps each item's class to a view-type index, so RecyclerView asks the matching factory for a
 * holder and then passes the item to that holder's bind. Every item class must be registered with
 * addViewType before the list is shown, and the index a class gets is its registration order.
 */
package ec.unomas.network.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows are made by the factory registered for the item's class with
 * addViewType. setItemList keeps the caller's list itself, so changes made to that list show
 * after a notifyDataSetChanged.
 */
public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ViewHolder> {

    public interface ViewHolderFactory {
        ViewHolder<?> onCreateViewHolder(ViewGroup parent);
    }

    /**
     * Parallel lists: the class at index i is served by the factory at index i, and i is the view
     * type RecyclerView sees.
     */
    private final List<Class<?>> viewTypes = new ArrayList<>();
    private final List<ViewHolderFactory> factories = new ArrayList<>();
    private List<?> itemList = new ArrayList<>();

    public void addViewType(Class<?> modelClass, ViewHolderFactory factory) {
        viewTypes.add(modelClass);
        factories.add(factory);
    }

    public void setItemList(List<?> itemList) {
        // A null list becomes an empty one, so getItemCount and the other lookups never meet null.
        this.itemList = itemList == null ? new ArrayList<>() : itemList;
        notifyDataSetChanged();
    }

    public List<?> getItemList() {
        return itemList;
    }

    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = itemList.get(position);
        // An exact class match is tried first, then the first registered class the item is an
        // instance of, in registration order; with no match it throws. Example: with A registered
        // at 0 and its subclass B at 1, a B item gets 1, while a C extending B gets 0 from the
        // second loop.
        for (int i = 0; i < viewTypes.size(); i++) {
            if (viewTypes.get(i) == item.getClass()) return i;
        }
        for (int i = 0; i < viewTypes.size(); i++) {
            if (viewTypes.get(i).isInstance(item)) return i;
        }
        throw new IllegalStateException("No view type registered for " + item.getClass().getName());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the index returned by getItemViewType, so it selects the factory registered
        // with the matching class.
        return factories.get(viewType).onCreateViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The holder is raw, so the item is passed without a type check; the factory for a class
        // must return a holder whose T accepts that class.
        holder.bind(itemList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public static abstract class ViewHolder<T> extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(T item, int position);
    }
}
