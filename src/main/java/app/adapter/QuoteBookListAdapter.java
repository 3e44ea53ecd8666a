/*
 * Lists books that have quotes, showing cover, title, author, publisher and quote count for each
 * map in the list, and opens the Quotes screen for a tapped book. The click handler copies the
 * row's fields into Intent extras, so the next screen gets its book data from those extras and not
 * from this adapter.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.storage.RoundedCornersTransform;

import id.weldelin.istkalbis.Quotes;
import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class QuoteBookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public QuoteBookListAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> map = items.get(position);

        final BookViewHolder bookViewHolder = (BookViewHolder) holder;

        final String title = map.get("judul");
        final String author = map.get("penulis");
        final String publisher = map.get("penerbit");
        final String imageFile = map.get("img_file");
        final String year = map.get("tahun_terbit");
        final String isbn = map.get("isbn");
        String total = map.get("total");
        final String data = map.get("data");

        // The count gets a space and the localized quotes word, e.g. "5" becomes "5 " followed by
        // that string.
        total = total + " " + context.getString(R.string.quotes);

        bookViewHolder.bookTitle.setText(title);
        bookViewHolder.bookAuthor.setText(author);
        bookViewHolder.bookPublisher.setText(publisher);
        bookViewHolder.bookStock.setText(total);

        RequestCreator requestCreator = Picasso.get().load(imageFile);
        requestCreator.fit();
        requestCreator.centerCrop();
        // Covers are fitted and center-cropped, then given rounded corners by the app's own
        // transform before Picasso puts them into the view.
        requestCreator.transform(new RoundedCornersTransform(22, 0));
        requestCreator.into(bookViewHolder.bookCover);

        bookViewHolder.container.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The extra keys title, author, publisher, isbn and year match the keys
                // QuotesAdapter reads from its bookInfo map, and "data" carries the row's data
                // string. Every extra holds the value captured when the row was bound.
                Intent intent = new Intent(context, Quotes.class);
                intent.putExtra("title", title);
                intent.putExtra("author", author);
                intent.putExtra("publisher", publisher);
                intent.putExtra("img_file", imageFile);
                intent.putExtra("isbn", isbn);
                intent.putExtra("year", year);
                intent.putExtra("data", data);

                context.startActivity(intent);
            }
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.content_scroll_item, parent, false);

        return new BookViewHolder(v);
    }

    /**
     * Looks up the row views once per inflated layout, so binding needs no further findViewById
     * calls.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder{
        public ConstraintLayout container;
        public ImageView bookCover;
        public TextView bookTitle, bookAuthor, bookPublisher, bookStock;

        public BookViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            bookCover = itemView.findViewById(R.id.bookCover);
            bookTitle = itemView.findViewById(R.id.bookTitle);
            bookAuthor = itemView.findViewById(R.id.bookAuthor);
            bookPublisher = itemView.findViewById(R.id.bookPublisher);
            bookStock = itemView.findViewById(R.id.bookStock);
        }
    }
}
