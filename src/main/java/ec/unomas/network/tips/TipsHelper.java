/*
 * Declares show and hide calls for loading, error, empty and has-more states; showLoading tells
 * whether a refresh is running, and showError takes a needUser flag.
 */
package ec.unomas.network.tips;

public interface TipsHelper {
    void showLoading(boolean isRefresh);

    void hideLoading();

    /**
     * @param t        错误原因
     */
    void showError(boolean needUser, Throwable t);

    void hideError();

    void showEmpty();

    void hideEmpty();

    void showHasMore();

    void hideHasMore();
}
