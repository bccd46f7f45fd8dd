/*
 * Every downward scroll event that ends with the last row visible calls the listener again. A
 * listener that loads pages therefore gets repeated calls until new rows push the last position
 * further down.
 */
package com.fensatra.appstore.obj;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled down far enough to show its last row.
 */
public class RecyclerViewLoadMoreScroll extends RecyclerView.OnScrollListener {

    private LinearLayoutManager layoutManager;
    private OnLoadMoreListener onLoadMoreListener;

    public RecyclerViewLoadMoreScroll(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // A scroll with dy of zero or less never triggers a load, and neither does any scroll made
        // before a listener is set.
        if (dy <= 0 || onLoadMoreListener == null)
            return;
        // With 10 items the check passes when position 9 is the last one visible.
        if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1)
            onLoadMoreListener.onLoadMore();
    }
}
