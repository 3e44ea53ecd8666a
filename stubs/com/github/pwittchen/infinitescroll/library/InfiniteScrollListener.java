// Small working replacement for pwittchen's InfiniteScroll (not served): calls onScrolledToEnd
// when the last item of a full page has come into view.
package com.github.pwittchen.infinitescroll.library;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class InfiniteScrollListener extends RecyclerView.OnScrollListener {
    private final int maxItemsPerRequest;
    private final LinearLayoutManager layoutManager;

    public InfiniteScrollListener(int maxItemsPerRequest, LinearLayoutManager layoutManager) {
        this.maxItemsPerRequest = maxItemsPerRequest;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int first = layoutManager.findFirstVisibleItemPosition();
        int itemCount = layoutManager.getItemCount();
        if (layoutManager.getChildCount() + first >= itemCount && itemCount >= maxItemsPerRequest) {
            onScrolledToEnd(first);
        }
    }

    public abstract void onScrolledToEnd(int firstVisibleItemPosition);
}
