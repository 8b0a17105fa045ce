/*
 * Drives paging for a list screen with three flags shared by the scroll listener, refresh() and
 * the InteractionListener report methods. A request sets mIsLoading, and every report clears it
 * through loadFinished. The adapter outlives the view, so a screen that comes back from the back
 * stack keeps its items. View references are dropped in onDestroyView, which is why every view
 * access is null-checked.
 */
package ec.unomas.network.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;

import ec.unomas.network.R;
import ec.unomas.network.adapter.RecyclerListAdapter;

/**
 * Base of the paged list screens. It inflates a RecyclerView inside a pull-to-refresh layout,
 * takes the adapter from createAdapter() and the paging calls from createInteraction(), and starts
 * the first requestRefresh() once the view exists, unless the screen's reload() has already asked for
 * the first page.
 *
 * Paging: pulling down calls requestRefresh(); scrolling to within LOAD_MORE_THRESHOLD rows of the
 * end calls requestMore() while no load is running and more pages are flagged. The listener ends
 * each load with requestMore() of this base (page loaded, more may follow), requestComplete()
 * (loaded, no more pages) or requestFailure() (failed; scrolling to the end tries again).
 */
public abstract class RecyclerFragment<T> extends Fragment {

    /**
     * With 20 items, the last visible index must reach 20 - 1 - 2 = 17 before the next page is
     * asked for.
     */
    private static final int LOAD_MORE_THRESHOLD = 2;

    private RecyclerView mRecyclerView;
    private RecyclerRefreshLayout mRecyclerRefreshLayout;
    private RecyclerListAdapter mOriginAdapter;
    private InteractionListener mInteractionListener;

    /**
     * Blocks a second request until the listener reports; it is set by refresh() and by the scroll
     * listener.
     */
    private boolean mIsLoading = false;
    /**
     * Starts false, so no page after the first is asked for until a requestMore report sets it.
     */
    private boolean mHasMore = false;
    /**
     * Cleared by a listener built after the attached one, which cancels the deferred first load.
     */
    private boolean mFirstLoadPending = false;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (mIsLoading || !mHasMore || mInteractionListener == null) return;
            if (isNearEnd(recyclerView)) {
                // Set before the call because a listener that reports synchronously clears it
                // inside requestMore; setting it afterwards would leave it stuck at true.
                mIsLoading = true;
                mInteractionListener.requestMore();
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerRefreshLayout = view.findViewById(R.id.refresh_layout);

        // Created only once per fragment instance, so items loaded before the view was destroyed
        // are shown again.
        if (mOriginAdapter == null) {
            mOriginAdapter = createAdapter();
        }
        RecyclerView.LayoutManager layoutManager = onCreateLayoutManager();
        mRecyclerView.setLayoutManager(layoutManager != null ? layoutManager : new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mOriginAdapter);
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        mRecyclerRefreshLayout.setOnRefreshListener(this::refresh);

        // createInteraction runs before mFirstLoadPending is reset below, so a listener built here
        // never cancels the first load; only one built later, by reload(), can.
        mInteractionListener = createInteraction();

        mIsLoading = false;
        mHasMore = false;
        mFirstLoadPending = true;
        // Posting defers the first load past the current frame, giving a reload() in the
        // subclass's onViewCreated the chance to clear the flag; the null check covers a view
        // destroyed before the runnable runs.
        mRecyclerView.post(() -> {
            if (mRecyclerRefreshLayout != null && mFirstLoadPending) refresh();
        });
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
            // Detaching the adapter lets it drop the destroyed RecyclerView, since the adapter
            // itself is kept for the next view.
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
        mRecyclerRefreshLayout = null;
        super.onDestroyView();
    }

    protected int getLayoutResId() {
        return R.layout.base_refresh_recycler_list_layout;
    }

    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    public abstract RecyclerListAdapter createAdapter();

    protected InteractionListener createInteraction() {
        return new InteractionListener();
    }

    public RecyclerListAdapter getOriginAdapter() {
        return mOriginAdapter;
    }

    /**
     * The adapter set on the RecyclerView; notify it after changing the list.
     */
    public RecyclerView.Adapter getHeaderAdapter() {
        return mOriginAdapter;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public RecyclerRefreshLayout getRecyclerRefreshLayout() {
        return mRecyclerRefreshLayout;
    }

    /**
     * Sets mIsLoading, so scrolling cannot start a page load while the first page is loading;
     * mHasMore keeps its value until the listener reports.
     */
    private void refresh() {
        if (mInteractionListener == null) return;
        mIsLoading = true;
        if (mRecyclerRefreshLayout != null) mRecyclerRefreshLayout.setRefreshing(true);
        mInteractionListener.requestRefresh();
    }

    private boolean isNearEnd(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so grids use the position test and only
        // other layout managers fall back to the can-scroll check.
        if (layoutManager instanceof LinearLayoutManager) {
            int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            int total = layoutManager.getItemCount();
            // total > 0 keeps an empty list from counting as being at its end.
            return total > 0 && last >= total - 1 - LOAD_MORE_THRESHOLD;
        }
        return !recyclerView.canScrollVertically(1);
    }

    private void loadFinished() {
        mIsLoading = false;
        // An async result can arrive after onDestroyView, when the refresh layout is already null.
        if (mRecyclerRefreshLayout != null) mRecyclerRefreshLayout.setRefreshing(false);
    }

    /**
     * Subclasses override requestRefresh() (load the first page) and requestMore() (load the next
     * page), and report the outcome through the base methods.
     */
    public class InteractionListener {

        /**
         * A listener made after the attached one is a screen's reload(), which loads the first page
         * itself; the base's own first load is then not sent as well.
         */
        public InteractionListener() {
            if (mInteractionListener != null) mFirstLoadPending = false;
        }

        public void requestRefresh() {
            // A listener that does not override this reports "no more pages" at once, so the
            // spinner stops and nothing further is loaded.
            requestComplete();
        }

        /**
         * Base: the page loaded and more may follow, so scrolling to the end loads the next one.
         */
        public void requestMore() {
            mHasMore = true;
            loadFinished();
        }

        /**
         * The page loaded and it was the last one.
         */
        public void requestComplete() {
            mHasMore = false;
            loadFinished();
        }

        /**
         * The load failed; the has-more flag is kept so that scrolling to the end retries.
         */
        public void requestFailure() {
            loadFinished();
        }
    }
}
