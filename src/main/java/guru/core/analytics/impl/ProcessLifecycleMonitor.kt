/*
 * Relays process-wide lifecycle events from ProcessLifecycleOwner to registered visibility
 * callbacks and to EventHandler. Nothing is delivered until startObserver() attaches the observer.
 * Callbacks added before or after that both receive later events, and removeObserver() stops
 * delivery without clearing them.
 */
package guru.core.analytics.impl

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import timber.log.Timber

class ProcessLifecycleMonitor private constructor() {

    /**
     * A set, so adding the same callback instance twice registers it once; callbacks run in
     * insertion order.
     */
    private val lifecycleMonitors = mutableSetOf<(Boolean) -> Unit>()

    /**
     * Visibility becomes true on ON_START and on ON_RESUME, which may follow ON_PAUSE without a
     * stop, and false on ON_PAUSE. ON_STOP is only logged.
     */
    private val eventObserver = LifecycleEventObserver { _, event ->
        when (event) {
            // Only ON_START and ON_PAUSE notify EventHandler; ON_RESUME updates the callbacks
            // alone.
            Lifecycle.Event.ON_START -> {
                Timber.d("ProcessLifecycleMonitor_ON_START ${lifecycleMonitors.size}")
                if (lifecycleMonitors.isNotEmpty()) {
                    lifecycleMonitors.forEach { it.invoke(true) }
                }

                if (EventHandler.INSTANCE.canCallback) {
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
                }
            }
            Lifecycle.Event.ON_RESUME -> {
                Timber.d("ProcessLifecycleMonitor_ON_RESUME")
                lifecycleMonitors.forEach { it.invoke(true) }
            }
            Lifecycle.Event.ON_PAUSE -> {
                Timber.d("ProcessLifecycleMonitor_ON_PAUSE ${lifecycleMonitors.size}")
                if (lifecycleMonitors.isNotEmpty()) {
                    lifecycleMonitors.forEach { it.invoke(false) }
                }

                if (EventHandler.INSTANCE.canCallback) {
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
                }
            }
            Lifecycle.Event.ON_STOP -> {
                Timber.d("ProcessLifecycleMonitor_ON_STOP")
            }
            else -> {
            }
        }
    }

    companion object {
        private const val TAG = "ProcessLifecycleMonitor"

        @Volatile
        private var INSTANCE: ProcessLifecycleMonitor? = null
        fun getInstance() = INSTANCE ?: synchronized(this) {
            INSTANCE ?: ProcessLifecycleMonitor().also { INSTANCE = it }
        }
    }

    fun addLifecycleMonitor(monitor: (Boolean) -> Unit) {
        lifecycleMonitors += monitor
    }

    /**
     * Removal matches by equality, which for a lambda means passing the same instance that was
     * added.
     */
    fun removeLifecycleMonitor(monitor: (Boolean) -> Unit) {
        lifecycleMonitors -= monitor
    }

    fun startObserver() {
        // ProcessLifecycleOwner reports the whole process and delivers events on the main thread.
        // Adding the observer replays events up to the current state, so an already started
        // process immediately sends ON_START and ON_RESUME.
        ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)
    }

    fun removeObserver() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(eventObserver)
    }
}
