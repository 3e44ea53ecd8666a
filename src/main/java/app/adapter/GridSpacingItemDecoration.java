/*
 * Gives every item in a RecyclerView a left and top gap of spacing pixels, and a right gap as well
 * for items at odd adapter positions. With spacing 8, position 0 gets left 8 and top 8, and
 * position 1 gets left 8, right 8 and top 8.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.AppDataStore;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    public int spacing;
    public AppDataStore api;

    public GridSpacingItemDecoration(int spacing, Context context) {
        this.spacing = spacing;
        this.api = AppDataStore.getInstance(context);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull android.view.View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int itemCount = parent.getAdapter().getItemCount();

        int position = parent.getChildAdapterPosition(view);

        // Position -1, which a view being removed can report, counts as odd because -1 % 2 is -1.
        if(!api.isOdd(position)){
            //is even
            outRect.left = spacing;
            outRect.top = spacing;
        }else{
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.top = spacing;
        }

    }
}
