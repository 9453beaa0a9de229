package guru.core.analytics.data.local

import android.util.LruCache

/**
 * The in-memory cache of preference values that every PreferenceHolder shares.
 */
object PreferenceCache : LruCache<String, Any>(128)
