/*
 * Clears a PreferenceHolder property's stored value, or only its cached value.
 */
package guru.core.analytics.data.local

import kotlin.reflect.KProperty

interface Clearable {
    fun clear(thisRef: PreferenceHolder, property: KProperty<*>)

    fun clearCache()
}
