/*
 * Stores one parameter value as a string, long or double, serialized by Gson under the short keys
 * s, i and d.
 */
package guru.core.analytics.data.db.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ParamValue(
    @SerializedName("s")
    val stringValue: String? = null,
    @SerializedName("i")
    val longValue: Long? = null,
    @SerializedName("d")
    val doubleValue: Double? = null,
)
