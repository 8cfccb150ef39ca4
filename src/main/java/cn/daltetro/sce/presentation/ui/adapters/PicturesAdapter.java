/*
 * Feeds a ViewPager with one ImageView per picture, loaded from its file through Glide. When the
 * last update brought an empty list, the adapter shows a single cover page instead, chosen by the
 * current device model. A click on a picture is reported to the gallery view with its position and
 * file.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.PictureStatus;
import cn.daltetro.sce.presentation.presenters.GalleryPresenter;
import cn.daltetro.sce.presentation.ui.customviews.RotateTransformation;
import cn.daltetro.sce.presentation.ui.fragments.GalleryFragment;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PicturesAdapter extends PagerAdapter {
    private GalleryPresenter.View mView;
    /**
     * Set by update when the list is empty; it makes getCount return 1 and instantiateItem draw
     * the cover.
     */
    private boolean shouldShowGalleryCover;
    private List<PictureStatus> mPictures = new ArrayList<>();
    /**
     * instantiateItem only checks whether this value is zero or not: nonzero selects the rotating
     * load path.
     */
    private int mAngle = 90;
    private GalleryFragment mFragment;

    public PicturesAdapter(GalleryPresenter.View view, GalleryFragment fragment) {
        mView = view;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        if (shouldShowGalleryCover) {
            return 1;
        } else {
            return mPictures.size();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * pictures must not be null. The cover flag is recomputed before the redraw so that getCount
     * agrees with the new list.
     */
    public void update(List<PictureStatus> pictures) {
        mPictures = pictures;
        if (pictures.size() == 0) {
            shouldShowGalleryCover = true;
        } else {
            shouldShowGalleryCover = false;
        }
        notifyDataSetChanged();
    }

    /**
     * No redraw is requested, so only pages created after this call use the new angle.
     */
    public void setRotate(int angle) {
        mAngle = angle;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = new ImageView(mFragment.getContext());
        if (shouldShowGalleryCover) {
            // mCurrentDeviceModel must not be null. The model "S09" gets one cover image and every
            // other model gets the other.
            if (ClientApp.getInstance().mCurrentDeviceModel.equals("S09")) {
                Glide.with(mFragment)
                        .load(R.drawable.gallery_cover)
                        .centerCrop().crossFade().into(imageView);
            } else {
                Glide.with(mFragment)
                        .load(R.drawable.gallery_cover_s12)
                        .centerCrop().crossFade().into(imageView);
            }
        } else {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page position is also the picture's index in mPictures, because in
                    // picture mode there is one page per entry.
                    mView.onPictureClicked(0, position,
                            mPictures.get(position).getFile());
                }
            });
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (null != mPictures.get(position).getFile()) {
                // Any nonzero angle loads the picture through RotateTransformation with a
                // crossfade. Zero loads it plainly and stretches it with FIT_XY.
                if (mAngle != 0)
                    Glide.with(ClientApp.getInstance().getApplicationContext())
                            .load(mPictures.get(position).getFile())
                            .transform(new RotateTransformation(mFragment.getContext(), 90))
                            .crossFade()
                            .into(imageView);
                else {
                    Glide.with(ClientApp.getInstance().getApplicationContext())
                            .load(mPictures.get(position).getFile())
                            .into(imageView);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            } else {
                new File(mPictures.get(position).getFile()).delete();
                return null;
            }
        }
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    /**
     * Lets callers tell the cover apart from a real picture, since getCount returns 1 for both the
     * cover and a single picture.
     */
    public boolean isDisplayingCover() {
        return shouldShowGalleryCover;
    }
}
