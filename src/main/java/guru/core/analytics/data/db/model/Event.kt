/*
 * One event in the JSON form kept in EventEntity.json; @SerializedName fixes the JSON keys, and
 * @Keep stops shrinking from removing the class.
 */
package guru.core.analytics.data.db.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Event(
    @SerializedName("at")
    val at: Long,
    @SerializedName("event")
    val event: String,
    @SerializedName("ids")
    val ids: Map<String, String>,
    @SerializedName("params")
    val params: Map<String, ParamValue?>,
    @SerializedName("properties")
    val properties: Map<String, String>,
    @SerializedName("eventId")
    val eventId: String,
)
