/*
 * Lists news entries, where a "type" of 1 shows a large highlight card and any other value a
 * smaller row, both bound through the same holder class. Each card loads its image with Picasso
 * into a rounded shape and opens NewsDetail on tap, passing every key of the entry's map as a
 * string extra. The highlight also darkens its image and switches its text to a light color so the
 * text stays readable over the picture.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.RoundedCornersTransform;

import com.squareup.picasso.Picasso;

import id.weldelin.istkalbis.NewsDetail;
import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items;
    public Context context;

    /**
     * Compared with the parsed "type" value; every other number falls to the plain row layout.
     */
    public static int TYPE_HIGHLIGHT = 1;


    public NewsAdapter(ArrayList<HashMap<String, String>> items, Context context) {

        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        // Both layouts must contain the ids the holder looks up, since one holder class serves
        // both.
        if (viewType == TYPE_HIGHLIGHT) {
            view = LayoutInflater.from(context).inflate(R.layout.news_highlight, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.news_item, parent, false);
        }
        return new NewsViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return Integer.valueOf(items.get(position).get("type"));
   }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final HashMap<String, String> item  = items.get(position);
        // Holders are pooled by view type, so the text colors set for the highlight never reach a
        // plain row, and the else branch needs no reset.
        final int viewType = holder.getItemViewType();

        final NewsViewHolder newsHolder = (NewsViewHolder) holder;
        newsHolder.title.setText( item.get("title") );
        newsHolder.date.setText( item.get("tgl") );
        newsHolder.owner.setText( item.get("nama") );

        if (viewType == TYPE_HIGHLIGHT) {

            // fit() sizes the image to the ImageView, and centerCrop() fills it and trims the
            // overflow.
            Picasso.get()
                .load( item.get("pic_header") )
                .fit()
                .centerCrop()
                .transform(new RoundedCornersTransform(22, 0))
                .into(newsHolder.cover);

            // Lowers red, green and blue by 50 so the light text set next shows against the image.
            newsHolder.cover.setColorFilter( createBrightnessFilter( -50 ));
            newsHolder.title.setTextColor( ContextCompat.getColor(this.context, R.color.colorCloud) );
            newsHolder.date.setTextColor( ContextCompat.getColor(this.context, R.color.colorCloud) );
            newsHolder.owner.setTextColor( ContextCompat.getColor(this.context, R.color.colorCloud) );

            newsHolder.cover.setOnClickListener(new View.OnClickListener() {
                // Only the image is clickable on the highlight, while plain rows react to the
                // whole container.
                public void onClick(View view) {

                Intent i = new Intent(context, NewsDetail.class);
                // Each map entry becomes a string extra under the same key, so NewsDetail reads
                // the same keys as this adapter.
                for( String k : item.keySet() ) {
                    i.putExtra(k, item.get(k));
                }
                context.startActivity(i);
                }
            });

        } else {

            // Plain rows use the smaller "pic_thumbnail" image instead of "pic_header".
            Picasso.get()
                .load( item.get("pic_thumbnail") )
                .fit()
                .centerCrop()
                .transform(new RoundedCornersTransform(22, 0))
                .into(newsHolder.cover);

            newsHolder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent i = new Intent(context, NewsDetail.class);
                    for( String k : item.keySet() ) {
                        i.putExtra(k, item.get(k));
                    }
                    context.startActivity(i);
                }
            });
        }

    }

    // Adds the given value to the red, green and blue channels
    public static ColorMatrixColorFilter createBrightnessFilter(int brightness) {
        // For a pixel of (120, 80, 30) and brightness -50 the result is (70, 30, 0), since
        // channels are clamped to 0 through 255; the alpha row adds nothing.
        ColorMatrix cmB = new ColorMatrix();
        cmB.set(new float[]
            {1, 0, 0, 0, brightness,
            0, 1, 0, 0, brightness,
            0, 0, 1, 0, brightness,
            0, 0, 0, 1, 0});

        ColorMatrix cm = new ColorMatrix();
        cm.set(cmB);
        return new ColorMatrixColorFilter(cm);
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout container;
        public ImageView cover;
        public TextView title;
        public TextView date;
        public TextView owner;

        public NewsViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.newsTitle);
            date = itemView.findViewById(R.id.newsDate);
            owner = itemView.findViewById(R.id.newsOwner);
            cover = itemView.findViewById(R.id.newsCover);
            container = itemView.findViewById(R.id.container);
        }
    }

}
