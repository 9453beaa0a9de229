/*
 * Sends each OkHttp request through the Cronet interceptor that CronetHelper holds, or through the
 * plain chain while that is null. Any exception is reported to the event handler and turned into a
 * built response with a JSON error body, so callers never see the exception.
 */
package guru.core.analytics.data.api.cronet

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

internal class CastboxCronetInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return try {
            CronetHelper.cronetInterceptor?.intercept(chain) ?: chain.proceed(request)
        } catch (e: Exception) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INTERCEPTOR, e.message)
            exceptionResponse(e, request)
        }
    }

    private fun exceptionResponse(e: Exception, request: Request): Response {
        val result = "{\"code\": -1, \"msg\": \"${e.message}\", \"data\": null}"
        // Status code 1 lies outside the HTTP range, and a null exception message becomes the text
        // "null".
        return Response.Builder()
            .code(1)
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .message(e.message.toString())
            .body(result.toResponseBody())
            .build()
    }
}
