/*
 * Stand-in for the EToast2 library (no registry serves it): only the members this app calls.
 */
package com.mic.etoast2;

import android.app.Application;

public class EToastUtils {
    static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
    }
}
