/*
 * Measures how long the app stays in the foreground and reports it as an "fg" analytics event.
 * While started, a ticker calls refresh every five seconds; refresh adds the elapsed time to a
 * running duration, saved in shared preferences, and logs it once it passes forty seconds. The
 * first start loads the saved leftover and force-reports it. Stop records one last tick.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

internal class FgHelper(context: Context) {

    companion object {
        private const val FG_RECORD_INTERVAL_SECOND = 5L
        private const val FG_REPORT_INTERVAL_MILLIS = 40 * 1000L

        /**
         * Ticks from every instance run on this one shared thread.
         */
        private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    }

    @Volatile
    private var latestRecordAt = SystemClock.elapsedRealtime()

    @Volatile
    private var currentDuration = 0L
    private var disposable: Disposable? = null
    private val initialized = AtomicBoolean(false)

    private val preferencesManager by lazy {
        PreferencesManager.getInstance(context)
    }

    private val preferenceEditor by lazy {
        preferencesManager.getSharedPreferencesDirectly().edit()
    }

    internal fun ensureInitialized() {
        // compareAndSet makes the load and the forced report happen once per instance, even under
        // concurrent calls.
        if (initialized.compareAndSet(false, true)) {
            currentDuration = preferencesManager.totalDurationFgEvent
            refresh(force = true)
        }
    }

    // Adds the time since the last record to the stored duration and reports it
    // once it exceeds the report interval (or when forced), then persists the remainder.
    private fun refresh(force: Boolean = false): Long {
        val now = SystemClock.elapsedRealtime()
        // Example: 12000 ms since the last record plus 30000 stored gives 42000, which is over
        // 40000, so it is logged and reset to 0; 35000 would only be stored.
        var fgDuration = now - latestRecordAt + currentDuration
        latestRecordAt = now
        if (force || fgDuration > FG_REPORT_INTERVAL_MILLIS) {
            // A forced report with nothing elapsed still sends 1 ms, because logFgEvent drops
            // durations of zero or less.
            logFgEvent(duration = fgDuration.coerceAtLeast(minimumValue = 1L))
            fgDuration = 0L
        }
        currentDuration = fgDuration
        // commit writes synchronously on every tick, so the leftover survives a process kill.
        preferenceEditor.putLong(PreferencesManager.KEY_TOTAL_DURATION_FG_EVENT, currentDuration).commit()
        return currentDuration
    }

    fun start() {
        ensureInitialized()
        // Resetting here keeps time spent while stopped out of the next tick.
        latestRecordAt = SystemClock.elapsedRealtime()
        disposable?.dispose()
        disposable =
            Flowable.interval(0, FG_RECORD_INTERVAL_SECOND, TimeUnit.SECONDS)
                .subscribeOn(scheduler)
                .subscribe({ refresh() }, { Timber.tag("FgHelper").e(it) })
    }

    fun stop() {
        disposable?.dispose()
        // Records the time since the last five-second tick before stopping.
        refresh()
    }

    private fun logFgEvent(duration: Long) {
        if (duration <= 0L) return
        val params = mutableMapOf<String, Any>("duration" to duration)
        GuruAnalytics.INSTANCE.logEvent(eventName = "fg", parameters = params)
        val extMap = mapOf("duration" to duration)
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, extMap = extMap)
    }

}
