/*
 * Base class for a named private SharedPreferences file with a process-wide LruCache in front of
 * it. Callers can use get and set with a key and a reified type, or bind to create a
 * PreferenceFieldDelegate for a delegated property. Both paths share CACHE and SCHEDULER: writes
 * update the cache immediately and reach disk later, one at a time, on a single background thread.
 * Reads return the cached entry when it has the requested type, and otherwise read preferences
 * directly.
 */
package guru.core.analytics.data.local

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.LruCache
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import timber.log.Timber

abstract class PreferenceHolder(val context: Context, val name: String) {

    val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * The preferences are wrapped in a Single so writers can move the edit onto SCHEDULER through
     * observeOn.
     */
    fun getSharedPreferences(): Single<SharedPreferences> {
        return Single.just(preferences)
    }

    fun getSharedPreferencesDirectly(): SharedPreferences {
        return preferences
    }

    /**
     * Follows the same cache-then-queued-write steps as PreferenceFieldDelegate.saveNewValue,
     * using the reified T in place of a stored KClass.
     */
    inline fun <reified T : Any> set(key: String, value: T?) {
        if (value != null) {
            CACHE.put(key, value)
        } else {
            CACHE.remove(key)
        }
        getSharedPreferences()
            .observeOn(SCHEDULER)
            .subscribe({
                if (value == null) {
                    removeValue(key)
                } else {
                    it.edit()
                        .apply { putValue(T::class, value, key) }
                        .apply()
                }
            }, {
                it.printStackTrace()
                Log.d("Preference", "====> jdoe saveNewValue error!", it)
            })
    }

    /**
     * value is what gets returned when reading throws. It is also handed to the preference getter
     * as its fallback.
     */
    inline fun <reified T : Any> get(key: String, value: T? = null): T? {
        val result = CACHE.get(key)
        return try {
            when (T::class.isInstance(result)) {
                // The cast is safe here because isInstance has just confirmed the type.
                true -> result as T
                false -> preferences.getFromPreference(T::class, value, key)
            }
        } catch (err: Throwable) {
            value
        }
    }

    @SuppressLint("ApplySharedPref")
    fun removeValue(key: String) {
        CACHE.remove(key)
        getSharedPreferences()
            .observeOn(SCHEDULER)
            .subscribe({
                // commit blocks, but only the SCHEDULER thread.
                it.edit().remove(key).commit()
            }, {
                Timber.d(it, "removeValue error!")
            })
    }

    /**
     * Wraps the constant in a lambda, so every fallback returns the same instance.
     */
    protected inline fun <reified T : Any> bind(key: String, defaultValue: T): ReadWriteProperty<PreferenceHolder, T> {
        return bind(T::class, key) { defaultValue }
    }

    protected inline fun <reified T : Any> bind(key: String, noinline default: () -> T): ReadWriteProperty<PreferenceHolder, T> {
        return bind(T::class, key, default)
    }

    protected fun <T : Any> bind(
        clazz: KClass<T>,
        key: String,
        default: () -> T
    ): ReadWriteProperty<PreferenceHolder, T> {

        // The delegate is declared with a nullable T? value and is cast to the non-null property
        // type that bind's callers expect.
        @Suppress("UNCHECKED_CAST")
        return PreferenceFieldDelegate(
            clazz,
            key,
            default
        ) as ReadWriteProperty<PreferenceHolder, T>
    }

    companion object {

        /**
         * With a core size of 0, a maximum of 1 and an unbounded queue, at most one worker runs
         * tasks in FIFO order. An idle worker stops after 60 seconds.
         */
        @JvmStatic
        val EXECUTOR = ThreadPoolExecutor(0, 1,
            60, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>())
        @JvmStatic
        val SCHEDULER: Scheduler = Schedulers.from(EXECUTOR)

        /**
         * One cache shared by all holders and delegates in the process, keyed only by the
         * preference key.
         */
        @JvmStatic
        val CACHE: LruCache<String, Any> = PreferenceCache

    }

}
