/*
 * Groups logEvent's arguments, apart from its options, into one value.
 */
package guru.core.analytics.data.model

data class EventItem(
    val eventName: String,
    val itemCategory: String? = null,
    val itemName: String? = null,
    val value: Number? = null,
    val parameters: Map<String, Any?>? = null,
)
