/*
 * An OkHttp interceptor, configured through its Builder, that logs one line before each request
 * and one after its response, with the elapsed time.
 */
package guru.core.analytics.data.api.logging

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

enum class Level { BASIC }

/**
 * Writes each request line and each response status to the Android log, at [priority] under the
 * request and response tags.
 */
class LoggingInterceptor private constructor(
    private val priority: Int,
    private val requestTag: String,
    private val responseTag: String,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.println(priority, requestTag, "--> ${request.method} ${request.url}")
        val startNs = System.nanoTime()
        // The timer wraps proceed, so it covers the rest of the chain and the network call. An
        // exception from proceed propagates, and no response line is written.
        val response = chain.proceed(request)
        // Nanoseconds divided by 1,000,000 give whole milliseconds, truncated: 2,499,999 ns logs
        // as 2ms.
        val tookMs = (System.nanoTime() - startNs) / 1_000_000
        Log.println(priority, responseTag, "<-- ${response.code} ${response.message} ${request.url} (${tookMs}ms)")
        return response
    }

    class Builder {
        private var level = Level.BASIC
        private var priority = Log.INFO
        private var requestTag = "Request"
        private var responseTag = "Response"

        fun setLevel(level: Level) = apply { this.level = level }

        fun log(priority: Int) = apply { this.priority = priority }

        fun request(tag: String) = apply { requestTag = tag }

        fun response(tag: String) = apply { responseTag = tag }

        fun build() = LoggingInterceptor(priority, requestTag, responseTag)
    }
}
