/*
 * Implements the analytics facade: `initialize` validates the upload URL, then sets up the
 * database, device info, request headers, Cronet, an `EventEngine`, foreground tracking and,
 * optionally, a periodic WorkManager job. `logEvent`, `setUserProperty` and property removal check
 * their input on the calling thread. They then queue the work on one single-thread executor, which
 * passes it to each registered `EventDeliver` in list order (`EventDispatcher` first, then the
 * engine), so deliveries keep call order. The ID and screen setters write straight to
 * `EventInfoStore` instead. Methods that rely on `engine` return a default or do nothing until
 * `initialize` has created it.
 */
package guru.core.analytics.impl

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.annotation.RequiresPermission
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.api.cronet.CronetHelper
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.EventChecker
import guru.core.analytics.utils.SystemProperties
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class GuruAnalyticsImpl : GuruAnalytics() {

  override fun isDebug(): Boolean {
    return debugMode
  }

  override fun setDebug(debug: Boolean) {
    debugMode = debug
  }

  override fun setUploadEventBaseUrl(context: Context, updateEventBaseUrl: String) {
    require(updateEventBaseUrl.isNotEmpty()) {
      "updateEventBaseUrl:$updateEventBaseUrl is empty"
    }
    // Only non-emptiness is checked here, unlike `initialize`, which also requires an http-style
    // scheme; the URL is applied to `ServiceLocator` first, then persisted.
    ServiceLocator.updateAnalyticsBaseUrl(context.applicationContext, updateEventBaseUrl)
    PreferencesManager.getInstance(context).uploadEventBaseUrl = updateEventBaseUrl
    Timber.d("setUploadEventBaseUrl:$updateEventBaseUrl")
  }

  @RequiresPermission(
      allOf = [Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE]
  )
  override fun initialize(
      context: Context,
      batchLimit: Int?,
      uploadPeriodInSeconds: Long?,
      startUploadDelayInSecond: Long?,
      eventExpiredInDays: Int?,
      debug: Boolean,
      persistableLog: Boolean,
      eventHandlerCallback: ((code: Int, message: String?) -> Unit)?,
      isInitPeriodicWork: Boolean,
      uploadEventBaseUrl: String?,
      fgEventPeriodInSeconds: Long?,
      xAppId: String?,
      xDeviceInfo: String?,
      mainProcess: String?,
      isEnableCronet: Boolean?,
  ) {
    // Only the first call whose URL passes the check runs setup. Later calls are ignored entirely,
    // even when they pass different arguments.
    if (initialized.compareAndSet(false, true)) {
      // The URL is checked before any setup. A malformed one throws and clears the flag, so a
      // corrected call can still initialize.
      val analyticsBaseUrl: Uri? =
          if (uploadEventBaseUrl.isNullOrBlank()) {
            null
          } else {
            val uri = runCatching { Uri.parse(uploadEventBaseUrl) }.getOrNull()
            require(uri?.scheme?.startsWith("http") == true) {
              initialized.set(false)
              "initialize updateEventBaseUrl:$uploadEventBaseUrl incorrect format"
            }
            uri
          }

      // Until this add, the delivery list is empty, so events queued earlier reach no deliverer.
      delivers.add(EventDispatcher)

      eventHandlerCallback?.let {
        EventHandler.INSTANCE.addEventHandler(it)
      }

      val debugApp = SystemProperties.read("debug.guru.analytics.app")
      // Persistent logging is forced when the system property names this app's package, even if
      // `persistableLog` is false.
      val forceDebug = debugApp == context.packageName
      if (forceDebug || persistableLog) {
        Timber.plant(PersistentTree(context, debug))
      }

      debugMode = debug
      Timber.d(
          "[$INTERNAL_VERSION]initialize batchLimit:$batchLimit uploadPeriodInSecond:$uploadPeriodInSeconds" +
              " startUploadDelayInSecond:$startUploadDelayInSecond eventExpiredInDays:$eventExpiredInDays" +
              " debug:$debug"
      )
      val applicationContext = context.applicationContext
      // Uses the application context so the database does not hold on to an Activity, and runs
      // before the engine is built below.
      GuruAnalyticsDatabase.initialize(applicationContext)
      DeviceInfoStore.setDeviceInfo(context)
      ServiceLocator.setDebug(debug)

      ServiceLocator.addHeaderParam("X-APP-ID", xAppId)
      ServiceLocator.addHeaderParam("X-DEVICE-INFO", xDeviceInfo)

      // When the callback reports true, the user property guru_anm=cronet goes through the normal
      // `setUserProperty` path and therefore the delivery queue.
      CronetHelper.init(context, isEnableCronet) {
        if (it) {
          setUserProperty("guru_anm", "cronet")
        }
      }

      // A null argument falls back to its default; expiry is also raised to at least the default,
      // so a shorter requested expiry is replaced by the default.
      EventEngine(
              context,
              batchLimit ?: EventEngine.DEFAULT_BATCH_LIMIT,
              uploadPeriodInSeconds ?: EventEngine.DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
              (eventExpiredInDays ?: EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS)
                  .coerceAtLeast(EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS),
              analyticsBaseUrl,
          )
          .also {
            // The engine is started before it joins the delivery list and is stored in `engine`,
            // so `getEventsStatics` and `setEnableUpload` see null until this block finishes.
            it.start(startUploadDelayInSecond)
            delivers.add(it)
            engine = it
          }

      // Foreground time: fg events at fgEventPeriodInSeconds, driven by the process lifecycle.
      FgEventHelper.getInstance().start(context, fgEventPeriodInSeconds)
      ProcessLifecycleMonitor.getInstance().startObserver()

      if (isInitPeriodicWork) {
        val currentProcessName = AndroidUtils.getProcessName(context)
        Timber.d(
            "initialize ${(mainProcess == currentProcessName)} currentProcess:$currentProcessName mainProcess:$mainProcess"
        )
        // Periodic work is only scheduled from the main process; other processes report an error event
        if (mainProcess.isNullOrBlank() || mainProcess == currentProcessName) {
          initAnalyticsPeriodic(context)
        } else if (!currentProcessName.isNullOrBlank()) {
          val params = LinkedHashMap<String, Any>()
          params["process"] = currentProcessName
          GuruAnalytics.INSTANCE.logEvent("error_process", parameters = params)
        }
      }

      // Reports the raw arguments, nulls included, rather than the defaults the engine actually
      // received.
      EventHandler.INSTANCE.notifyEventHandler(
          AnalyticsCode.STATE_INITIALIZED, mapOf(
          "version_code" to INTERNAL_VERSION,
          "batchLimit" to batchLimit,
          "uploadPeriodInSecond" to uploadPeriodInSeconds,
          "startUploadDelayInSecond" to startUploadDelayInSecond,
          "eventExpiredInDays" to eventExpiredInDays,
          "debug" to debug
      )
      )

      if (!uploadEventBaseUrl.isNullOrEmpty()) {
        PreferencesManager.getInstance(context).uploadEventBaseUrl = uploadEventBaseUrl
      }
    }
  }

  /**
   * Schedules `AnalyticsWorker` every 6 hours within a 15-minute flex window, only while a network
   * is connected; linear backoff retries a failed run after 15, 30, 45 minutes and so on.
   */
  private fun initAnalyticsPeriodic(context: Context) {
    val constraints: Constraints = Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build()
    val repeatInterval = 6L
    val repeatIntervalTimeUnit = TimeUnit.HOURS
    val flexTimeInterval = 15L
    val flexTimeIntervalUnit = TimeUnit.MINUTES
    val periodicRequest = PeriodicWorkRequest.Builder(
        AnalyticsWorker::class.java, repeatInterval, repeatIntervalTimeUnit, flexTimeInterval,
        flexTimeIntervalUnit
    )
        .setBackoffCriteria(
            BackoffPolicy.LINEAR, flexTimeInterval, flexTimeIntervalUnit
        )
        .addTag(AnalyticsWorker.WORKER_TAG)
        .setConstraints(constraints)
        .build()
    Timber.d("initAnalyticsPeriodic")
    // REPLACE means each call swaps out the existing schedule under the unique name
    // AnalyticsWorker.WORKER_ID.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        AnalyticsWorker.WORKER_ID, ExistingPeriodicWorkPolicy.REPLACE, periodicRequest
    )
    // The intervals are reported as number plus the lowercased first letter of the unit, e.g. 6
    // with `HOURS` gives "6h" and 15 with `MINUTES` gives "15m".
    EventHandler.INSTANCE.notifyEventHandler(
        AnalyticsCode.PERIODIC_WORK_ENQUEUE, mapOf(
        "repeatInterval" to "${repeatInterval}${
          repeatIntervalTimeUnit.name.substring(0, 1).lowercase()
        }",
        "flexTimeInterval" to "${flexTimeInterval}${
          flexTimeIntervalUnit.name.substring(0, 1).lowercase()
        }"
    )
    )
  }

  /**
   * These setters write to `EventInfoStore` on the calling thread without going through the
   * delivery executor.
   */
  override fun setDeviceId(deviceId: String) {
    EventInfoStore.setDeviceId(deviceId)
    Timber.d("setDeviceId:$deviceId")
  }

  override fun setUid(uid: String) {
    EventInfoStore.setUid(uid)
    Timber.d("setUid:$uid")
  }

  override fun setAdjustId(adjustId: String) {
    EventInfoStore.setAdjustId(adjustId)
    Timber.d("setAdjustId:$adjustId")
  }

  override fun setAdId(adId: String) {
    EventInfoStore.setAdId(adId)
    Timber.d("setAdId:$adId")
  }

  override fun setFirebaseId(firebaseId: String) {
    EventInfoStore.setFirebaseId(firebaseId)
    Timber.d("setFirebaseId:$firebaseId")
  }

  override fun setScreen(screenName: String) {
    EventInfoStore.setScreen(screenName)
    Timber.d("setScreen:$screenName")
  }

  /**
   * Builds a fresh `PersistentTree` each call; any exception while zipping yields null.
   */
  override fun zipLogs(context: Context): File? {
    return runCatching {
      PersistentTree(context).zipLogs()
    }.getOrNull()
  }

  override fun logEvent(
      eventName: String,
      itemCategory: String?,
      itemName: String?,
      value: Number?,
      parameters: Map<String, Any?>?,
      options: AnalyticsOptions,
  ) {
    // The blank check comes first so that `eventName[0]` is never read on an empty name; a
    // 129-character name fails the length rule.
    require(!(eventName.isBlank() || eventName.length > 128 || !EventChecker.isAlphabet(eventName[0]) || EventChecker.containsNonAlphaNumeric(
            eventName
        ))) {
      "name${eventName} must contain 1 to 128 alphanumeric characters."
    }
    // The lookup is exact and case-sensitive: only "test" itself is rejected.
    require(!reservedEventNames.contains(eventName)) { "Event name($eventName) is reserved and cannot be used" }

    val eventItem = EventItem(
        eventName, itemCategory, itemName, value, parameters
    )
    deliverEvent(eventItem, options)
  }

  override fun setUserProperty(key: String, value: String) {
    // Same rules as event names, but with a 24-character limit.
    require(!(key.isBlank() || key.length > 24 || !EventChecker.isAlphabet(key[0]) || EventChecker.containsNonAlphaNumeric(
            key
        ))) {
      "name${key} must contain 1 to 24 alphanumeric characters."
    }
    deliverProperty(key, value)
  }

  override fun getEventsStatics(): EventStatistic {
    // Before `initialize`, a default-constructed `EventStatistic` is returned.
    return engine?.getEventsStatics() ?: EventStatistic()
  }

  override fun addEventHandler(listener: (code: Int, message: String?) -> Unit) {
    EventHandler.INSTANCE.addEventHandler(listener)
  }

  override fun removeEventHandler(listener: (code: Int, message: String?) -> Unit) {
    EventHandler.INSTANCE.removeEventHandler(listener)
  }

  override fun removeUserProperty(key: String) {
    removeProperties(setOf(key))
  }

  override fun removeUserProperties(keys: Set<String>) {
    removeProperties(keys)
  }

  override fun getUserProperties(callback: (Map<String, String>) -> Unit) {
    // The callback runs on the delivery thread, after every delivery queued before this call.
    deliverExecutor.execute {
      callback(EventInfoStore.properties)
    }
  }

  override fun peakUserProperties(): Map<String, String> {
    // Reads on the calling thread without waiting for queued property deliveries.
    return EventInfoStore.properties
  }

  override fun setEnableUpload(enable: Boolean) {
    // Does nothing before `initialize` has created the engine.
    engine?.setEnableUpload(enable)
  }

  private fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
    Timber.tag("GuruAnalytics").d("deliverEvent ${item.eventName}!")
    deliverExecutor.execute {
      // `CopyOnWriteArrayList` iteration walks a snapshot, so deliverers added during `initialize`
      // never disturb a loop already running here.
      delivers.forEach { it.deliverEvent(item, options) }
    }
  }

  private fun deliverProperty(name: String, value: String) {
    Timber.tag("GuruAnalytics").d("deliverProperty $name = $value")
    deliverExecutor.execute {
      delivers.forEach { it.deliverProperty(name, value) }
    }
  }

  private fun removeProperties(keys: Set<String>) {
    Timber.tag("GuruAnalytics").d("removeProperties $keys")
    deliverExecutor.execute {
      delivers.forEach { it.removeProperties(keys) }
    }
  }

  /**
   * Written by `setDebug` and `initialize`, read by `isDebug`.
   */
  private var debugMode: Boolean = false
  /**
   * Set once inside `initialize`; null beforehand.
   */
  private var engine: EventEngine? = null
  private val initialized = AtomicBoolean(false)
  /**
   * One thread, so events, property writes, removals and property reads run in submission order.
   */
  private val deliverExecutor = Executors.newSingleThreadExecutor()
  private val delivers = CopyOnWriteArrayList<EventDeliver>()
  private var lifecycleMonitor: AppLifecycleMonitor? = null

  companion object {
    /**
     * Event names refused by `logEvent` regardless of format.
     */
    private val reservedEventNames = setOf("test")

    /**
     * Appears in the init log line and in the `STATE_INITIALIZED` payload.
     */
    private const val INTERNAL_VERSION = "0.2.1.0"
  }
}
