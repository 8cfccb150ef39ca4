/*
 * Builds the two swipeable pages of operation buttons, each page a four-column grid RecyclerView
 * backed by its own OperationPanelAdapter. ViewPager asks instantiateItem for page 0 or 1, and
 * that call creates the page's adapter and fills it from initData. State updates that arrive
 * before a page exists are kept in fields and applied when the page is made; updates that arrive
 * afterwards are pushed to whichever page adapters already exist. updateItem reaches a page only
 * after that page has been created.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.daltetro.sce.R;
import cn.daltetro.sce.presentation.model.IconWithText;
import cn.daltetro.sce.presentation.presenters.OperationPresenter;
import cn.daltetro.sce.presentation.ui.customviews.SpacesItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class PanelPagerAdapter extends PagerAdapter {
    /**
     * The first eight constants index the items of page 0 in the order initData lists its icons;
     * the next eight reuse 0 to 7 for page 1, so a constant only makes sense together with its
     * page.
     */
    public static final int INDEX_LIVE_VIDEO = 0;
    public static final int INDEX_TAKE_VIDEO = 1;
    public static final int INDEX_TAKE_PICTURE = 2;
    public static final int INDEX_MESSAGE = 3;
    public static final int INDEX_LOCAL_RECORDING = 4;
    public static final int INDEX_HISTORY_VIDEOS = 5;
    public static final int INDEX_HISTORY_PHOTOS = 6;
    public static final int INDEX_CALL_PHONE = 7;
    public static final int INDEX_GUARD = 0;
    public static final int INDEX_ALARM_RECORDS = 1;
    public static final int INDEX_ACTIVITIES_RECORDS = 2;
    public static final int INDEX_TEMP_RECORDS = 3;
    public static final int INDEX_PERIPHERAL = 4;
    public static final int INDEX_PHONE_NUMBERS = 5;
    public static final int INDEX_SETTINGS = 6;
    public static final int INDEX_ABOUT = 7;
    private Context mContext;
    /**
     * Stays null until ViewPager instantiates the matching page, which is why every method that
     * touches these adapters checks for null first.
     */
    private OperationPanelAdapter mPanelOneAdapter;
    private OperationPanelAdapter mPanelTwoAdapter;
    private OperationPresenter.View mView;
    // The device's state, kept for a page that is made after it came
    private boolean mOffLine;
    /**
     * updateClickAbleItemC sets this to true, and nothing in this class sets it back to false, so
     * every page created after that call starts with the state applied.
     */
    private boolean mIsC;

    public PanelPagerAdapter(Context context, OperationPresenter.View view) {
        mContext = context;
        mView = view;
    }

    @Override
    public int getCount() {
        // The count is fixed at two pages, matching the two branches of instantiateItem and
        // initData.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecyclerView recyclerView = new RecyclerView(mContext);
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT));
        // With four columns, each page's eight items fill two rows.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 4);
        recyclerView.setLayoutManager(layoutManager);
        SpacesItemDecoration decoration = new SpacesItemDecoration(30);
        recyclerView.addItemDecoration(decoration);
        // Position 0 gets panel one's data and panel code 1; any other position gets panel two
        // with code 2. The stored mOffLine and mIsC are pushed right after construction so that a
        // page built late matches the updates already sent.
        if (position == 0) {
            recyclerView.setAdapter(mPanelOneAdapter = new OperationPanelAdapter(mView, mContext, position, initData(position)));
            mPanelOneAdapter.updateClickAbleItem(1, mOffLine);
            mPanelOneAdapter.updateClickAbleItemC(1, mIsC);
        } else {
            recyclerView.setAdapter(mPanelTwoAdapter = new OperationPanelAdapter(mView, mContext, position, initData(position)));
            mPanelTwoAdapter.updateClickAbleItem(2, mOffLine);
            mPanelTwoAdapter.updateClickAbleItemC(2, mIsC);
        }
        container.addView(recyclerView);
        return recyclerView;
    }

    /**
     * panelNumber is the page position (0, or anything else for page 1), unlike the 1/2 codes
     * passed to OperationPanelAdapter, and index is an INDEX_ constant of that page. If the page
     * has not been created yet, the change is dropped and only logged.
     */
    public void updateItem(int panelNumber, int index, int resId, String text) {
        if (panelNumber == 0) {
            if (null != mPanelOneAdapter) {
                mPanelOneAdapter.updateItem(index, resId, text);
            } else {
                Log.e("mPanelOneAdapter===", "mPanelOneAdapter");
            }
        } else {
            if (null != mPanelTwoAdapter) {
                mPanelTwoAdapter.updateItem(index, resId, text);
            } else {
                Log.e("mPanelTwoAdapter===", "mPanelTwoAdapter");
            }
        }
    }

    /**
     * A page not yet made takes the state when it is made.
     */
    public void updateClickAbleItem(boolean isHomepage) {
        // The value is stored before it is forwarded so that a page instantiated later picks it up
        // in instantiateItem.
        mOffLine = isHomepage;
        if (mPanelOneAdapter != null) {
            mPanelOneAdapter.updateClickAbleItem(1, isHomepage);
        }
        if (mPanelTwoAdapter != null) {
            mPanelTwoAdapter.updateClickAbleItem(2, isHomepage);
        }
        notifyDataSetChanged();
    }

    public void updateClickAbleItemC() {
        mIsC = true;
        if (mPanelOneAdapter != null) {
            mPanelOneAdapter.updateClickAbleItemC(1, true);
        }
        if (mPanelTwoAdapter != null) {
            mPanelTwoAdapter.updateClickAbleItemC(2, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the RecyclerView that instantiateItem added and returned.
        container.removeView((RecyclerView) object);
    }

    /**
     * Pairs drawable i with string i, and the item count is the shorter of the two arrays; for
     * example, 8 icons with a 7-entry string array give 7 items and drop the last icon. A
     * panelNumber other than 0 or 1 gives an empty list.
     */
    private List<IconWithText> initData(int panelNumber) {
        List<IconWithText> data = new ArrayList<>();
        IconWithText iconWithText;
        if (panelNumber == 0) {
            int[] resId = {R.drawable.operation_acti_panel_live_video,
                    R.drawable.operation_acti_panel_take_video,
                    R.drawable.operation_acti_panel_take_picture,
                    R.drawable.operation_acti_panel_message,
                    R.drawable.operation_acti_panel_start_local_recording,
                    R.drawable.operation_acti_panel_videos,
                    R.drawable.operation_acti_panel_photos,
                    R.drawable.operation_acti_panel_dial};
            String[] text = mContext.getResources().getStringArray(R.array.operation_acti_panel_one);
            for (int i = 0, size = Math.min(resId.length, text.length); i < size; i++) {
                iconWithText = new IconWithText();
                iconWithText.setIconResId(resId[i]);
                iconWithText.setText(text[i]);
                data.add(iconWithText);
            }
        } else if (panelNumber == 1) {
            int[] resId = {R.drawable.operation_acti_panel_guard,
                    R.drawable.operation_acti_panel_alarm_records,
                    R.drawable.operation_acti_panel_activity_records,
                    R.drawable.operation_acti_panel_temperature_records,
                    R.drawable.operation_acti_panel_add_device,
                    R.drawable.operation_acti_panel_phone_numbers,
                    R.drawable.operation_acti_panel_setting,
                    R.drawable.operation_acti_panel_about};
            String[] text = mContext.getResources().getStringArray(R.array.operation_acti_panel_two);
            for (int i = 0, size = Math.min(resId.length, text.length); i < size; i++) {
                iconWithText = new IconWithText();
                iconWithText.setIconResId(resId[i]);
                iconWithText.setText(text[i]);
                data.add(iconWithText);
            }
        }
        return data;
    }
}
