/*
 * Turns a list of string maps into swipeable banner pages for a ViewPager, with one inflated
 * banner_item view per entry. instantiateItem loads the "url_banner" image with Picasso and sets a
 * tap handler that opens WebActivity with the entry's "url_link". destroyItem removes that same
 * view, and isViewFromObject can compare by identity because each page's view is also its key
 * object.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.RequestCreator;
import id.weldelin.istkalbis.R;
import id.weldelin.istkalbis.WebActivity;

import java.util.ArrayList;
import java.util.HashMap;

import pl.droidsonroids.gif.GifImageView;

public class BannerPagerAdapter extends PagerAdapter {

    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public BannerPagerAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final HashMap<String, String> item = items.get(position);

        View view;
        final String urlLink;
        String fileExt;

        // Inflated without a parent, so the view only gets layout params when addView runs below.
        view = LayoutInflater.from(context).inflate(R.layout.banner_item, null);
        urlLink = item.get("url_link");

        GifImageView bannerImage = view.findViewById(R.id.bannerImage);

        // Entries without "url_banner" still get a page and the click handler, but the image stays
        // empty.
        if (item.containsKey("url_banner")) {
            fileExt = item.get("url_banner");
            fileExt = fileExt.substring(fileExt.lastIndexOf("."));

            RequestCreator loader = Picasso.get().load(item.get("url_banner"));
            
            // fit sizes the image to the view's measured bounds, and centerInside keeps the whole
            // banner visible instead of cropping it.
            loader.fit();
            loader.centerInside();

            loader.into(bannerImage);
        }

        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only links that contain "http" open the in-app web view. For any other value the
                // tap does nothing.
                if (urlLink.contains("http") || urlLink.contains("https")) {
                    Intent webIntent = new Intent(context, WebActivity.class);
                    webIntent.putExtra("url", urlLink);
                    context.startActivity(webIntent);
                }
            }
        });

        // The pager expects instantiateItem to add its own view, and the returned view is the
        // object that destroyItem later removes.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
