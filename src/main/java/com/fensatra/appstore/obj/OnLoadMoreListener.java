package com.fensatra.appstore.obj;

/**
 * Single-method callback that a list invokes when it wants more items.
 */
public interface OnLoadMoreListener {
    public void onLoadMore();
}
