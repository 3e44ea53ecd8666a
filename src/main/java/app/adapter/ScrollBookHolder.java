/*
 * Holds the views of one content_scroll_item row, looked up once by id. BookScrollAdapter and its
 * subclass ScrollCartAdapter, which inherits the inflation, both cast their holders to this type,
 * so the layout must provide each of these ids.
 */
package app.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.istkalbis.R;

public class ScrollBookHolder extends RecyclerView.ViewHolder{
    public ImageView coverImage;
    public TextView title;
    public TextView author;
    public TextView publisher;
    /**
     * ScrollCartAdapter uses this view for the price and later for the added-to-cart text, not
     * only for stock.
     */
    public TextView stock;
    public ConstraintLayout container;


    public ScrollBookHolder(@NonNull android.view.View itemView) {
        super(itemView);

        coverImage = itemView.findViewById(R.id.bookCover);
        title = itemView.findViewById(R.id.bookTitle);
        author = itemView.findViewById(R.id.bookAuthor);
        publisher = itemView.findViewById(R.id.bookPublisher);
        stock = itemView.findViewById(R.id.bookStock);
        container  = itemView.findViewById(R.id.container);

    }
}
