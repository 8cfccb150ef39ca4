/*
 * Shows one group of pictures as a grid, with an optional selection mode. update swaps in the
 * list, edit flag, check-all value and group index, then redraws. In edit mode each bind draws a
 * check mark and dims chosen pictures, and a tap toggles the picture's flag and reports the whole
 * list to the view. Outside edit mode a tap asks the view to open the picture. GetBitmapTask
 * builds scaled thumbnails off the main thread and caches them in a static map and as files.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.PictureStatus;
import cn.daltetro.sce.presentation.presenters.GalleryPresenter;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryItemAdapter extends RecyclerView.Adapter<GalleryItemAdapter.GalleryItemViewHolder> {

    private Context mContext;
    /**
     * Holds the list given to update, so choose flags set here change the caller's PictureStatus
     * objects.
     */
    private List<PictureStatus> mFiles;

    /**
     * Static, so every instance shares the cached bitmaps, keyed by the original file path.
     */
    private static Map<String, Bitmap> sBitmapMap = new HashMap<>();

    private GalleryPresenter.View mView;

    /**
     * Index of this grid's row in the outer list, passed back through onPictureClicked.
     */
    private int mRow;

    private boolean isChecking;
    private boolean isChoose;
    private boolean isEdit;

    private int checkAll;
    private int group;

    public GalleryItemAdapter(GalleryPresenter.View view, Context context, int row) {
        this.mView = view;
        this.mContext = context;
        this.mRow = row;
        mFiles = new ArrayList<>();
    }

    /**
     * group is the group index sent back through setPictureStatus. checkAll 1 checks all and -1
     * unchecks all; any other value keeps each item's own flag.
     */
    public void update(List<PictureStatus> files, boolean isEdit, int checkAll, int group) {
        this.mFiles = files;
        this.isEdit = isEdit;
        this.checkAll = checkAll;
        this.group = group;
        notifyDataSetChanged();
    }

    @Override
    public GalleryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.gallery_picture_item, parent, false);
        GalleryItemViewHolder itemViewHolder = new GalleryItemViewHolder(view);
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final GalleryItemViewHolder holder, final int position) {
        // checkAll 1 or -1 writes the flag into each item only as it is bound, so items never
        // bound keep their old flag.
        if (isEdit) {
            holder.mChecking.setVisibility(View.VISIBLE);
            if (checkAll == 1) {
                holder.mChecking.setBackgroundResource(R.drawable.checked);
                holder.mImageView.setAlpha((float) 0.5);
                mFiles.get(position).setChoose(true);
            } else if (checkAll == -1) {
                holder.mChecking.setBackgroundResource(R.drawable.unchecked);
                holder.mImageView.setAlpha((float) 1.0);
                mFiles.get(position).setChoose(false);
            } else {
                if (mFiles.get(position).isChoose()) {
                    holder.mChecking.setBackgroundResource(R.drawable.checked);
                    holder.mImageView.setAlpha((float) 0.5);
                } else {
                    holder.mChecking.setBackgroundResource(R.drawable.unchecked);
                    holder.mImageView.setAlpha((float) 1.0);
                }
            }
        } else {
            holder.mChecking.setVisibility(View.GONE);
        }
        // Glide loads the file path with a centre crop, using the application context rather than
        // mContext.
        Glide.with(ClientApp.getInstance().getApplicationContext())
                .load(mFiles.get(position).getFile())
                .centerCrop()
                .into(holder.mImageView);
        holder.mPlay.setVisibility(View.GONE);
        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEdit) {
                    if (mFiles.get(position).isChoose()) {
                        holder.mChecking.setBackgroundResource(R.drawable.unchecked);
                        mFiles.get(position).setChoose(false);
                        holder.mImageView.setAlpha((float) 1.0);
                    } else {
                        holder.mChecking.setBackgroundResource(R.drawable.checked);
                        mFiles.get(position).setChoose(true);
                        holder.mImageView.setAlpha((float) 0.5);
                    }
                    // Clearing checkAll makes later binds show each item's own flag. So a picture
                    // toggled off after check-all is not checked again when it scrolls back into
                    // view.
                    checkAll = 0;
                    // Sends the whole list with checkAll 0 and the group index, so the view can
                    // read every flag of this group.
                    mView.setPictureStatus(mFiles, checkAll, group);
                } else {
                    // When GalleryAdapter builds this adapter, mRow and group both hold the outer
                    // position.
                    mView.onPictureClicked(mRow, position, mFiles.get(position).getFile());
                }
            }
        });
    }

    /**
     * Loads a small bitmap for one picture off the main thread. The position must be the first
     * execute argument, because doInBackground stores it in mPosition for the click handler.
     */
    class GetBitmapTask extends AsyncTask<Integer, Void, Bitmap> {

        private ImageView mImageView;
        private ImageView mChecking;
        private int mPosition;

        public GetBitmapTask(ImageView imageView, ImageView check) {
            this.mImageView = imageView;
            this.mChecking = check;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            mPosition = params[0];
            String path = mFiles.get(params[0]).getFile();
            // Lookup order: the memory cache first, then a thumbnail file on disk, then the
            // original file.
            if (sBitmapMap.get(path) != null)
                return sBitmapMap.get(path);
            String[] split = path.split("/");
            String fileName = split[split.length - 1];
            String thumbnailPath = LocalStorageDirectory
                    .getFileLocalPath(ClientApp.getInstance().getCurrentSN(),
                            LocalStorageDirectory.FileType.THUMBNAIL,
                            null, fileName);
            // A thumbnail read from disk is returned without being added to sBitmapMap.
            Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath);
            if (bitmap != null)
                return bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 halves each side while decoding; for example, 4000x3000 is read as
            // 2000x1500.
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeFile(path, options);
            // If the original cannot be decoded, its file is deleted and null is returned, so
            // onPostExecute sets a null bitmap.
            if (bitmap == null) {
                File file = new File(path);
                file.delete();
                return null;
            }
            Matrix matrix = new Matrix();
            // Scaling by 0.3 after sampling turns the 2000x1500 example into 600x450.
            matrix.setScale((float) 0.3, (float) 0.3);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The bitmap is cached before the file write, so it is reused even if saving fails.
            sBitmapMap.put(path, rotated);
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(thumbnailPath);
                // The thumbnail is saved as a JPEG at quality 30. Later loads find it on disk
                // before decoding the original.
                rotated.compress(Bitmap.CompressFormat.JPEG, 30, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rotated;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            mImageView.setImageBitmap(bitmap);
            // This listener replaces the one set in onBindViewHolder. It toggles the adapter's
            // isChoose field, copies the result into the item at mPosition and reports with
            // checkAll 0.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEdit) {
                        if (isChoose) {
                            mChecking.setBackgroundResource(R.drawable.unchecked);
                            isChoose = false;
                            mFiles.get(mPosition).setChoose(false);
                            mImageView.setAlpha((float) 1.0);
                        } else {
                            mChecking.setBackgroundResource(R.drawable.checked);
                            isChoose = true;
                            mFiles.get(mPosition).setChoose(true);
                            mImageView.setAlpha((float) 0.5);
                        }
                        mView.setPictureStatus(mFiles, 0, group);
                    } else {
                        mView.onPictureClicked(mRow, mPosition, mFiles.get(mPosition).getFile());
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    class GalleryItemViewHolder extends RecyclerView.ViewHolder {

        ImageView mImageView;
        ImageView mChecking;
        ImageView mPlay;

        public GalleryItemViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.iv_history_pic);
            mChecking = (ImageView) itemView.findViewById(R.id.iv_checking);
            mPlay = (ImageView) itemView.findViewById(R.id.iv_play_icon);
        }
    }

}
