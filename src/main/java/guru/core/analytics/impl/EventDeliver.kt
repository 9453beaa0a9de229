/*
 * Contract for sinks that take events with their options, set user properties, and remove
 * properties by key.
 */
package guru.core.analytics.impl

import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

internal interface EventDeliver {

    fun deliverEvent(item: EventItem, options: AnalyticsOptions)

    fun deliverProperty(name: String, value: String)

    fun removeProperties(keys: Set<String>)
}
