/*
 * Adds vertical space between RecyclerView items. Every item gets "spacing" pixels above it, and
 * only the last adapter item also gets the same amount below, so the list ends with a gap.
 */
package app.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    public int spacing;

    public SpacingItemDecoration(int space, int spanCount) {
        this.spacing = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The last item also gets spacing below it
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.top = spacing;
            outRect.bottom = spacing;
        } else {
            outRect.top = spacing;
        }
    }
}
