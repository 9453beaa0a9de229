/*
 * Keeps one process-wide PreferencesManager over the application context, exposing analytics
 * flags, event counters, an upload base URL and a host-address JSON string as properties bound to
 * preference keys through the base class's bind. The foreground-duration total is reachable two
 * ways under the same key: the bound property and a hand-written accessor that reads and writes
 * shared preferences directly, returning 0 if the read throws.
 */
package guru.core.analytics.data.local

import android.annotation.SuppressLint
import android.content.Context

class PreferencesManager private constructor(
    context: Context
) : PreferenceHolder(context, NAME) {


    companion object {

        const val KEY_TOTAL_DURATION_FG_EVENT = "total_duration_fg_event"

        private const val NAME = "guru_analytics"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: PreferencesManager? = null

        /**
         * The first null check skips locking once set, and the second one inside synchronized
         * stops two threads that both saw null from building two instances. The application
         * context is stored, not the caller's context.
         */
        fun getInstance(context: Context): PreferencesManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PreferencesManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    var isFirstOpen by bind(Boolean::class, "is_first_open") { true }

    var eventCountAll by bind(Int::class, "event_count_all") { 0 }

    var eventCountDeleted by bind(Int::class, "event_count_deleted") { 0 }

    var eventCountUploaded by bind(Int::class, "event_count_uploaded") { 0 }

    var uploadEventBaseUrl by bind(String::class, "update_event_base_url") { "" }

    var totalDurationFgEventPref: Long by bind(Long::class, KEY_TOTAL_DURATION_FG_EVENT) { 0L }

    var hostAddressJson by bind(String::class, "host_address") { "" }

    var totalDurationFgEvent: Long
        get() {
            // Any Throwable, such as the ClassCastException getLong raises when the key holds a
            // non-Long value, becomes 0L.
            return try {
                getLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, 0)
            } catch (t: Throwable) {
                0L
            }
        }
        set(value) {
            setLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, value)
        }

    private fun getLongDirectly(key: String, defValue: Long = 0): Long {
        val sharedPreferences = getSharedPreferencesDirectly()
        return sharedPreferences.getLong(key, defValue)
    }

    private fun setLongDirectly(key: String, value: Long) {
        // commit writes synchronously on the calling thread, so the value is on disk before this
        // returns.
        getSharedPreferencesDirectly().edit().putLong(key, value).commit()
    }
}
