/*
 * Shows activity records as 24 fixed rows, one per hour of the day. Each row gives the number of
 * records in that hour, with a background shade chosen by that number. update re-tallies the
 * counts from the records' times, and getView only reads the tally.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.presentation.model.ActivityRecord;

import java.util.List;

/**
 * 按小时统计活动记录次数的adapter
 */

public class RecordAdapter extends BaseAdapter {
    /**
     * Row labels; the array index equals the hour counted in the same slot of count.
     */
    private String[] dayTime = {"00:00", "01:00", "02:00", "03:00",
            "04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00",
            "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00",
            "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"};
    /**
     * An Integer array starts out full of nulls, so the constructor and update fill it with zeros;
     * otherwise the += in update would fail on unboxing.
     */
    private Integer[] count = new Integer[24];
    private List<ActivityRecord> records;
    private LayoutInflater layoutInflater;
    private Context mContext;


    public RecordAdapter(Context context) {
        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        for (int i = 0; i < count.length; i++) {
            count[i] = 0;
        }
    }

    /**
     * Resets the counts and then tallies the records. A time such as "08:30" splits to "08",
     * parses to 8 and adds one to count[8]. The hour must be between 0 and 23. Null data leaves
     * every count at zero.
     */
    public void update(List<ActivityRecord> data) {
        for (int i = 0; i < count.length; i++) {
            count[i] = 0;
        }
        records = data;
        if (records != null) {
            for (int j = 0; j < records.size(); j++) {
                Integer index = Integer.valueOf(this.records.get(j).getTime().split(":")[0]);
                count[index] += 1;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Always 24 rows, one per hour, whether or not any records exist.
        return 24;

    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row inflates the layout and caches its views in the tag; a recycled row reuses
        // them.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(
                    R.layout.record_adapter, null);
            holder.mLLRecorde = (LinearLayout) convertView.findViewById(R.id.ll_recorde);
            holder.mTime = (TextView) convertView.findViewById(R.id.tv_day_time);
            holder.mCount = (TextView) convertView.findViewById(R.id.tv_record_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mTime.setText(dayTime[position]);
        holder.mCount.setText(count[position] + "次");
        // Shade buckets: 0 gives recode1, 1–9 gives recode2, 10–19 gives recode3, 20–29 gives
        // recode4 and 30 or more gives recode5; for example, 15 records gives recode3.
        if(count[position]<1) {
            holder.mLLRecorde.setBackgroundColor(mContext.getResources().getColor(R.color.recode1));
        }else if(count[position]<10) {
            holder.mLLRecorde.setBackgroundColor(mContext.getResources().getColor(R.color.recode2));
        }else if(count[position]<20) {
            holder.mLLRecorde.setBackgroundColor(mContext.getResources().getColor(R.color.recode3));
        }else if(count[position]<30) {
            holder.mLLRecorde.setBackgroundColor(mContext.getResources().getColor(R.color.recode4));
        }else {
            holder.mLLRecorde.setBackgroundColor(mContext.getResources().getColor(R.color.recode5));
        }
        return convertView;
    }

    class ViewHolder {

        TextView mTime;
        TextView mCount;
        LinearLayout mLLRecorde;
    }
}
