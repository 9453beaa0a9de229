/*
 * One record of a DNS-over-HTTPS answer parsed by Gson, with every field optional.
 */
package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

data class Answer(
    @SerializedName("name") val name: String? = null,
    @SerializedName("type") val type: Int? = null,
    @SerializedName("TTL") val ttl: Int? = null,
    @SerializedName("data") val data: String? = null,
)
