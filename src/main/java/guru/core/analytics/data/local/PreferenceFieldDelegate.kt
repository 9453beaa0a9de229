/*
 * A property delegate that keeps one typed value under a fixed key. Reads check the shared
 * PreferenceHolder.CACHE first and fall back to the holder's SharedPreferences. Writes update
 * CACHE at once, then persist on PreferenceHolder.SCHEDULER; a null value removes the key instead.
 * The local field mirrors the last value read or written, and clearCache resets only that field,
 * not CACHE.
 */
package guru.core.analytics.data.local

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.util.Log
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import timber.log.Timber

class PreferenceFieldDelegate<T : Any>(
    private val clazz: KClass<T>,
    private val key: String,
    private val default: () -> T
) : ReadWriteProperty<PreferenceHolder, T?>, Clearable {

    var field: T? = null

    override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T? {
        // Each read refreshes field with whatever readValue returned, including a default.
        return readValue(thisRef, property).also {
            field = it
        }
    }

    override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        field = value
        saveNewValue(thisRef, property, value)
    }

    override fun clear(thisRef: PreferenceHolder, property: KProperty<*>) {
        setValue(thisRef, property, null)
    }

    override fun clearCache() {
        field = null
    }

    private fun saveNewValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        // The cache is updated synchronously, so a read right after a write sees the new value
        // before the disk write has run.
        if (value != null) {
            PreferenceHolder.CACHE.put(key, value)
        } else {
            PreferenceHolder.CACHE.remove(key)
        }
        // The disk write is queued on the single-thread SCHEDULER, so writes from all delegates
        // run one at a time in submission order.
        thisRef.getSharedPreferences()
            .observeOn(PreferenceHolder.SCHEDULER)
            .subscribe({
                if (value == null) {
                    removeValue(thisRef)
                } else {
                    it.edit()
                        .apply { putValue(clazz, value, key) }
                        .apply()
                }
            }, {
                it.printStackTrace()
                Log.d("Preference", "====> jdoe saveNewValue error!", it)
            })
    }

    private fun readValue(thisRef: PreferenceHolder, property: KProperty<*>): T? {
        val result = PreferenceHolder.CACHE.get(key)
        return try {
            // isInstance is false for a missing (null) entry or one of another type; both cases
            // read from preferences. A value read from disk is not put back into CACHE.
            when (clazz.isInstance(result)) {
                @Suppress("UNCHECKED_CAST")
                true -> result as T
                false -> getValue(thisRef.getSharedPreferencesDirectly(), property).value
            }
        } catch (err: Throwable) {
            // Any exception while reading, such as a stored value of an unexpected type, yields a
            // fresh default().
            default()
        }
    }


    private fun getValue(sharedPreferences: SharedPreferences, property: KProperty<*>):
            Result<T> {
        // Checking contains first means a missing key returns default() without touching the typed
        // getter.
        val v : T? = if (sharedPreferences.contains(key))
            sharedPreferences.getFromPreference(clazz, default(), key)
        else
            default()
        return Result(v)
    }

    private inner class Result<T>(val value: T?)

    @SuppressLint("ApplySharedPref")
    private fun removeValue(thisRef: PreferenceHolder) {
        PreferenceHolder.CACHE.remove(key)
        thisRef.getSharedPreferences()
            .observeOn(PreferenceHolder.SCHEDULER)
            .subscribe({
                // commit writes synchronously, which is acceptable because this runs on the
                // SCHEDULER thread.
                it.edit().remove(key).commit()
            }, {
                Timber.d(it, "removeValue error!")
            })
    }
}
