package guru.core.analytics.data.model

/**
 * Lower priority values are uploaded first; 0 uploads at once.
 */
data class AnalyticsOptions(val priority: Int = 10)
