/*
 * Builds and caches the analytics network stack: one GuruRepository wrapping a Retrofit
 * AnalyticsApi, plus a separate GoogleDnsApi client. Each upload passes through OkHttp
 * interceptors that set Cache-Control, add gzip and custom headers, and calibrate server time from
 * the response Date header. They also turn HTTP errors and exceptions into synthetic JSON
 * responses with status 1, reporting them to EventHandler. Headers from addHeaderParam are read
 * per request, so they can be added at any time. updateAnalyticsBaseUrl only acts after
 * provideGuruRepository has created the repository.
 */
package guru.core.analytics.data.api

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import guru.core.analytics.data.api.cronet.CastboxCronetInterceptor
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.api.logging.Level
import guru.core.analytics.data.api.logging.LoggingInterceptor
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object ServiceLocator {

    private var debug = false

    /**
     * Written only under synchronized(this), and Volatile so updateAnalyticsBaseUrl sees it
     * without taking the lock.
     */
    @Volatile
    private var guruRepository: GuruRepository? = null

    @Volatile
    private var googleDnsApi: GoogleDnsApi? = null

    /**
     * Concurrent map because interceptors iterate it on OkHttp threads while addHeaderParam may
     * write to it.
     */
    private val headerParams = ConcurrentHashMap<String, String>()

    /**
     * Starts at Long.MAX_VALUE, so the first response carrying a Date header always calibrates;
     * afterwards it only decreases.
     */
    private var minResponseTime = Long.MAX_VALUE

    fun addHeaderParam(key: String, value: String?) {
        // Null or blank values are dropped, which also keeps nulls out of the ConcurrentHashMap; a
        // repeated key overwrites the earlier value.
        if (value.isNullOrBlank()) return
        headerParams[key] = value
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    /**
     * context and baseUri matter only on the first call; later calls return the cached instance.
     */
    fun provideGuruRepository(context: Context, baseUri: Uri? = null): GuruRepository {
        synchronized(this) {
            return guruRepository ?: createGuruRepository(context, baseUri).also {
                guruRepository = it
            }
        }
    }

    private fun createGuruRepository(context: Context, baseUri: Uri? = null): GuruRepository {
        return DefaultGuruRepository(provideAnalyticsApi(context, baseUri))
    }

    private fun provideAnalyticsApi(context: Context, baseUri: Uri? = null): AnalyticsApi {
        // Precedence is the explicit baseUri, then the URL cached in preferences, then the
        // built-in default. Retrofit requires a trailing '/', against which "event" is resolved.
        val finalBaseUrl = if (baseUri != null) {
            baseUri.toString()
        } else {
            val cacheBaseUrl = PreferencesManager.getInstance(context).uploadEventBaseUrl
            if (cacheBaseUrl.isNullOrEmpty()) "https://collect.vendor.example/" else cacheBaseUrl
        }
        return synchronized(this) {
            // The lock is reentrant, so this nested synchronized block inside
            // provideGuruRepository does not deadlock.
            guruRepository?.analyticsApi ?: createAnalyticsApi(context, finalBaseUrl)
        }
    }

    private fun createAnalyticsApi(context: Context, baseUrl: String): AnalyticsApi {
        // createAsync makes Retrofit enqueue calls, so uploads run on the OkHttp dispatcher
        // threads, not the subscriber's.
        val callAdapterFactory = RxJava2CallAdapterFactory.createAsync()
        val retrofit = Retrofit.Builder().baseUrl(baseUrl)
            .client(createOkHttpClient(context))
            .addConverterFactory(createJsonConvertFactory())
            .addCallAdapterFactory(callAdapterFactory).build()

        return AnalyticsApi.Creator.newInstance(retrofit)
    }

    fun updateAnalyticsBaseUrl(context: Context, baseUrl: String) {
        if (baseUrl.isBlank()) return
        // No-op before the repository exists; afterwards later uploads use a newly built client
        // for the new URL.
        guruRepository?.analyticsApi = createAnalyticsApi(context, baseUrl)
    }

    fun provideGoogleDnsApi(context: Context): GoogleDnsApi {
        synchronized(this) {
            return googleDnsApi ?: createGoogleDnsApi(context).also {
                googleDnsApi = it
            }
        }
    }

    private fun createGoogleDnsApi(context: Context): GoogleDnsApi {
        // This client uses the default resolver and timeouts and skips the header and clock
        // interceptors.
        val retrofit = Retrofit.Builder().baseUrl("https://dns.google.com/")
            .client(createDnsOkHttpClient(context))
            .addConverterFactory(createJsonConvertFactory()).build()

        return GoogleDnsApi.Creator.newInstance(retrofit)
    }

    private fun createJsonConvertFactory(): Converter.Factory {
        return GsonConverterFactory.create(GsonUtil.gson)
    }

    private fun createOkHttpClient(context: Context, readTimeOut: Long = 30, writeTimeOut: Long = 30): OkHttpClient {
        return OkHttpClient.Builder()
                .dispatcher(Dispatcher().apply {
                    maxRequests = 128
                    maxRequestsPerHost = 10
                })
                .dns(CustomDns(context))
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(readTimeOut, TimeUnit.SECONDS)
                .writeTimeout(writeTimeOut, TimeUnit.SECONDS)
                .addInterceptor(createCacheControlInterceptor(context))
                .addInterceptor(createAnalyticsApiInterceptor())
                .addInterceptor(createLoggingInterceptor())
                .addInterceptor(CastboxCronetInterceptor())
                .build()
    }

    private fun createDnsOkHttpClient(context: Context): OkHttpClient {
        return OkHttpClient.Builder()
                .addInterceptor(createCacheControlInterceptor(context))
                .addInterceptor(createLoggingInterceptor())
                .addInterceptor(CastboxCronetInterceptor())
                .build()
    }

    private fun createLoggingInterceptor(): Interceptor {
        return LoggingInterceptor.Builder()
                .setLevel(Level.BASIC)
                .log(Log.INFO)
                .request("AnalyticsRequest")
                .response("AnalyticsResponse")
                .build()
    }

    private fun createCacheControlInterceptor(context: Context): Interceptor {
        return Interceptor { chain ->
            cacheControlResponse(context, chain)
        }
    }

    private fun createAnalyticsApiInterceptor(): Interceptor {
        return Interceptor { chain ->
            analyticsApiResponse(chain)
        }
    }

    // Syncs the server clock from the "Date" header, keeping the fastest response seen so far
    @Synchronized
    private fun calibrationTime(responseTime: Long, headers: Headers?) {
        headers ?: return
        if (responseTime >= minResponseTime) return
        val serviceTime = headers.getDate("Date")?.time ?: return
        // e.g. a Date of 10:00:00 and a 150 ms one-way delay set server time to 10:00:00.150.
        DateTimeUtils.initServerTime(serviceTime + responseTime)
        minResponseTime = responseTime
    }

    private fun successResponse(response: Response): Response {
        // Reading the whole body into a string consumes the network stream; the string is
        // rewrapped with the original content type.
        val body = response.body?.string()?.toResponseBody(response.body?.contentType())
        return response.newBuilder().body(body).build()
    }

    private fun httpErrorResponse(response: Response): Response {
        // e.g. 503 "Service Unavailable" becomes {"code": 503, "msg": "Service Unavailable",
        // "data": null}.
        val content = "{\"code\": ${response.code}, \"msg\": \"${response.message}\", \"data\": null}"
        val body = content.toResponseBody(null)
        response.close()
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_RESPONSE, response.code.toString())
        // Status 1 lies outside 200..299, so Retrofit treats the call as an HTTP error whose error
        // body is the JSON above.
        return response.newBuilder()
            .code(1)
            .body(body)
            .build()
    }

    private fun exceptionResponse(e: Exception, request: Request): Response {
        // JSON code is -1 while the HTTP status is 1, the same status httpErrorResponse uses.
        val content = "{\"code\": -1, \"msg\": \"${e.message}\", \"data\": null}"
        return Response.Builder()
            .code(1)
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .message("${e.message}")
            .body(content.toResponseBody(null))
            .build()
    }

    private fun cacheControlResponse(context: Context, chain: Interceptor.Chain): Response {
        try {
            val request = chain.request()
            val originalResponse = chain.proceed(request)
            if (originalResponse.headers.names().contains("Cache-Control")) {
                return originalResponse.newBuilder().build()
            } else {
                return if (AndroidUtils.isInternetAvailable(context)) {
                    val maxAge = 60 * 5 // read from cache
                    originalResponse.newBuilder()
                        .header("Cache-Control", "public, max-age=$maxAge")
                        .build()
                } else {
                    // 60*60*24*28 = 2,419,200 seconds, so while offline responses may be up to 28
                    // days stale and come only from cache.
                    val maxStale = 60 * 60 * 24 * 28
                    originalResponse.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=$maxStale")
                        .build()
                }
            }
        } catch (e: Exception) {
            // An exception from the rest of the chain or the connectivity check is reported and
            // returned as a synthetic response instead of being thrown.
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_CACHE_CONTROL, e.message)
            return exceptionResponse(e, chain.request())
        }
    }

    private fun analyticsApiResponse(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the round-trip time.
        val startTime = SystemClock.elapsedRealtime()
        val builder = request.newBuilder()
            .addHeader("Content-Encoding", "gzip")
            .addHeader("x_event_type", "event")
        headerParams.forEach {
            builder.addHeader(it.key, it.value)
        }
        val newRequest = builder.build()
        try {
            val response = chain.proceed(newRequest)
            val endTime = SystemClock.elapsedRealtime()
            val responseTime = endTime - startTime
            // Half the round trip estimates the one-way delay; e.g. 400 ms elapsed passes 200 ms.
            calibrationTime(responseTime / 2, response.headers)
            return if (response.isSuccessful) successResponse(response) else httpErrorResponse(response)
        } catch (e: Exception) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_API, e.message)
            // The synthetic response carries newRequest, including the added headers.
            return exceptionResponse(e, newRequest)
        }
    }

}
