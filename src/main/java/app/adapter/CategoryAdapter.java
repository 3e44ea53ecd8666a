/*
 * Lists categories in a RecyclerView, with each row showing "nama_kategori" above a divider. The
 * divider color is picked at random from R.array.category_colors. Tapping a row opens
 * CategoryDetail with the category name, the category id and the raw "data_sub_kategori" string,
 * which is passed on unparsed.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.istkalbis.CategoryDetail;
import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        public View divider;
        public RelativeLayout container;
        public TextView categoryName;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            categoryName = itemView.findViewById(R.id.categoryName);
            divider = itemView.findViewById(R.id.viewLine);
        }
    }

    public CategoryAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> item = items.get(position);

        // Declared final so the click listener below can capture the values from this bind.
        final String categoryId = item.get("id_kategori");
        final String categoryName = item.get("nama_kategori");

        final String subCategoryData = item.get("data_sub_kategori");

        final CategoryViewHolder itemHolder = (CategoryViewHolder) holder;

        itemHolder.categoryName.setText(categoryName);

        // The color array is reread and a fresh Random is used on every bind, so a row's divider
        // can change color each time it scrolls back into view. With five colors, nextInt(5) gives
        // an index from 0 to 4. The array must hold at least one color, because nextInt(0) throws.
        int[] colors = context.getResources().getIntArray(R.array.category_colors);
        int randomAndroidColor = colors[new Random().nextInt(colors.length)];
        itemHolder.divider.setBackgroundColor(randomAndroidColor);

        // Each bind sets a new listener, so a recycled holder opens the detail screen for its
        // current row rather than an earlier one.
        itemHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detail = new Intent(context, CategoryDetail.class);

                detail.putExtra("nama_kategori", categoryName);
                detail.putExtra("id_kategori", categoryId);

                // Sent as the "data" extra exactly as stored in the map; any parsing happens in
                // the detail screen.
                detail.putExtra("data", subCategoryData);

                context.startActivity(detail);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(view);
    }
}
