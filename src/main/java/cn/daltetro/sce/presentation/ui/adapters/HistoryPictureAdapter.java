/*
 * Shows one flat grid of pictures with an optional selection mode. update swaps in the list and
 * edit flag, sets every picture's choose flag to the given value and redraws. In edit mode each
 * bind and each tap send the whole list, with checkAll 0 and index p, to the view. Outside edit
 * mode a tap opens the picture with row 0, since there is only one row.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.presentation.model.PictureStatus;
import cn.daltetro.sce.presentation.presenters.GalleryPresenter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class HistoryPictureAdapter extends RecyclerView.Adapter<HistoryPictureAdapter.GalleryViewHolder> {

    private Context mContext;
    private List<PictureStatus> mFiles = new ArrayList<>();

    private GalleryPresenter.View mView;

    private boolean isEdit;
    /**
     * Index sent back through setPictureStatus, so the view can tell which list a report belongs
     * to.
     */
    private int p;

    public HistoryPictureAdapter(GalleryPresenter.View view, Context context) {
        this.mView = view;
        this.mContext = context;
    }

    /**
     * isChoose marks every picture chosen or not; after that each picture keeps its own flag.
     */
    public void update(List<PictureStatus> files, boolean isEdit, boolean isChoose, int p) {
        this.p = p;
        this.mFiles = files;
        this.isEdit = isEdit;
        // The flags are written into the caller's own objects. An empty list leaves nothing to
        // mark and shows an empty grid.
        for (PictureStatus file : files) {
            file.setChoose(isChoose);
        }
        notifyDataSetChanged();
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.adapter_history_picture, parent, false);
        GalleryViewHolder holder = new GalleryViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final GalleryViewHolder holder, final int position) {
        if (isEdit) {
            holder.mChecking.setVisibility(View.VISIBLE);
            // The flag is written back unchanged. The branch only picks the drawable and the
            // alpha: 0.5 for chosen, 1.0 for not.
            if (mFiles.get(position).isChoose()) {
                holder.mChecking.setBackgroundResource(R.drawable.checked);
                mFiles.get(position).setChoose(true);
                holder.mPicture.setAlpha((float) 0.5);
            } else {
                holder.mChecking.setBackgroundResource(R.drawable.unchecked);
                mFiles.get(position).setChoose(false);
                holder.mPicture.setAlpha((float) 1.0);
            }
            // Reporting on every bind means the view gets the list again for each item as it
            // binds, not only on taps.
            mView.setPictureStatus(mFiles, 0, p);
        } else {
            holder.mChecking.setVisibility(View.GONE);
        }
        // crossFade fades the loaded image in rather than swapping it abruptly.
        Glide.with(mContext)
                .load(mFiles.get(position).getFile())
                .centerCrop()
                .crossFade()
                .into(holder.mPicture);
        holder.mPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEdit) {
                    // Toggles this picture's own flag.
                    if (mFiles.get(position).isChoose()) {
                        holder.mChecking.setBackgroundResource(R.drawable.unchecked);
                        mFiles.get(position).setChoose(false);
                        holder.mPicture.setAlpha((float) 1.0);
                    } else {
                        holder.mChecking.setBackgroundResource(R.drawable.checked);
                        mFiles.get(position).setChoose(true);
                        holder.mPicture.setAlpha((float) 0.5);
                    }
                    mView.setPictureStatus(mFiles, 0, p);
                } else {
                    // Row is always 0 because this adapter holds a single list.
                    mView.onPictureClicked(0, position, mFiles.get(position).getFile());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder {

        ImageView mPicture;
        ImageView mChecking;

        GalleryViewHolder(View itemView) {
            super(itemView);
            mPicture = (ImageView) itemView.findViewById(R.id.iv_picture);
            mChecking = (ImageView) itemView.findViewById(R.id.iv_checking);
        }
    }
}
