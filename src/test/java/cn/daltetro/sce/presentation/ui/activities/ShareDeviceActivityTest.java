/*
 * Drives the device-sharing screen through Robolectric with the stub servers started. Before each
 * test a master account from Users.newAccount is bound to a new device and logged in, and the
 * activity opens for that device. Each test adds a sharee through addSharer, which opens the add
 * menu's dialog, types a mobile number and confirms. It then checks the list rows, the stored
 * binding and the toasts.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.app.ClientApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Accounts;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class ShareDeviceActivityTest {
    private String mMaster;
    private String mSN;
    private ShareDeviceActivity mActivity;

    @Before
    public void setUp() {
        Servers.start();
        mMaster = Users.newAccount("abc123");
        mSN = Users.newDevice("111111");
        Accounts.bind(mMaster, mSN, true, "门口");
        Users.logIn(mMaster, "abc123");
        // The activity gets the device's serial as the "device" extra and is built only after the
        // binding and the login are in place.
        mActivity = Robolectric.buildActivity(ShareDeviceActivity.class,
                new Intent(ClientApp.getInstance(), ShareDeviceActivity.class).putExtra("device", mSN)).setup().get();
    }

    /**
     * Reads the latest dialog, so it must run right after the menu click that opens it; each call
     * opens and confirms a new dialog.
     */
    private void addSharer(String mobile) {
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_add_peripheral);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_password_setting)).setText(mobile);
        Screens.clickInDialog(R.id.bt_password_setting_confirm);
    }

    @Test
    public void shareToANumberAndRemoveIt() {
        String sharee = Users.newAccount("xyz789");
        addSharer(sharee);
        assertEquals(sharee, Screens.row(mActivity, R.id.rv_device_share, 0).get(0));
        assertTrue(Accounts.binding(sharee, mSN) != null);

        // A long press on the first row's mobile opens the delete dialog, and its left button
        // confirms; after that the binding is gone and the list has no first row.
        Screens.rowView(mActivity, R.id.rv_device_share, 0, R.id.tv_share_device_mobile).performLongClick();
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        assertTrue(Screens.toasted("删除成功!"));
        assertNull(Accounts.binding(sharee, mSN));
        assertTrue(Screens.row(mActivity, R.id.rv_device_share, 0).isEmpty());
    }

    @Test
    public void numberMustHaveElevenDigitsAndAnAccount() {
        // Ten digits give the wrong-number toast, while eleven digits with no account made for
        // them pass that check and give the not-registered toast instead.
        addSharer("1390000000");
        assertEquals("请输入正确的手机号码", Screens.toast());
        addSharer("13900009999");
        assertEquals("该用户未注册", Screens.toast());
    }
}
