/*
 * Device-sharing contract keyed by a device serial number: the presenter fetches sharers, adds one
 * by phone, or removes a mobile, and the View shows each result.
 */
package cn.daltetro.sce.presentation.presenters;

import cn.daltetro.sce.presentation.ui.BaseView;

import java.util.List;

public interface ShareDevicePresenter {
    interface View extends BaseView {
        void setDatas(List<String> sharers);// 显示获取在线用户
        void deleteShare(String mobile);
        void addSharer();// 添加共享在线显示
        void unBindShare();// 删除共享在线显示
    }

    void getdate(String sn);// 获取共享人

    void addSharer(String sn,String phone);// 添加共享

    void unBindMobie(String sn,String mobile);// 删除共享
}
