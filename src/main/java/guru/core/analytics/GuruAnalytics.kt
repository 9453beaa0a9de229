/*
 * Declares the library's whole public API as an abstract class whose single instance, INSTANCE, is
 * a GuruAnalyticsImpl created when the companion is first loaded. An app calls initialize with a
 * Context and optional settings. The identifier, screen and user-property setters then shape the
 * events sent through logEvent. Event handlers get a numeric code and an optional message, the
 * same pair that initialize's eventHandlerCallback takes.
 */
package guru.core.analytics

import android.content.Context
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.impl.GuruAnalyticsImpl
import java.io.File

/**
 * The library's entry point: apps call [INSTANCE].
 */
abstract class GuruAnalytics {

    abstract fun isDebug(): Boolean

    abstract fun setDebug(debug: Boolean)

    /**
     * Per BaseUrlTest, the URL is kept in preferences, so a later start without uploadEventBaseUrl
     * uses it, and uploads made after this call go to it.
     */
    abstract fun setUploadEventBaseUrl(context: Context, updateEventBaseUrl: String)

    abstract fun initialize(
        context: Context,
        batchLimit: Int? = null,
        uploadPeriodInSeconds: Long? = null,
        startUploadDelayInSecond: Long? = null,
        eventExpiredInDays: Int? = null,
        debug: Boolean = false,
        persistableLog: Boolean = false,
        eventHandlerCallback: ((code: Int, message: String?) -> Unit)? = null,
        isInitPeriodicWork: Boolean = false,
        uploadEventBaseUrl: String? = null,
        fgEventPeriodInSeconds: Long? = null,
        xAppId: String? = null,
        xDeviceInfo: String? = null,
        mainProcess: String? = null,
        isEnableCronet: Boolean? = null,
    )

    abstract fun setDeviceId(deviceId: String)

    abstract fun setUid(uid: String)

    abstract fun setAdjustId(adjustId: String)

    abstract fun setAdId(adId: String)

    abstract fun setFirebaseId(firebaseId: String)

    abstract fun setScreen(screenName: String)

    abstract fun zipLogs(context: Context): File?

    abstract fun logEvent(
        eventName: String,
        itemCategory: String? = null,
        itemName: String? = null,
        value: Number? = null,
        parameters: Map<String, Any?>? = null,
        options: AnalyticsOptions = AnalyticsOptions(),
    )

    abstract fun setUserProperty(key: String, value: String)

    abstract fun getEventsStatics(): EventStatistic

    abstract fun addEventHandler(listener: (code: Int, message: String?) -> Unit)

    abstract fun removeEventHandler(listener: (code: Int, message: String?) -> Unit)

    abstract fun removeUserProperty(key: String)

    abstract fun removeUserProperties(keys: Set<String>)

    abstract fun getUserProperties(callback: (Map<String, String>) -> Unit)

    /**
     * Returns the properties directly, where getUserProperties hands them to a callback.
     */
    abstract fun peakUserProperties(): Map<String, String>

    /**
     * While disabled, logged events are still stored but not sent; EnableUploadTest checks that
     * they go out once this is set to true again.
     */
    abstract fun setEnableUpload(enable: Boolean)

    companion object {
        // @JvmField exposes INSTANCE as a static field, so Java callers read
        // GuruAnalytics.INSTANCE without a Companion accessor.
        @JvmField
        val INSTANCE: GuruAnalytics = GuruAnalyticsImpl()
    }
}
