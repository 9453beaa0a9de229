/*
 * Writes events to the database but queues them until start is called. Before start, deliverEvent
 * queues each event with its elapsed-realtime arrival time. start drains the queue once, and each
 * later deliverEvent drains any leftovers first, so queued events reach the DAO before the new
 * one. Properties skip the queue and go straight to EventInfoStore.
 */
package guru.core.analytics.impl

import android.os.SystemClock
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

internal object EventDispatcher : EventDeliver {
    private fun dispatchPendingEvent() {
        Timber.d("EventDispatcher dispatchPendingEvent ${pendingEvents.size}!")
        if (pendingEvents.isNotEmpty()) {
            var event: PendingEvent? = null
            do {
                // poll returns null on an empty queue, which ends the loop through break, even
                // when another thread has drained the queue meanwhile.
                event = pendingEvents.poll() ?: break
                // Queued events carry their waiting time as elapsed. For example, queued at 1000
                // ms and drained at 1500 ms gives 500.
                val item = EventInfoStore.deriveEvent(
                    event.item, event.options.priority,
                    elapsed = SystemClock.elapsedRealtime() - event.at
                )
                GuruAnalyticsDatabase.getInstance().eventDao().addEvent(item)
            } while (event != null)
        }
    }

    fun start() {
        // compareAndSet lets only the first caller flip the flag and drain the queue. Later calls
        // do nothing.
        if (started.compareAndSet(false, true)) {
            Timber.d("EventDispatcher started!")
            dispatchPendingEvent()
        }
    }

    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        if (started.get()) {
            Timber.d("EventDispatcher deliverEvent!")
            dispatchPendingEvent()
            val event = EventInfoStore.deriveEvent(
                item, options.priority
            )
            GuruAnalyticsDatabase.getInstance().eventDao().addEvent(event)
        } else {
            Timber.d("EventDispatcher deliverEvent pending!")
            pendingEvents.offer(PendingEvent(item, options))
        }
    }

    override fun deliverProperty(name: String, value: String) {
        EventInfoStore.setUserProperty(name, value)
    }

    override fun removeProperties(keys: Set<String>) {
        EventInfoStore.removeUserProperties(keys)
    }

    private data class PendingEvent(val item: EventItem, val options: AnalyticsOptions) {
        val at = SystemClock.elapsedRealtime()
    }

    private val pendingEvents = ConcurrentLinkedQueue<PendingEvent>()
    private val started = AtomicBoolean(false)
}
