/*
 * Implements the method-free UserCenterPresenter by storing the Context and View passed to its
 * constructor; no method in the class reads them.
 */
package cn.daltetro.sce.presentation.presenters;

import android.content.Context;

public class UserCenterPresenterImpl implements UserCenterPresenter{

    private Context mContext;
    private View mView;

    public UserCenterPresenterImpl(Context context, View view) {
        mContext = context;
        mView = view;
    }



}
