/*
 * Writes and reads SharedPreferences values by matching a KClass's simple name against String,
 * Int, Long, Float and Boolean, and throws an Error for any other type or a class with no simple
 * name. Reads use the caller's default, else a per-type fallback from getDefault.
 */
package guru.core.analytics.data.local

import android.content.SharedPreferences
import kotlin.reflect.KClass

/**
 * value is cast to the type that clazz names, so a value of another type throws ClassCastException
 * before anything is put.
 */
fun SharedPreferences.Editor.putValue(clazz: KClass<*>, value: Any, key: String) {
    clazz.simpleName?.let {
        when (clazz.simpleName) {
            String::class.simpleName -> putString(key, value as String)
            Int::class.simpleName -> putInt(key, value as Int)
            Long::class.simpleName -> putLong(key, value as Long)
            Float::class.simpleName -> putFloat(key, value as Float)
            Boolean::class.simpleName -> putBoolean(key, value as Boolean)
            else -> throw Error("Not found type!")
        }
    } ?: throw Error("Not found type!")
}


@Suppress("UNCHECKED_CAST")
fun <T : Any> SharedPreferences.getFromPreference(clazz: KClass<T>, default: T?, key: String): T {
    clazz.simpleName?.let {
        // Strings fall back to "", the other types to getDefault's value
        val def = default ?: getDefault(clazz) ?: ""
        return when (clazz.simpleName) {
            String::class.simpleName -> getString(key, def as String) as T
            // Example: Int::class with a null default and an absent key gives def = -1, so -1 is
            // returned.
            Int::class.simpleName -> getInt(key, def as Int) as T
            Long::class.simpleName -> getLong(key, def as Long) as T
            Float::class.simpleName -> getFloat(key, def as Float) as T
            Boolean::class.simpleName -> getBoolean(key, def as Boolean) as T
            else -> throw Error("Not found type!")
        }
    } ?: throw Error("Not found type!")
}


@Suppress("UNCHECKED_CAST")
private fun <T : Any> getDefault(clazz: KClass<T>): T? {
    // Only Int, Long, Float and Boolean get a non-null fallback, so String and unknown types reach
    // the caller's "" fallback.
    val defaultValue: Any? = when (clazz.simpleName) {
        String::class.simpleName -> null
        Int::class.simpleName -> -1
        Long::class.simpleName -> -1L
        Float::class.simpleName -> -1.0F
        Boolean::class.simpleName -> false
        else -> null
    }
    return defaultValue as T?
}
