/*
 * Holds an event and its options, stamped with creation time from `SystemClock.elapsedRealtime`.
 */
package guru.core.analytics.impl

import android.os.SystemClock
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

class PendingEvent(
  val item: EventItem,
  val options: AnalyticsOptions
) {
  val at = SystemClock.elapsedRealtime()
}
