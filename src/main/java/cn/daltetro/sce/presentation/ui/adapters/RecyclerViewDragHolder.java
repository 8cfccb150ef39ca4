/*
 * Makes a list item that can be swiped sideways to show a menu under it. A FrameLayout stacks the
 * menu view at the end edge and the item view over it. A ViewDragHelper lets only the item view be
 * dragged, between its resting position and the menu's width to the left. On release, open and
 * close animate the item to one of those two positions. The ViewHolder given to RecyclerView keeps
 * a reference back to this object, so an adapter can find it again from a bound holder.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 可侧滑的列表条目：菜单视图在下，条目视图在上，向左滑动条目露出右侧的菜单。
 * RecyclerView 使用 getDragViewHolder() 返回的 ViewHolder，getHolder() 由它找回本对象。
 */
public abstract class RecyclerViewDragHolder {
    private final DragLayout mLayout;
    private final RecyclerView.ViewHolder mViewHolder;

    /**
     * @param trackingEdges 可开始拖动的边缘，ViewDragHelper.EDGE_* 的组合
     */
    public RecyclerViewDragHolder(Context context, View bgView, View topView, int trackingEdges) {
        // initView is called at the end of this constructor, before a subclass's own field
        // initializers have run.
        mLayout = new DragLayout(context, bgView, topView, trackingEdges);
        mLayout.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mViewHolder = new DragViewHolder(mLayout, this);
        initView(mLayout);
    }

    /**
     * 从包含菜单和条目两个布局的视图中找出各个控件
     */
    public abstract void initView(View convertView);

    public RecyclerView.ViewHolder getDragViewHolder() {
        return mViewHolder;
    }

    public static RecyclerViewDragHolder getHolder(RecyclerView.ViewHolder holder) {
        // The cast only works for holders made by getDragViewHolder; any other ViewHolder throws
        // ClassCastException.
        return ((DragViewHolder) holder).mDragHolder;
    }

    public boolean isOpen() {
        return mLayout.mOpen;
    }

    public void open() {
        mLayout.slideTo(true);
    }

    public void close() {
        mLayout.slideTo(false);
    }

    private static class DragViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerViewDragHolder mDragHolder;

        DragViewHolder(View itemView, RecyclerViewDragHolder dragHolder) {
            super(itemView);
            mDragHolder = dragHolder;
        }
    }

    private static class DragLayout extends FrameLayout {
        private final View mBgView;
        private final View mTopView;
        private final ViewDragHelper mDragHelper;
        /**
         * Target state set at the start of each slide; onLayout uses it to put the item view back
         * after a layout pass.
         */
        private boolean mOpen;

        DragLayout(Context context, View bgView, View topView, int trackingEdges) {
            super(context);
            mBgView = bgView;
            mTopView = topView;
            // Added first, so the menu is drawn below; it sits at the end edge and is as wide as
            // its content.
            addView(bgView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                    android.view.Gravity.END));
            addView(topView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
                @Override
                public boolean tryCaptureView(View child, int pointerId) {
                    // Only the item view can be grabbed; touches on the menu never start a drag.
                    return child == mTopView;
                }

                @Override
                public int clampViewPositionHorizontal(View child, int left, int dx) {
                    // Keeps left between minus the menu width and zero: with a 200 px menu, -250
                    // becomes -200 and 30 becomes 0.
                    return Math.max(-mBgView.getWidth(), Math.min(0, left));
                }

                @Override
                public int getViewHorizontalDragRange(View child) {
                    return mBgView.getWidth();
                }

                @Override
                public void onViewReleased(View releasedChild, float xvel, float yvel) {
                    // A fling to the left opens and one to the right closes; with no velocity and
                    // a 200 px menu, left -120 opens (120 > 100) and -80 closes.
                    slideTo(xvel < 0 || (xvel == 0 && -mTopView.getLeft() > mBgView.getWidth() / 2));
                }
            });
            mDragHelper.setEdgeTrackingEnabled(trackingEdges);
        }

        /**
         * The flag changes at once, so isOpen reports the target state while the animation is
         * still running.
         */
        void slideTo(boolean open) {
            mOpen = open;
            // A true result means the view still has to move, so the next frame is requested and
            // computeScroll continues the slide.
            if (mDragHelper.smoothSlideViewTo(mTopView, open ? -mBgView.getWidth() : 0, 0)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // A layout pass puts the item view back at its layout position, so the open offset is
            // applied again here; without this an open item would snap shut on relayout.
            mTopView.offsetLeftAndRight(mOpen ? -mBgView.getWidth() : 0);
        }

        @Override
        public void computeScroll() {
            // Moves the slide one step per frame until the helper reports it has settled.
            if (mDragHelper.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return mDragHelper.shouldInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            mDragHelper.processTouchEvent(event);
            // Returns true so this layout keeps getting the rest of the touch gesture for the drag
            // helper.
            return true;
        }
    }
}
