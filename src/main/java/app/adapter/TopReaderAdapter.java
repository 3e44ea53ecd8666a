/*
 * Shows a list of readers in a RecyclerView, one row per map in items. onCreateViewHolder inflates
 * top_reader_item and wraps it in TopReaderViewHolder, which looks up the round image and three
 * text views once per row view. onBindViewHolder then fills them from the map at that position,
 * reading the keys "nama", "jumlah_konten", "durasi" and "photo", and Picasso loads the photo into
 * the round image.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TopReaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so changes the caller makes to this list show only after the adapter is
     * notified; getItemCount reads its size directly.
     */
    public ArrayList<HashMap<String,String>> items;
    public Context context;

    public TopReaderAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.top_reader_item, parent, false);
        return new TopReaderViewHolder(view);
    }

    public class TopReaderViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView userImage;
        public TextView fullname, totalBooks, totalDuration;

        public TopReaderViewHolder(@NonNull View itemView) {
            super(itemView);

            userImage = itemView.findViewById(R.id.userImage);
            fullname = itemView.findViewById(R.id.fullname);
            totalDuration = itemView.findViewById(R.id.totalDuration);
            totalBooks = itemView.findViewById(R.id.totalBooks);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> item = items.get(position);
        // The cast holds because onCreateViewHolder only ever returns TopReaderViewHolder.
        TopReaderViewHolder viewHolder = (TopReaderViewHolder) holder;

        viewHolder.fullname.setText(item.get("nama"));
        // The count is joined to the localized books label with one space, so a value of "12"
        // shows as 12 followed by that label.
        viewHolder.totalBooks.setText(item.get("jumlah_konten")+" "+context.getString(R.string.books));
        viewHolder.totalDuration.setText(item.get("durasi"));

        // fit() waits until the image view is measured, and centerCrop() then fills the circle
        // without stretching the photo.
        Picasso
                .get()
                .load(item.get("photo"))
                .fit()
                .centerCrop()
                .into(viewHolder.userImage);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
