/*
 * Builds the home feed as a RecyclerView of stacked sections: a paging banner, horizontal book
 * rows, a top-readers row and a two-column category grid. Each row is a string map whose "type"
 * value picks the layout in onCreateViewHolder and the binding branch in onBindViewHolder. Each
 * branch parses a JSON array string from the map into a list of maps through AppDataStore and
 * hands it to a nested adapter. The banner branch also owns one shared CountDownTimer that pages
 * the banner on its own. The inner holders and decoration use the adapter's context, so they are
 * non-static.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.storage.AppDataStore;

import id.weldelin.istkalbis.Category;
import id.weldelin.istkalbis.R;
import id.weldelin.istkalbis.SectionDetail;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Each map carries "type" and a JSON array string: "data" for banner, top readers and random
     * categories, or "rows" plus "id" and "judul_section" for a section.
     */
    public ArrayList<HashMap<String, String>> items;
    public Context context;
    /**
     * One timer for the whole adapter; binding a banner cancels the previous timer before making a
     * new one, so only the latest banner holder is paged.
     */
    public CountDownTimer bannerTimer;
    /**
     * Used only to turn the JSON arrays held in the row maps into lists of string maps for the
     * nested adapters.
     */
    public AppDataStore parser;

    /**
     * These values must match the numeric "type" strings in the data; type 4 has no constant here.
     */
    public static int TYPE_BANNER = 1;
    public static int TYPE_SECTION = 2;
    public static int TYPE_TOP_READERS = 3;
    public static int TYPE_RANDOM_CATEGORIES = 5;


    public HomeAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
        this.parser = AppDataStore.getInstance(this.context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Parses the stored string, so "3" gives TYPE_TOP_READERS; a missing or non-numeric "type"
        // throws NumberFormatException.
        return Integer.valueOf(items.get(position).get("type"));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int pos) {
        final HashMap<String, String> item  = items.get(pos);
        final int viewType;


        // This is the value getItemViewType returned when the holder was created, so the casts
        // below match the holder class made for it.
        viewType = holder.getItemViewType();

        if (viewType == TYPE_BANNER) {

            try {
                final int count;
                final BannerViewHolder bannerHolder = (BannerViewHolder) holder;

                ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
                // A malformed array throws JSONException, which is caught at the end of the
                // branch; the holder then keeps whatever it showed before.
                JSONArray data = new JSONArray( item.get("data") );
                parser.copyJsonArrayToList(dataList, data);
                BannerPagerAdapter pagerAdapter = new BannerPagerAdapter(dataList, this.context);

                count = dataList.size();
                // With an empty list no pager adapter or dots are set, and the timer below still
                // runs but its ticks do nothing.
                if (count > 0) {
                    bannerHolder.updateDots(count, 0);
                    bannerHolder.viewPager.setAdapter(pagerAdapter);
                    // A recycled holder may still carry the listener from an earlier bind with an
                    // old page count, so it is removed before the new one is added.
                    bannerHolder.viewPager.clearOnPageChangeListeners();
                    bannerHolder.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int pixel) {}
                        @Override
                        public void onPageScrollStateChanged(int i) {}
                        @Override
                        public void onPageSelected(int position) {
                            bannerHolder.updateDots(count, position);
                        }
                    });
                }

                // Moves to the next banner every 5 seconds and wraps to the first one
                if (this.bannerTimer != null) this.bannerTimer.cancel();
                // The 20-second span only sets when onFinish fires; onFinish starts the same timer
                // again, so ticks keep coming every 5 seconds until the next bind cancels it.
                this.bannerTimer = new CountDownTimer(20000, 5000) {
                    public void onTick(long l) {
                        if (count > 0) {
                            int nav = bannerHolder.viewPager.getCurrentItem();
                            // With count 3, page 0 goes to 1 and page 1 goes to 2, while page 2 is
                            // the last and goes back to 0.
                            if (nav != (count - 1)) {
                                bannerHolder.viewPager.setCurrentItem(nav + 1);
                            } else {
                                bannerHolder.viewPager.setCurrentItem(0);
                            }
                        }
                    }
                    public void onFinish() {
                        if (count > 0) {
                            bannerTimer.start();
                        }
                    }
                };
                this.bannerTimer.start();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (viewType == TYPE_SECTION) {

            try {
                SectionViewHolder sectionHolder = (SectionViewHolder) holder;

                final String sectionId = item.get("id");
                sectionHolder.title.setText(item.get("judul_section"));

                LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                sectionHolder.list.setLayoutManager(manager);

                ArrayList<HashMap<String, String>> bookListData = new ArrayList<>();
                JSONArray data = new JSONArray( item.get("rows") );

                parser.copyJsonArrayToList(bookListData, data);

                // Holders are recycled, and each added decoration adds its offsets on top of the
                // others, so it is added only the first time this RecyclerView is bound.
                if (sectionHolder.list.getItemDecorationCount() == 0) {
                    sectionHolder.list.addItemDecoration(new ListSpacingDecoration(16));
                }

                BookListAdapter adapter = new BookListAdapter(bookListData, this.context);
                sectionHolder.list.setAdapter(adapter);

                sectionHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(context, SectionDetail.class);
                        // Reads the title back from the view set above, which holds
                        // "judul_section" for this row.
                        i.putExtra("title", sectionHolder.title.getText().toString());
                        i.putExtra("id", sectionId);
                        context.startActivity(i);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (viewType == TYPE_TOP_READERS) {

            try {
                SectionViewHolder sectionHolder = (SectionViewHolder) holder;

                // Top readers rows carry no title of their own, so the heading comes from a string
                // resource.
                sectionHolder.title.setText( this.context.getString(R.string.top_readers) );
                JSONArray data = new JSONArray( item.get("data") );

                LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                sectionHolder.list.setLayoutManager(manager);

                ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
                parser.copyJsonArrayToList(dataList, data);

                if (sectionHolder.list.getItemDecorationCount() == 0) {
                    // Unlike the book rows, this decoration pads the top and bottom of each item
                    // as well as its sides.
                    sectionHolder.list.addItemDecoration(new HomeAdapter.SpacingDecoration(16));
                }

                TopReaderAdapter adapter = new TopReaderAdapter(dataList, this.context);
                sectionHolder.list.setAdapter(adapter);

                // The button removes this section from the list
                sectionHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        items.remove(pos);
                        notifyDataSetChanged();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (viewType == TYPE_RANDOM_CATEGORIES) {

            try {
                SectionViewHolder sectionHolder = (SectionViewHolder) holder;

                JSONArray data = new JSONArray( item.get("data") );
                sectionHolder.title.setText( context.getString(R.string.random_categories) );

                // Categories fill a two-column grid and get no item decoration.
                GridLayoutManager gridManager = new GridLayoutManager(this.context, 2);
                sectionHolder.list.setLayoutManager(gridManager);

                ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
                parser.copyJsonArrayToList(dataList, data);

                CategoryGridAdapter adapter = new CategoryGridAdapter(dataList, this.context);
                sectionHolder.list.setAdapter(adapter);

                sectionHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(context, Category.class);
                        context.startActivity(i);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Banner and top readers have their own layouts; every other type, including sections,
        // random categories and unknown values, uses the generic section container.
        if (viewType == TYPE_BANNER) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.banner_layout, parent, false);
            return new BannerViewHolder(view);
        } else if (viewType == TYPE_TOP_READERS) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.top_reader_section_container, parent, false);
            return new SectionViewHolder(view);
        }

        // An unknown type still gets a holder here, but onBindViewHolder has no branch for it, so
        // its views stay unfilled.
        View view = LayoutInflater.from(this.context).inflate(R.layout.home_section_container, parent, false);
        return new SectionViewHolder(view);
    }

    /**
     * Shared by three row types, so both section layouts must supply the ids sectionName, btnMore
     * and recyclerView.
     */
    public class SectionViewHolder extends RecyclerView.ViewHolder {

        public RecyclerView list;
        public TextView title;
        public ImageButton moreButton;

        public SectionViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.sectionName);
            moreButton = itemView.findViewById(R.id.btnMore);
            list = itemView.findViewById(R.id.recyclerView);
        }
    }

    public class BannerViewHolder extends RecyclerView.ViewHolder {

        public ViewPager viewPager;
        public LinearLayout dotsLayout;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);

            viewPager = itemView.findViewById(R.id.viewPager);
            dotsLayout = itemView.findViewById(R.id.dotsLayout);
        }

        // Draws one dot per page and highlights the active one
        public void updateDots(int count, int activePage) {
            // activePage must be below count, or the highlight step throws
            // ArrayIndexOutOfBoundsException.
            TextView[] dots = new TextView[count];

            // Clears the dots from the last call so repeated calls, once per page change, do not
            // stack extra dots.
            dotsLayout.removeAllViews();

            for (int i = 0; i < dots.length; i++) {
                dots[i] = new TextView(context);
                dots[i].setText(Html.fromHtml("&#8226;"));
                dots[i].setTextSize(22);
                dots[i].setGravity(Gravity.RIGHT);

                dotsLayout.addView(dots[i]);

                // Every dot starts silver; only the active one is recolored after the loop.
                dots[i].setTextColor(ContextCompat.getColor(context, R.color.colorSilver));
            }

            // With count 0 there is no dot to highlight, so the lookup is skipped.
            if (dots.length > 0) {
                dots[activePage].setTextColor( ContextCompat.getColor( context, R.color.colorPrimary ) );
            }

        }

    }

    /**
     * Gives every item padding on left, top and bottom in pixels, and the last item padding on the
     * right too, so the row ends with a gap.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        public int spacing;

        public SpacingDecoration (int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int itemPosition = parent.getChildAdapterPosition(view);
            // Index of the last item, not the count.
            int itemCount = parent.getAdapter().getItemCount() - 1;

            // With 4 items and spacing 16, items 0 to 2 get left, top and bottom 16, and item 3
            // also gets right 16.
            if (itemPosition != itemCount) {
                outRect.left = spacing;
                outRect.top = spacing;
                outRect.bottom = spacing;
            } else {
                outRect.right = spacing;
                outRect.left = spacing;
                outRect.top = spacing;
                outRect.bottom = spacing;
            }

        }
    }
}
