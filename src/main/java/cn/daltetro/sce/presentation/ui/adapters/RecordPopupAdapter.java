/*
 * Shows each string as one row using the platform's single-line list item layout.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 一个小时内的活动记录，一行一条
 */
public class RecordPopupAdapter extends ArrayAdapter<String> {

    public RecordPopupAdapter(Context context, List<String> records) {
        super(context, android.R.layout.simple_list_item_1, records);
    }
}
