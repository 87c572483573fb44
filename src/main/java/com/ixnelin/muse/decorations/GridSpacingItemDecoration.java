package com.ixnelin.muse.decorations;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing for a grid of spanCount columns: spacing.left and spacing.right go between
 * neighbouring cells and at both edges, spacing.top above the first row and spacing.bottom below
 * every row. The horizontal space is shared out so every column keeps the same width. spanCount
 * must be the grid's column count, or the shares are wrong.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private Rect spacing;

    public GridSpacingItemDecoration(int spanCount, Rect spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        // With 3 columns and 12 px, the columns get 12|4, 8|8 and 4|12 on their left|right sides,
        // which makes 12 px between cells and at both edges.
        outRect.left = spacing.left - column * spacing.left / spanCount;
        outRect.right = (column + 1) * spacing.right / spanCount;

        if (position < spanCount) {
            outRect.top = spacing.top;
        }
        outRect.bottom = spacing.bottom;
    }
}
