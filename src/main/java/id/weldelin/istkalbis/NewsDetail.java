/*
 * Shows one news item whose fields all come from the launching intent's extras, with no network
 * call except the header image load. onCreate inflates the layout, then initViews finds the views
 * and bindData fills them.
 */
package id.weldelin.istkalbis;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import app.storage.RoundedCornersTransform;

public class NewsDetail extends AppCompatActivity {

    public ImageView imageView;
    public TextView titleView, dateView, contentView, ownerView;

    public Toolbar toolbar;

    /**
     * Must run before bindData, which writes into the views found here.
     */
    public final void initViews(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is cleared so the toolbar shows only the up arrow, while the news title
        // appears in the content view.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageView = findViewById(R.id.newsImage);
        titleView = findViewById(R.id.newsTitle);
        dateView = findViewById(R.id.newsDate);
        contentView = findViewById(R.id.newsContent);
        ownerView = findViewById(R.id.newsOwner);
    }

    public final void bindData(){
        String imageUrl = getIntent().getStringExtra("pic_header");
        String title = getIntent().getStringExtra("title");
        String date = getIntent().getStringExtra("tgl");
        String owner = getIntent().getStringExtra("nama");
        String htmlContent = getIntent().getStringExtra("news");

        // fit() waits until imageView has been laid out, then the image is scaled and cropped to
        // fill its bounds before the corner transform is applied.
        Picasso.get().load(imageUrl)
            .fit()
            .centerCrop()
            .transform(new RoundedCornersTransform(22, 0))
            .into(imageView);

        titleView.setText(title);
        dateView.setText(date);
        ownerView.setText(owner);
        // The "news" extra is HTML; fromHtml turns its markup into styled text instead of showing
        // the raw tags.
        contentView.setText(Html.fromHtml(htmlContent));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail);

        initViews();
        bindData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so all menu events are treated as handled.
        return true;
    }
}
