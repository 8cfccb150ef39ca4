/*
 * Shows a growing list of log lines in a vertical RecyclerView. logI appends a line to the
 * in-memory list, tells the inline adapter about the one new row and scrolls to it. The adapter
 * reads its rows straight from that same list.
 */
package cn.daltetro.sce.presentation.ui.customviews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话日志：一行一条，新的在最下面
 */
public class LoggerRecyclerView extends RecyclerView {
    /**
     * Backing list shared with the adapter. The class only ever appends to it, so it grows for the
     * view's whole lifetime.
     */
    private final List<String> mLogs = new ArrayList<>();

    public LoggerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each row is a bare TextView. The empty anonymous subclass exists because
                // ViewHolder is abstract.
                return new ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(mLogs.get(position));
            }

            @Override
            public int getItemCount() {
                return mLogs.size();
            }
        });
    }

    public void logI(String log) {
        mLogs.add(log);
        // Only the new last row is announced. The third log, for example, is inserted at position
        // 2, so no existing row is rebound.
        getAdapter().notifyItemInserted(mLogs.size() - 1);
        scrollToPosition(mLogs.size() - 1);
    }
}
