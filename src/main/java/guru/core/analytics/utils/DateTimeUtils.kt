/*
 * Supplies event timestamps, anchored to server time once initServerTime has set an offset.
 */
package guru.core.analytics.utils

import android.os.SystemClock
import java.util.Date

internal object DateTimeUtils {
    fun eventAt(): Long {
        return if(timeDifference > 0L) timeDifference + SystemClock.elapsedRealtime() else System.currentTimeMillis()
    }

    const val DAYS_IN_MILLIS = 86400000

    private var timeDifference = 0L

    /**
     * For example, server time 1000000 at elapsed 400 gives offset 999600; 100 ms later eventAt
     * returns 1000100. A non-positive offset falls back to the device clock.
     */
    fun initServerTime(lastServiceTime: Long): Long {
        timeDifference = lastServiceTime - SystemClock.elapsedRealtime()
        return lastServiceTime
    }

    fun now(): Date {
        return Date(System.currentTimeMillis())
    }
}
