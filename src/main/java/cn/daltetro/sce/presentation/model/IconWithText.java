/*
 * Pairs a drawable resource id with display text; an unset icon id is 0 and an unset text is null.
 */
package cn.daltetro.sce.presentation.model;

public class IconWithText {
    private int mIconResId;
    private String mText;

    public int getIconResId() {
        return mIconResId;
    }

    public void setIconResId(int resId) {
        mIconResId = resId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
