/*
 * Pads items of a horizontal RecyclerView on the left, and the last item on both sides, so the row
 * has even gaps.
 */
package app.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ListSpacingDecoration extends RecyclerView.ItemDecoration {

    public int spacing;

    public ListSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount() - 1;

        // With 3 items and spacing 16, items 0 and 1 get left 16 and item 2 gets left and right
        // 16.
        if (itemPosition != itemCount) {
            outRect.left = spacing;
        } else {
            outRect.left = spacing;
            outRect.right = spacing;
        }

    }
}
