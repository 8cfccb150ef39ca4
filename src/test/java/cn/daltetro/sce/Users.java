package cn.daltetro.sce;

import android.content.Intent;
import android.widget.EditText;

import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.activities.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.Accounts;
import stubs.DeviceServer;

/**
 * Test helper: logs an account in through the login screen, as a user does, and makes new
 * accounts and devices in the stand-ins, so that tests do not share them.
 */
public class Users {
    public static void logIn(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
        shadowOf(login).getNextStartedActivity();
        if (ClientApp.getInstance().getSessionId() == null) {
            throw new IllegalStateException("login failed for " + mobile);
        }
    }

    private static int sCount;

    /** A new account, registered directly in the stand-in. */
    public static String newAccount(String password) {
        String mobile = String.format("139%08d", ++sCount);
        Accounts.addAccount(mobile, password);
        return mobile;
    }

    /** A new device in the device stand-in; returns its SN. */
    public static String newDevice(String password) {
        String sn = String.format("DY09%06d", 100 + ++sCount);
        DeviceServer.addDevice(sn, password);
        return sn;
    }
}
