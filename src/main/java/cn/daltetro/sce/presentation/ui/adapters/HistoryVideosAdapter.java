/*
 * Builds the same sectioned layout as GalleryAdapter. Each outer entry becomes a row titled with
 * the folder of its first file, holding a nested grid backed by a fresh HistoryVideosItemAdapter.
 * update stores the groups, the edit flag and the check-all value, then redraws. Each bind passes
 * those values and the row index on to that row's grid.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.presentation.model.PictureStatus;
import cn.daltetro.sce.presentation.presenters.GalleryPresenter;
import cn.daltetro.sce.presentation.ui.customviews.CustomGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class HistoryVideosAdapter extends RecyclerView.Adapter<HistoryVideosAdapter.GalleryViewHolder> {

    private Context mContext;
    /**
     * One inner list per row. Each must be non-empty, since the title reads entry 0.
     */
    private List<List<PictureStatus>> mFiles = new ArrayList<>();

    private GalleryPresenter.View mView;

    private boolean isEdit;
    private boolean isChoose;
    private int checkAll;

    public HistoryVideosAdapter(GalleryPresenter.View view, Context context) {
        this.mView = view;
        this.mContext = context;
    }

    public void update(List<List<PictureStatus>> files, boolean isEdit, int checkAll) {
        this.mFiles = files;
        this.isEdit = isEdit;
        this.checkAll = checkAll;
        notifyDataSetChanged();
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.activity_gallery_list_item, parent, false);
        GalleryViewHolder holder = new GalleryViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, final int position) {
        // For "/a/clips/v.mp4" the split ends with "clips" and "v.mp4", so the title is "clips".
        String[] split = mFiles.get(position).get(0).getFile().split("/");
        holder.mTextView.setText(split[split.length - 2]);
        // A new item adapter on each bind keeps a recycled row from showing another row's items.
        HistoryVideosItemAdapter itemAdapter = new HistoryVideosItemAdapter(mView, mContext, position);
        // The row index goes both to the constructor and to the group argument of update.
        itemAdapter.update(mFiles.get(position), isEdit, checkAll, position);
        holder.mRecyclerView.setLayoutManager(new CustomGridLayoutManager(mContext, 3, mFiles.get(position).size()));
        holder.mRecyclerView.setAdapter(itemAdapter);
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;
        RecyclerView mRecyclerView;

        GalleryViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.date_title);
            mRecyclerView = (RecyclerView) itemView.findViewById(R.id.pictures_one_day);
        }
    }
}
