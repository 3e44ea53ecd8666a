/*
 * Provides a fragment that inflates base_scroll_layout and, once the view exists, keeps its
 * loading, error, content, refresh, list and load-more views in public fields through bindView.
 * onViewCreated calls bindView after the superclass, so these fields stay null until then.
 */
package app.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.storage.AppDataStore;

import id.weldelin.istkalbis.R;

import pl.droidsonroids.gif.GifImageView;

public class BaseScrollFragment extends Fragment {

    public View connectionErrorLayout, loadingLayout;
    public ConstraintLayout contentContainer;
    public RecyclerView recyclerView;
    public GifImageView loadMoreView;
    public Context hostContext;
    public AppDataStore api;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The paging counters start at page 1, offset 0 and total 0 with a limit of 100; nothing in
     * this class changes them or assigns hostContext or api.
     */
    public int page = 1, offset = 0, total = 0;
    public int pageLimit = 100;

    public BaseScrollFragment() {

    }

    /**
     * Each lookup gives null when the given view lacks that id.
     */
    public void bindView(View view)
    {
        connectionErrorLayout = view.findViewById(R.id.connectionErrorLayout);
        loadingLayout = view.findViewById(R.id.loadingLayout);
        contentContainer = view.findViewById(R.id.contentContainer);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        loadMoreView = view.findViewById(R.id.loadMore);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_scroll_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);
    }
}
