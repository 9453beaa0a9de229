/*
 * Gzip-compresses event JSON and posts it through a replaceable AnalyticsApi; if compression
 * yields null, an error Single is returned and no request is made.
 */
package guru.core.analytics.data.api

import guru.core.analytics.utils.GZipUtils
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class DefaultGuruRepository(override var analyticsApi: AnalyticsApi) : GuruRepository {

    override fun uploadEvents(json: String): Single<Unit> {
        val gzipJson = GZipUtils.compress(json) ?: return Single.error(IllegalArgumentException("param json is null or gzip fail"))
        val requestBody = gzipJson.toRequestBody("application/json".toMediaTypeOrNull())
        return analyticsApi.uploadEvent(requestBody)
    }
}
