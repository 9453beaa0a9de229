/*
 * One Gson with default settings, created once when the object loads.
 */
package guru.core.analytics.utils

import com.google.gson.Gson

internal object GsonUtil {
    val gson: Gson = Gson()
}
