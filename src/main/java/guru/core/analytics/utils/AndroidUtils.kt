/*
 * Stateless helpers that read device and app facts: network reachability, screen size and class,
 * app version, time zone offset and process name. The methods taking a nullable Context fall back
 * to false, null, an empty string or "mobile" when it is null. getDeviceType relies on getPoint
 * and dpToPx to compare real screen pixels with a density-scaled threshold.
 */
package guru.core.analytics.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import android.os.StrictMode
import android.text.TextUtils
import android.util.TypedValue
import android.view.WindowManager
import androidx.annotation.Dimension
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Calendar

internal object  AndroidUtils {
    fun isInternetAvailable(context: Context?): Boolean {
        var isAvailable = false
        val cm =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // On API 23+ the active network counts as available if it has a Wi-Fi, cellular or
        // Ethernet transport; other transports give false, and no validated-internet check is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm?.activeNetwork ?: return false
            val actNw = cm.getNetworkCapabilities(network) ?: return false
            return when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            // Older APIs rely on the connected flag of the active NetworkInfo.
            val netInfo = cm?.activeNetworkInfo
            if (netInfo != null && netInfo.isConnected) {
                isAvailable = true
            }
            return isAvailable
        }
    }
    fun getWindowHeight(context: Context?): Int? {
        return context?.resources?.displayMetrics?.heightPixels
    }
    fun getAppVersion(context: Context?): String {
        return context?.let {
            try {
                // versionName may be null, which is turned into an empty string.
                it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            }
        } ?: ""
    }
    fun getWindowWidth(context: Context?): Int? {
        return context?.resources?.displayMetrics?.widthPixels
    }
    /**
     * Raw zone offset in milliseconds without daylight saving, e.g. 28800000 for UTC+8.
     */
    val zoneOffset: Int
        get() = Calendar.getInstance().get(Calendar.ZONE_OFFSET)

    fun getDeviceType(context: Context?): String {
        if (context == null) return "mobile"
        val point = getPoint(context)
        // The shorter side is compared with 600dp in pixels; at density 2.0 that is 1200, so a
        // 1200x1920 screen is "tablet".
        val minSize = point.x.coerceAtMost(point.y)
        val minWidth: Int = dpToPx(context, 600)
        return if (minSize >= minWidth) {
            "tablet"
        } else {
            "mobile"
        }
    }

    /**
     * The 480x320 defaults remain if no WindowManager or display is available.
     */
    private fun getPoint(context: Context?): Point {
        val point = Point()
        point.x = 480
        point.y = 320
        val oldPolicy = StrictMode.getVmPolicy()
        // The VM policy is relaxed only while the real display size is read, then the previous
        // policy is restored.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
        (context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getRealSize(point)
        StrictMode.setVmPolicy(oldPolicy)
        return point
    }

    fun dpToPx(c: Context, @Dimension(unit = Dimension.DP) dp: Int): Int {
        val metrics = c.resources.displayMetrics
        // applyDimension returns a float, truncated toward zero by toInt.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics)
            .toInt()
    }


    fun getProcessName(context: Context): String? {
        // The first line of the process's own cmdline is its name; trimming everything up to space
        // also strips the trailing NUL padding.
        val fp = File("/proc/self/cmdline")
        if (fp.exists() && !fp.isDirectory) {
            var bf: BufferedReader? = null
            try {
                bf = BufferedReader(InputStreamReader(FileInputStream(fp)))
                val procName = bf.readLine()
                if (!TextUtils.isEmpty(procName)) {
                    return procName.trim { it <= ' ' }
                }
            } catch (e: Exception) {
                //Regular operation
            } finally {
                try {
                    bf?.close()
                } catch (e: Exception) {
                }
            }
        }
        // Fallback: find the running process whose pid matches this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val appProcessInfoList = am.runningAppProcesses
            if (appProcessInfoList != null) {
                val iterator = appProcessInfoList.iterator()
                while (iterator.hasNext()) {
                    val appProcessInfo = iterator.next()
                    if (appProcessInfo.pid == Process.myPid()) {
                        return appProcessInfo.processName.trim { it <= ' ' }
                    }
                }
            }
        }
        // Last resort is the process name declared for the application.
        return context.applicationInfo.processName
    }
}
