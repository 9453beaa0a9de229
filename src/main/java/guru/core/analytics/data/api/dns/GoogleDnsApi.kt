/*
 * A Retrofit interface for a GET on resolve with the host as the name query, where the supplied
 * Retrofit's base URL chooses the server.
 */
package guru.core.analytics.data.api.dns

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

interface GoogleDnsApi {
    @GET("resolve")
    suspend fun ip(@Query("name") name: String): IpResponse

    object Creator {
        fun newInstance(retrofit: Retrofit): GoogleDnsApi {
            return retrofit.create(GoogleDnsApi::class.java)
        }
    }
}
