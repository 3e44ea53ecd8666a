/*
 * Binds a list of string maps, one per book, into rows inflated from content_home_item, showing
 * cover, text fields and a stock line. A tap on a row opens ContentDetail with that row's
 * "id_konten". onCreateViewHolder inflates a row and wraps it in BookHolder, which looks up its
 * child views once. onBindViewHolder then reads the map at the given position and fills those
 * views, and getItemCount reads the list size at each call.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.RequestCreator;
import app.storage.RoundedCornersTransform;
import id.weldelin.istkalbis.ContentDetail;
import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BookListAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{
    /**
     * The caller's list, held by reference, so changes the caller makes show once the adapter is
     * notified.
     */
    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public BookListAdapter( ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    /**
     * Caches the row's child views found by id so binding does not search the view tree on every
     * bind.
     */
    public class BookHolder extends RecyclerView.ViewHolder{
        public ImageView coverImage;
        public TextView title;
        public TextView author;
        public TextView stock;
        public RelativeLayout container;


        public BookHolder(@NonNull android.view.View itemView) {
            super(itemView);

            coverImage = itemView.findViewById(R.id.bookCover);
            title = itemView.findViewById(R.id.bookTitle);
            author = itemView.findViewById(R.id.bookAuthor);
            stock = itemView.findViewById(R.id.bookStock);
            container = itemView.findViewById(R.id.container);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each text field below is set only when its key is present, so a missing key leaves
        // whatever text the recycled row held for its previous item.
        final HashMap<String,String> data = items.get(position);
        final BookHolder bHolder = (BookHolder) holder;
        final String contentId = data.get("id_konten");

        if(data.containsKey("judul")){
            bHolder.title.setText(data.get("judul"));
        }
        if(data.containsKey("penulis")){
            bHolder.author.setText(data.get("penulis"));
        }
        if(data.containsKey("img_file")){
            RequestCreator request = Picasso.get().load(data.get("img_file"));
            request.fit();
            request.centerCrop();
            request.transform(new RoundedCornersTransform(22,0));
            request.into(bHolder.coverImage);
        }
        if(data.containsKey("stok")){
            // Stock is compared as text, and only the exact string "0" counts as out of stock. For
            // example, "stok" "5" with "qty" "10" gives "<available> 5 / 10" in the author view's
            // colors.
            if(!data.get("stok").equals("0")){
                String sStock = this.context.getString(R.string.available) + " " + data.get("stok") + " / " + data.get("qty");
                bHolder.stock.setText(sStock);
                bHolder.stock.setTextColor(bHolder.author.getTextColors());
            }else{
                String sStock = this.context.getString(R.string.out_of_stock);
                bHolder.stock.setText(sStock);
                bHolder.stock.setTextColor(ContextCompat.getColor(this.context, R.color.colorWarning));
            }

        }

        // A new listener is set on each bind and replaces the one from the row's earlier item, so
        // the tap carries this row's id.
        bHolder.container.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                Intent intent = new Intent(context, ContentDetail.class);
                intent.putExtra("id",contentId);
                context.startActivity(intent);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the XML layout params apply, and attachToRoot is false because
        // RecyclerView attaches the row itself.
        android.view.View view = LayoutInflater.from(this.context).inflate(R.layout.content_home_item, parent, false);
        return new BookHolder(view);
    }
}
