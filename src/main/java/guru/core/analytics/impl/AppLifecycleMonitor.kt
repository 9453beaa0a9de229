/*
 * Follows the whole process's foreground state through ProcessLifecycleOwner, drives FgHelper from
 * it, and reports start and pause to EventHandler listeners. Nothing happens until initialize is
 * called. It registers the observer and then calls fgHelper.ensureInitialized, which also forces
 * the lazy FgHelper into existence if no event has done so already. ON_STOP only logs.
 */
package guru.core.analytics.impl

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import timber.log.Timber

internal class AppLifecycleMonitor(context: Context) {

    private val fgHelper: FgHelper by lazy {
        FgHelper(context)
    }

    fun initialize() {
        // addObserver replays events up to the current state right away. If the process is already
        // started, fgHelper.start can therefore run here, before ensureInitialized.
        ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)

        fgHelper.ensureInitialized()
    }

    /**
     * Although written after initialize, this is set during construction, so it exists before
     * initialize can register it.
     */
    private val eventObserver = object : LifecycleEventObserver {

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> {
                    Timber.d("AppLifecycleMonitor_ON_START")
                    // fgHelper is started on ON_START and ON_RESUME but stopped on ON_PAUSE, not
                    // ON_STOP, so a pause that ends in a resume without a stop starts it again.
                    fgHelper.start()

                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
                }
                Lifecycle.Event.ON_RESUME -> {
                    Timber.d("AppLifecycleMonitor_ON_RESUME")
                    fgHelper.start()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    Timber.d("AppLifecycleMonitor_ON_PAUSE")
                    fgHelper.stop()

                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
                }
                Lifecycle.Event.ON_STOP -> {
                    Timber.d("AppLifecycleMonitor_ON_STOP")
                }
                else -> {}
            }
        }
    }

    companion object {
        private const val TAG = "AppLifecycleMonitor"
    }
}
