/*
 * Shows a bottom sheet listing sub-categories in a two-column grid and reports the tapped one to
 * the host. The rows come from a JSON array string stored under the "data" argument key.
 * onViewCreated parses that string into the items list and hands the list to SubCategoryAdapter.
 * The adapter reuses CategoryAdapter's view holder and labels each cell with nama_sub_kategori. A
 * click passes the row's id_sub_kategori and nama_sub_kategori to the listener field, which is
 * read only at click time.
 */
package app.subcategory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.adapter.CategoryAdapter;
import app.storage.AppDataStore;

public class SubCategoryFragment extends BottomSheetDialogFragment {

    public interface OnSubCategoryClickListener {

        void onSubCategoryClick(String id_sub_category, String nama_sub_category);

    }

    // VIEWS
    public RecyclerView recyclerView;
    // RECYCLERVIEW properties
    public GridLayoutManager layoutManager;
    public SubCategoryAdapter adapter;
    /**
     * Kept on the fragment instance, so it outlives a destroyed and recreated view.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public Context context;
    public AppDataStore repository;

    // LISTENERS (assigned by the host, not inside this fragment)
    public OnSubCategoryClickListener listener;

    public static SubCategoryFragment newInstance() {
        return new SubCategoryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // The context is captured in onCreate, and the repository and the later layout manager
        // both use it.
        repository = AppDataStore.getInstance(context);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sub_category_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // FIND VIEWS
        recyclerView = view.findViewById(R.id.recyclerView);

        // The 2 is the span count, so rows fill left to right, two per line.
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);

        // SHOW DATA TO RECYCLERVIEW
        try {

            // Clearing first stops a recreated view from appending a second copy of the rows onto
            // those already held in items.
            items.clear();

            // A malformed string throws JSONException, caught below; no adapter is then set, so
            // the grid stays empty.
            JSONArray data = new JSONArray(getArguments().getString("data"));
            repository.copyJsonArrayToList(items, data);

            adapter = new SubCategoryAdapter(items, context);
            recyclerView.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public class SubCategoryAdapter extends CategoryAdapter {

        public SubCategoryAdapter(ArrayList<HashMap<String, String>> arrayList, Context context) {
            super(arrayList, context);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            final HashMap<String, String> map = this.items.get(position);
            final String id_sub_kategori    = map.get("id_sub_kategori");
            final String nama_sub_kategori  = map.get("nama_sub_kategori");

            // The cast relies on every holder being a CategoryViewHolder; any other holder type
            // throws ClassCastException here.
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

            categoryViewHolder.categoryName.setText(map.get("nama_sub_kategori"));

            // The id and name are captured as finals per bind, so tapping the cell at position 0
            // reports position 0's own values, not the last row bound.
            categoryViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubCategoryFragment.this.listener.onSubCategoryClick(id_sub_kategori, nama_sub_kategori);
                }
            });

        }
    }

}
