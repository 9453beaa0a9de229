/*
 * Holds the Cronet interceptor that CastboxCronetInterceptor reads, which stays null until init
 * succeeds. init asks Play Services to install the Cronet provider, then builds the engine and
 * interceptor in the success listener and clears it in the failure listener.
 */
package guru.core.analytics.data.api.cronet

import android.content.Context
import com.google.android.gms.net.CronetProviderInstaller
import com.google.net.cronet.okhttptransport.CronetInterceptor
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import org.chromium.net.CronetEngine

internal object CronetHelper {
    var cronetInterceptor: CronetInterceptor? = null
        private set

    /**
     * 默认不开启cronet
     */
    fun init(
        context: Context,
        isEnable: Boolean?,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // Null and false both disable Cronet and drop any interceptor left by an earlier call.
        if (isEnable != true) {
            cronetInterceptor = null
            return
        }
        // The listeners run once the install task completes, so init returns before the
        // interceptor exists and callback reports the outcome.
        CronetProviderInstaller.installProvider(context).addOnSuccessListener {
            val cronetEngine = CronetEngine.Builder(context).build()
            cronetInterceptor =
                CronetInterceptor.newBuilder(cronetEngine)
                    .build()
            callback?.invoke(true)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_SUCCESS)
        }.addOnFailureListener { e ->
            cronetInterceptor = null
            callback?.invoke(false)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_FAIL, e.message)
        }
    }
}
