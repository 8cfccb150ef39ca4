/*
 * Glide transformation that rotates the whole source bitmap by a fixed angle, ignoring the
 * requested output size, and names its cache entries by that angle.
 */
package cn.daltetro.sce.presentation.ui.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide 图片旋转：按给定角度（顺时针）旋转图片
 */
public class RotateTransformation extends BitmapTransformation {
    private float mDegrees;

    public RotateTransformation(Context context, float degrees) {
        super(context);
        mDegrees = degrees;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Matrix matrix = new Matrix();
        matrix.postRotate(mDegrees);
        // Draws the full source through the rotation matrix with filtering on. createBitmap sizes
        // the result to the rotated bounds, so a 400x300 image turned 90 degrees comes out
        // 300x400.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
    }

    @Override
    public String getId() {
        // The angle is part of the id, e.g. "RotateTransformation.90.0" versus
        // "RotateTransformation.180.0", so cached results for different angles are kept apart.
        return "RotateTransformation." + mDegrees;
    }
}
