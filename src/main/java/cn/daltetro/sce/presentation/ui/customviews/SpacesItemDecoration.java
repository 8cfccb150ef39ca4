/*
 * Gives every RecyclerView item a fixed gap on its left, right and bottom, and the first item a
 * top gap as well.
 */
package cn.daltetro.sce.presentation.ui.customviews;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表条目之间留出的间距（像素）
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpace;

    public SpacesItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = mSpace;
        outRect.right = mSpace;
        outRect.bottom = mSpace;
        // Only position 0 gets a top gap. Each item's bottom gap already separates it from the
        // next, so gaps between rows do not double.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = mSpace;
        }
    }
}
