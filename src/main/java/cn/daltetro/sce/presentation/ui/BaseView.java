/*
 * View callbacks that presenters use: toast or alert text given as a resource id or a string, and
 * hiding progress.
 */
package cn.daltetro.sce.presentation.ui;

public interface BaseView {
    void showToastMsg(int messageRes);

    void showToastMsg(String message);

    void showAlertMsg(int messageRes);

    void showAlertMsg(String message);

    void hideProgress();
}
