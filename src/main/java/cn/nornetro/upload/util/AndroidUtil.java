/*
 * Exposes two device facts: the secure Android ID, read through one shared instance that keeps the
 * Context given on its first creation, and a static lookup of the active network's type.
 */
package cn.nornetro.upload.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class AndroidUtil {

    private static AndroidUtil instance;
    private Context context;


    private AndroidUtil(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is stored; later calls return the same instance and ignore
     * their argument.
     */
    public static AndroidUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AndroidUtil(context);
        }
        return instance;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the ConnectivityManager type constant of the active network when one is connected,
     * else -1. Both branches store getType(), so Wi-Fi yields TYPE_WIFI and mobile yields its own
     * type.
     */
    public static int getNetType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        int netType = -1;

        // 获取网络状态
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                // WIFI状态
                netType = networkInfo.getType();
            } else {
                // 根据手机网络类型判断网络类型
                netType = networkInfo.getType();
            }
        }
        return netType;
    }

}
