package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

/**
 * The answer of a DNS-over-HTTP resolve call.
 */
data class IpResponse(
    @SerializedName("Answer") val answer: List<Answer>? = null,
)
