/*
 * Shows a book's header details and its list of quotes, all taken from the launching intent with
 * no network call. bindViews fills the header from the title, author, publisher and img_file
 * extras. onCreate then parses the "data" extra as a JSON array, copies it into quoteItems and
 * passes that list, with a map of the book's fields, to QuotesAdapter. The header's stock line is
 * reused to show the number of quotes.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.QuotesAdapter;
import app.adapter.SpacingItemDecoration;
import app.storage.AppDataStore;
import app.storage.RoundedCornersTransform;

import com.squareup.picasso.RequestCreator;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class Quotes extends AppCompatActivity {
    public Context context = this;

    public QuotesAdapter quotesAdapter;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;

    public AppDataStore apiClient;

    public View bookLayout;
    public ArrayList<HashMap<String, String>> quoteItems = new ArrayList<>();
    public TextView bookTitle, bookAuthor, bookPublisher, bookStock;
    public ImageView bookCover;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.quotes);

        apiClient = AppDataStore.getInstance(context);

        // The header is filled before the data is parsed, so it still shows when the array is
        // empty or fails to parse.
        bindViews();
        setupToolbar();

        try {
            JSONArray itemData = new JSONArray(getIntent().getStringExtra("data"));
            // The layout manager and the adapter are attached only when there is at least one
            // quote. An empty array leaves the RecyclerView without an adapter and only shows a
            // zero count.
            if (itemData.length() > 0) {
                apiClient.copyJsonArrayToList(quoteItems, itemData);

                layoutManager = new LinearLayoutManager(context);

                // Every quote row gets the same book fields, read again from the intent extras
                // rather than from the header views.
                HashMap<String, String> book = new HashMap<String, String>();
                book.put("title", getIntent().getStringExtra("title"));
                book.put("publisher", getIntent().getStringExtra("publisher"));
                book.put("isbn", getIntent().getStringExtra("isbn"));
                book.put("author", getIntent().getStringExtra("author"));
                book.put("year", getIntent().getStringExtra("year"));

                quotesAdapter = new QuotesAdapter(quoteItems, context, book);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(quotesAdapter);
                recyclerView.addItemDecoration(new SpacingItemDecoration(8, 0));

                // E.g. three quotes show "3 " followed by the quotes string resource.
                bookStock.setText(String.valueOf(itemData.length()) + " " + getString(R.string.quotes));
            } else {
                bookStock.setText("0 " + getString(R.string.quotes));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void bindViews() {
        bookLayout = findViewById(R.id.bookLayout);
        bookCover = bookLayout.findViewById(R.id.bookCover);
        bookTitle = bookLayout.findViewById(R.id.bookTitle);
        bookAuthor = bookLayout.findViewById(R.id.bookAuthor);
        bookPublisher = bookLayout.findViewById(R.id.bookPublisher);
        bookStock = bookLayout.findViewById(R.id.bookStock);
        recyclerView = findViewById(R.id.recyclerView);

        bookTitle.setText(getIntent().getStringExtra("title"));
        bookAuthor.setText(getIntent().getStringExtra("author"));
        bookPublisher.setText(getIntent().getStringExtra("publisher"));
        String year = getIntent().getStringExtra("year");
        String isbn = getIntent().getStringExtra("isbn");

        // Loads the book cover into the image view using Picasso
        RequestCreator request = Picasso.get().load(getIntent().getStringExtra("img_file"));
        request.fit();
        request.centerCrop();
        request.transform(new RoundedCornersTransform(22, 0));
        request.into(bookCover);
    }

    public final void setupToolbar() {
        TextView titleView = new TextView(this);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setText(getString(R.string.my_quotes_detail));
        titleView.setTextColor(ContextCompat.getColor(context, R.color.colorCloud));
        // setDisplayOptions replaces all flags with show-custom alone, which hides the default
        // title. The up arrow therefore has to be enabled again afterwards.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(titleView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity, and every item is reported as handled.
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }
}
