/*
 * Feeds a RecyclerView with icon-and-text items for one numbered operation panel and passes each
 * press, release and click to the presenter view together with the panel number and the item
 * position. Two flags and a page number, set through updateClickAbleItem and updateClickAbleItemC,
 * drive two places that have to agree: onBindViewHolder dims the icons of unavailable items to
 * half alpha, and the click listener either forwards the click or shows a toast for those same
 * positions. Any change to the allowed positions therefore has to be made in both places.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.presentation.model.IconWithText;
import cn.daltetro.sce.presentation.presenters.OperationPresenter;

import com.bumptech.glide.Glide;

import java.util.List;

public class OperationPanelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OperationPresenter.View mView;
    private final Context mContext;
    private List<IconWithText> mItems;
    /**
     * Passed back with every touch and click so that the presenter can tell which panel the event
     * came from.
     */
    private int mPanelNo;
    /**
     * Page number that selects which positions stay usable; the pages handled below are 1 and 2.
     */
    private int mPage;
    private boolean isOffLine;
    private boolean isC;

    public OperationPanelAdapter(OperationPresenter.View view, Context context, int panelNo, List<IconWithText> items) {

        this.mView = view;
        this.mContext = context;
        this.mItems = items;
        this.mPanelNo = panelNo;
    }

    /**
     * index must be a valid position in mItems, and the list entry is changed in place;
     * notifyDataSetChanged then rebinds every visible row.
     */
    public void updateItem(int index, int resId, String text) {

        mItems.get(index).setIconResId(resId);
        mItems.get(index).setText(text);
        notifyDataSetChanged();
    }

    /**
     * Both update methods write mPage, so whichever was called last decides the page, while
     * isOffLine and isC are kept separately and can both be true.
     */
    public void updateClickAbleItem(int page, boolean isOffLine) {

        this.mPage = page;
        this.isOffLine = isOffLine;
        Log.e("isOffLine", isOffLine + "");
        notifyDataSetChanged();
    }

    public void updateClickAbleItemC(int page, boolean isC) {

        this.mPage = page;
        this.isC = isC;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.activity_operation_panel_item, parent, false);

        return new ItemViewHolder(view);
    }

    /**
     * Sets text and icon, then the alpha: 1.0 marks a usable item and 0.5 a dimmed one.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.mText.setText(mItems.get(position).getText());
        Glide.with(mContext).load(mItems.get(position).getIconResId()).centerCrop().crossFade().into(itemViewHolder.mIcon);
        // Offline on page 1: everything is dimmed when isC is set, otherwise only positions 5 and
        // 6 stay bright. Offline on page 2: only positions 1 and 7 stay bright. On any other page
        // every icon is bright.
        if (isOffLine) {
            if (mPage == 1) {
                if (isC) {
                    itemViewHolder.mIcon.setAlpha(0.5f);
                } else {
                    if (position == 5 || position == 6) {
                        itemViewHolder.mIcon.setAlpha(1.0f);
                    } else {
                        itemViewHolder.mIcon.setAlpha(0.5f);
                    }
                }
            } else if (mPage == 2) {
                if (position == 7 || position == 1) {
                    itemViewHolder.mIcon.setAlpha(1f);
                } else {
                    itemViewHolder.mIcon.setAlpha(0.5f);
                }
            } else {
                itemViewHolder.mIcon.setAlpha(1.0f);
            }

        } else {
            // Online with isC: on page 1 only positions 3 and 7 stay bright. On other pages this
            // branch leaves the alpha unchanged.
            if (isC) {
                if (mPage == 1) {
                    if (position == 3 || position == 7) {
                        itemViewHolder.mIcon.setAlpha(1f);
                    } else {
                        itemViewHolder.mIcon.setAlpha(0.5f);
                    }
                }
            } else {
                itemViewHolder.mIcon.setAlpha(1.0f);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Every row uses this holder, because onCreateViewHolder ignores viewType and always inflates
     * the same layout.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView mIcon;
        TextView mText;

        public ItemViewHolder(View rootView) {

            super(rootView);

            mIcon = (ImageView) rootView.findViewById(R.id.operation_panel_item_icon);
            mText = (TextView) rootView.findViewById(R.id.operation_panel_item_text);
            // Pressing and releasing go first to onOperationPanelTouched (push-to-talk); a touch
            // it does not take goes on to the click listener below.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        // The boolean argument is true for a press and false for a release or
                        // cancel, and the presenter's return value decides whether the touch is
                        // consumed.
                        return mView.onOperationPanelTouched(mPanelNo, getAdapterPosition(), action == MotionEvent.ACTION_DOWN);
                    }
                    return false;
                }
            });
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the dimming rules in onBindViewHolder: a click on a dimmed item
                    // shows the offline toast instead of being forwarded, and an offline click on
                    // a page other than 1 or 2 does nothing.
                    if (isOffLine) {

                        if (mPage == 1) {
                            if (isC) {
                                mView.showToastMsg(R.string.operation_acti_dialog_status_offline);
                            } else {
                                if (getAdapterPosition() == 5 || getAdapterPosition() == 6) {
                                    mView.onOperationPanelClicked(mPanelNo, getAdapterPosition());
                                } else {
                                    mView.showToastMsg(R.string.operation_acti_dialog_status_offline);
                                }
                            }
                        } else if (mPage == 2) {
                            if (getAdapterPosition() == 7 || getAdapterPosition() == 1) {
                                mView.onOperationPanelClicked(mPanelNo, getAdapterPosition());
                            } else {
                                mView.showToastMsg(R.string.operation_acti_dialog_status_offline);
                            }
                        }
                    } else {
                        // Online with isC, positions other than 3 and 7 on page 1 show the
                        // no-camera toast, and every position on other pages is forwarded.
                        if (isC) {
                            if (mPage == 1) {
                                if (getAdapterPosition() == 3 || getAdapterPosition() == 7) {
                                    mView.onOperationPanelClicked(mPanelNo, getAdapterPosition());
                                } else {
                                    mView.showToastMsg(R.string.operation_acti_dialog_device_no_camera);
                                }
                            } else {
                                mView.onOperationPanelClicked(mPanelNo, getAdapterPosition());
                            }
                        } else {
                            mView.onOperationPanelClicked(mPanelNo, getAdapterPosition());
                        }
                    }
                }
            });
        }
    }
}
