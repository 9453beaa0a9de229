/*
 * Measures how long the app stays in the foreground and reports it as "fg" events with a
 * millisecond duration. start() combines a periodic timer with process visibility from
 * ProcessLifecycleMonitor on one single-thread scheduler, and each tick or visibility change calls
 * getFgDuration, which adds the visible time since lastTime to fgDuration. The total is mirrored
 * to preferences and reported once by logFirstFgEvent on subscription. After that it is reported
 * only once it passes one hour, or when getFgEvent flushes it.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * 前台事件
 */
class FgEventHelper private constructor() {

    private var compositeDisposable = CompositeDisposable()

    private val lifecycleSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()
    /**
     * Elapsed-realtime start of the visible span still being counted; 0 means the app was hidden
     * at the last measurement.
     */
    private val lastTime = AtomicLong(0L)

    //前台时长
    private var fgDuration = AtomicLong(0L)

    private var preferencesManager: PreferencesManager? = null

    companion object {
        private const val TAG = "FgEventHelper"
        private val scheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

        //默认间隔30秒上传一次，首次打开APP时会触发一次
        private const val DEFAULT_FG_UPLOAD_INTERVAL_SECOND = 30L
        private const val MINIMUM_FG_UPLOAD_INTERVAL_SECOND = 15L

        //定时上报时使用的时长阈值（毫秒，1小时）
        private const val MAXIMUM_FG_UPLOAD_INTERVAL_MILLIS = 1 * 60 * 60 * 1000L

        @Volatile
        private var INSTANCE: FgEventHelper? = null
        fun getInstance() = INSTANCE ?: synchronized(this) {
            INSTANCE ?: FgEventHelper().also { INSTANCE = it }
        }
    }

    /**
     * Mirrors the total to preferences so an unreported duration survives a restart and reaches
     * logFirstFgEvent.
     */
    private fun updateFgDuration(duration: Long) {
        fgDuration.set(duration)
        preferencesManager?.run {
            totalDurationFgEvent = duration
        }
    }

    /**
     * 前台定时触发
     * @param fgEventPeriodInSeconds 间隔发送前台事件的时间，单位秒。默认[DEFAULT_FG_UPLOAD_INTERVAL_SECOND]
     */
    fun start(context: Context, fgEventPeriodInSeconds: Long? = null) {
        preferencesManager = PreferencesManager.getInstance(context)

        ProcessLifecycleMonitor.getInstance().addLifecycleMonitor {
            lifecycleSubject.onNext(it)
            Timber.tag(TAG).d("start addLifecycleMonitor isVisible:$it")
        }

        // Null or negative periods become 30 seconds, and 0 to 14 become 15; for example 5 becomes
        // 15 and 60 stays 60.
        var effectivePeriod = fgEventPeriodInSeconds ?: -1L
        if (effectivePeriod < 0) {
            effectivePeriod = DEFAULT_FG_UPLOAD_INTERVAL_SECOND
        } else if (effectivePeriod < MINIMUM_FG_UPLOAD_INTERVAL_SECOND) {
            effectivePeriod = MINIMUM_FG_UPLOAD_INTERVAL_SECOND
        }

        val fgIntervalFlow = Flowable.interval(0, effectivePeriod, TimeUnit.SECONDS)
        // combineLatest stays silent until visibility has a first value, then fires on every tick
        // and every visibility change; the one-hour limit means only totals above an hour are
        // logged here, while smaller ones keep accumulating.
        compositeDisposable.add(
            Flowable.combineLatest(
                fgIntervalFlow,
                lifecycleSubject.toFlowable(BackpressureStrategy.DROP),
                BiFunction { _: Long, t2: Boolean -> t2 })
                .doOnSubscribe { logFirstFgEvent() }
                .subscribeOn(scheduler)
                .observeOn(scheduler)
                .map { getFgDuration(MAXIMUM_FG_UPLOAD_INTERVAL_MILLIS) }
                .filter { duration -> duration > 0 }
                .subscribe({ logFgEvent(it) }, { Timber.e(it) })
        )

        Timber.tag(TAG).d("start interval:$effectivePeriod ${compositeDisposable.size()}")
    }

    /**
     * 首次启动立即记录一次前台事件
     */
    private fun logFirstFgEvent() {
        // Does nothing before start() sets preferences. The stored total from earlier runs is
        // logged with a floor of 1, so an event goes out even when nothing was stored, and then
        // both copies are reset.
        preferencesManager?.run {
            val totalDuration = max(1L, totalDurationFgEvent)
            logFgEvent(totalDuration)
            updateFgDuration(0)
            Timber.tag(TAG).d("logFirstFgEvent $totalDuration")
        }
    }

    private fun logFgEvent(duration: Long) {
        if (duration <= 0) return
        val params = LinkedHashMap<String, Any>()
        params["duration"] = duration
        GuruAnalytics.INSTANCE.logEvent("fg", parameters = params)
        if (EventHandler.INSTANCE.canCallback) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, mapOf(Pair("duration", duration)))
        }
    }

    /**
     * 主动获取前台事件数据
     * @param limit 前台时长超过该值时才生成事件，否则继续累计
     * @return
     */
    fun getFgEvent(limit: Long = 0): EventEntity? {
        // Returns the flushed duration as an event entity for the caller instead of logging it
        // through GuruAnalytics; null means nothing passed the limit.
        getFgDuration(limit).let { duration ->
            if (duration > 0) {
                if (EventHandler.INSTANCE.canCallback) {
                    EventHandler.INSTANCE.notifyEventHandler(
                        AnalyticsCode.EVENT_FG,
                        mapOf(Pair("duration", duration))
                    )
                }
                return EventInfoStore.deriveEvent(
                    EventItem(
                        "fg",
                        parameters = mapOf(Pair("duration", duration))
                    ), 0
                )
            }
        }
        return null
    }

    /**
     * 获取记录的前台时长
     * @param limit 超过这个限制时返回累计时长并清零，否则继续累计并返回0
     */
    @Synchronized
    fun getFgDuration(limit: Long = 0): Long {
        val now = SystemClock.elapsedRealtime()
        val beforeTime = lastTime.get()
        // Visibility is read from the subject's current value rather than from the stream; with no
        // value yet the app counts as hidden and counting stops.
        val isVisibility = lifecycleSubject.value ?: false
        lastTime.set(if (isVisibility) now else 0)

        // Example: fgDuration 20000, beforeTime 1000 and now 31000 give 50000; with beforeTime 0
        // the stored total is used unchanged.
        val totalDuration = if (beforeTime > 0) fgDuration.get() + now - beforeTime else fgDuration.get()
        Timber.tag(TAG).d("getFgDuration limit:$limit isVisible:$isVisibility totalDuration:$totalDuration")
        // With the one-hour limit, 50000 is stored and 0 returned; a negative limit acts as 0, so
        // any positive total is returned and reset. With beforeTime 0 nothing changed, so nothing
        // is written.
        if (totalDuration > max(0L, limit)) {
            updateFgDuration(0)
            return totalDuration
        } else if (beforeTime > 0) {
            updateFgDuration(totalDuration)
        }
        return 0
    }
}
