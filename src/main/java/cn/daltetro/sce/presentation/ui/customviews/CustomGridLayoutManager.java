package cn.daltetro.sce.presentation.ui.customviews;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

public class CustomGridLayoutManager extends GridLayoutManager {
    private int mItemCount;

    public CustomGridLayoutManager(Context context, int spanCount, int itemCount) {
        super(context, spanCount);
        mItemCount = itemCount;
    }


    /**
     * The measuring below is its own: RecyclerView then brings its item count up to date before
     * calling it, as it does not for a layout manager that measures automatically.
     */
    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        Log.i("msg", "onMeasure---MeasureSpec-"  + View.MeasureSpec.getSize(heightSpec));
        int height = 0;
        int itemLength = getItemCount();
        for (int i = 0; i < itemLength; i++) {
            View view = recycler.getViewForPosition(i);
            // The child must be measured before getMeasuredHeight is valid. The two numbers are
            // the space already used, none here.
            measureChild(view, 0, 0); // 这句不能忘了
            // 每行只累加一次高度
            if (i % getSpanCount() == 0) {
                height += view.getMeasuredHeight() + getBottomDecorationHeight(view);
            }
        }
        Log.i("msg", "onMeasure---height-"  + height);
        // The width is taken as given and the height is the sum of the rows.
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), height);
    }
}
