/*
 * Collects app, locale, screen and hardware attributes into one map and publishes it through a
 * BehaviorSubject, so any reader gets the latest snapshot. Until setDeviceInfo runs with a
 * Context, deviceInfo reads back an empty map. Each setDeviceInfo call replaces the whole map and
 * then passes it to the event handler under the INIT_DEVICE_INFO code.
 */
package guru.core.analytics.data.store

import android.content.Context
import android.os.Build
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import io.reactivex.subjects.BehaviorSubject
import java.util.Locale

internal object DeviceInfoStore {

    private val deviceInfoSubject: BehaviorSubject<Map<String, Any>> = BehaviorSubject.createDefault(hashMapOf())
    /**
     * Assigning emits a whole new map; the getter falls back to an empty map if the subject holds
     * no value.
     */
    var deviceInfo: Map<String, Any>
        get() = deviceInfoSubject.value ?: hashMapOf()
        set(value) {
            deviceInfoSubject.onNext(value)
        }

    fun setDeviceInfo(context: Context) {
        val deviceInfo = HashMap<String, Any>()
            .apply {
                put("appId", context.packageName)
                put("platform", "ANDROID")
                put("country", Locale.getDefault().country.uppercase())
                put("version", AndroidUtils.getAppVersion(context))
                put("tzOffset", AndroidUtils.zoneOffset)
                put("deviceType", AndroidUtils.getDeviceType(context))
                put("brand", Build.BRAND)
                put("model", Build.MODEL)
                // An unavailable window size is recorded as 0 rather than left out.
                put("screenH", AndroidUtils.getWindowHeight(context) ?: 0)
                put("screenW", AndroidUtils.getWindowWidth(context) ?: 0)
                put("osVersion", Build.VERSION.RELEASE)
                put("language", Locale.getDefault().language)
            }
        // The subject is updated before the handler is notified, so a handler reading deviceInfo
        // sees the new map.
        deviceInfoSubject.onNext(deviceInfo)
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_DEVICE_INFO, deviceInfo)
    }
}
