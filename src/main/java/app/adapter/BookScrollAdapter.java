/*
 * Fills content_scroll_item rows from string maps through the shared ScrollBookHolder and opens
 * ContentDetail with the row's "id_konten" on tap. Unlike BookListAdapter, it reads every field
 * without checking its key and picks the cover source per item. It also fetches the AppDataStore
 * instance at construction and keeps it in a public field, so ScrollCartAdapter can post requests
 * through it.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.RequestCreator;
import app.storage.AppDataStore;
import app.storage.RoundedCornersTransform;
import id.weldelin.istkalbis.ContentDetail;
import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BookScrollAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{
    public ArrayList<HashMap<String, String>> items;
    public android.content.Context context;
    /**
     * Not used by this class's binding; the subclass ScrollCartAdapter uses it for its cart
     * request.
     */
    public AppDataStore api;

    public BookScrollAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
        this.api = AppDataStore.getInstance(this.context);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final HashMap<String,String> data = items.get(position);
        final ScrollBookHolder sBookHolder = (ScrollBookHolder) holder;
        final String title = data.get("judul");
        final String author = data.get("penulis");
        final String publisher = data.get("penerbit");
        final String imgFile = data.get("img_file");
        final String contentId = data.get("id_konten");

        sBookHolder.title.setText(title);
        sBookHolder.author.setText(author);
        sBookHolder.publisher.setText(publisher);

        // When "img_file" contains "https" it is loaded directly. Otherwise "cover_file" is used
        // if present, and if neither applies no request is made, leaving the image the recycled
        // row last showed.
        if (imgFile.contains("https")){
            RequestCreator request = Picasso.get().load(imgFile);
            request.fit();
            request.centerCrop();
            request.transform(new RoundedCornersTransform(22,0));
            request.into(sBookHolder.coverImage);
        } else {
            if(data.containsKey("cover_file")){
                RequestCreator request = Picasso.get().load(data.get("cover_file"));
                request.fit();
                request.centerCrop();
                request.transform(new RoundedCornersTransform(22,0));
                request.into(sBookHolder.coverImage);
            }
        }

        // Stock is parsed as an integer. For example, "3" with "qty" "7" gives "<available> 3 /
        // 7", while "0" or a negative value shows the out-of-stock text, and a non-numeric value
        // throws NumberFormatException.
        if(Integer.valueOf(data.get("stok")) > 0) {
            String sStock = this.context.getString(R.string.available) + " " + data.get("stok") + " / " + data.get("qty");
            sBookHolder.stock.setText(sStock);
        }else{
            sBookHolder.stock.setText(this.context.getString(R.string.out_of_stock));
        }

        // Replaced on every bind so the tap opens the content of the item now in this row.
        sBookHolder.container.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {

                Intent intent = new Intent(context,ContentDetail.class);
                intent.putExtra("id",contentId);
                context.startActivity(intent);
            }
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final android.view.View view = LayoutInflater.from(this.context).inflate(R.layout.content_scroll_item, parent, false);
        return new ScrollBookHolder(view);
    }

}
