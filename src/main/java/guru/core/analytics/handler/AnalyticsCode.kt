/*
 * Numeric status codes that EventHandler passes to its listeners as the Int argument. They are
 * grouped by range: single digits and teens for work state, twenties for network, lifecycle and
 * Cronet, hundreds for errors, thousands for events.
 */
package guru.core.analytics.handler

enum class AnalyticsCode(val code: Int) {
    STATE_INITIALIZED(1),
    STATE_START_WORK(2),
    INIT_DEVICE_INFO(11),
    DELETE_EXPIRED(12),
    UPLOAD_SUCCESS(13),
    UPLOAD_FAIL(14),
    PERIODIC_WORK_ENQUEUE(15),
    ENABLE_UPLOAD(16),

    NETWORK_AVAILABLE(21),
    NETWORK_LOST(22),
    LIFECYCLE_START(23),
    LIFECYCLE_PAUSE(24),

    CRONET_INIT_SUCCESS(25),
    CRONET_INIT_FAIL(26),

    ERROR_API(101),
    ERROR_RESPONSE(102),
    ERROR_CACHE_CONTROL(103),
    ERROR_DELETE_EXPIRED(104),
    ERROR_LOAD_MARK(105),
    ERROR_DNS(106),
    ERROR_ZIP(107),
    ERROR_DNS_CACHE(108),
    CRONET_INTERCEPTOR(109),

    EVENT_FIRST_OPEN(1001),
    EVENT_FG(1002),
}
