// Stand-in for Kakao's Utility (not served here): reads the app's own
// PackageInfo (the app takes its signatures for the key hash).
package com.kakao.util.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class Utility {

    private Utility() {
    }

    public static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
