/*
 * Resolves hostnames for OkHttp through a fallback chain: the system resolver, then Google's
 * DNS-over-HTTPS API, then addresses saved from earlier lookups, and last a remote-config step
 * that throws UnknownHostException. Each successful system or HTTP lookup records its addresses in
 * a map that is loaded lazily from preferences and saved back as JSON, so the cache outlives the
 * process. Cache reads and writes are synchronized on the instance.
 */
package guru.core.analytics.data.api.dns

import android.content.Context
import com.google.gson.reflect.TypeToken
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.GsonUtil
import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.Dns

/**
 * 自定义Dns
 * 1.系统dns
 * 2.google http dns
 * 3.缓存dns
 * 4.remote config
 */
internal class CustomDns constructor(
    private val context: Context
) : Dns {

    /**
     * Maps host to address strings and stays null until initCacheHostAddress first loads it.
     */
    private var cachedHostAddress: MutableMap<String, List<String>>? = null

    /**
     * Only UnknownHostException moves on to the next resolver, and other exceptions propagate. The
     * DNS error event fires only after the cache also misses.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            Dns.SYSTEM.lookup(hostname).also { list ->
                cacheHostAddress(hostname, list.map { it.hostAddress })
            }
        } catch (e: UnknownHostException) {
            try {
                lookupByGoogleDns(hostname)
            } catch (e: UnknownHostException) {
                try {
                    lookupByCache(hostname)
                } catch (e: UnknownHostException) {
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS, e.message)
                    lookupByRemoteConfig(hostname)
                }
            }
        }
    }

    private fun lookupByGoogleDns(hostname: String): List<InetAddress> {
        val googleDnsApi = ServiceLocator.provideGoogleDnsApi(context)
        var ipList: List<String>? = null
        // This blocks the calling OkHttp thread until the suspending request finishes.
        runBlocking {
            // Type 1 keeps only A records, so results are IPv4 strings that convert() can parse.
            // A call that fails gives no addresses, so the chain goes on to the cache.
            ipList = runCatching { googleDnsApi.ip(name = hostname) }.getOrNull()
                ?.answer
                ?.filter { it.type == 1 }
                ?.mapNotNull { it.data }
        }
        // The list is null when the call failed or had no answer field, and empty when no A record
        // carried data.
        if (ipList.isNullOrEmpty()) {
            throw UnknownHostException("Broken Google dns lookup of $hostname")
        }
        cacheHostAddress(hostname, ipList!!)
        return ipList!!.map { InetAddress.getByAddress(it.convert()) }
    }

    private fun lookupByRemoteConfig(hostname: String): List<InetAddress> {
        throw UnknownHostException("Broken remote config lookup of $hostname")
    }

    // A literal is parsed, not looked up, so cached IPv6 addresses convert as IPv4 ones do.
    private fun String.convert(): ByteArray {
        return InetAddress.getByName(this).address
    }

    @Synchronized
    private fun cacheHostAddress(hostname: String, hostAddressList: List<String>) {
        // hostAddress comes from Java and may be null, so an all-null list leaves the cache
        // unchanged.
        val addressList = hostAddressList.filterNotNull()
        if (addressList.isEmpty()) {
            return
        }
        try {
            initCacheHostAddress()
            val cacheHostAddressList = cachedHostAddress?.get(hostname)?.sorted()
            // The lists are compared sorted, so [b, a] against a cached [a, b] skips the
            // preferences write.
            if (addressList.sorted() == cacheHostAddressList) {
                return
            }
            cachedHostAddress!![hostname] = addressList
            // The whole map is serialized again on every change.
            PreferencesManager.getInstance(context)
                .hostAddressJson = GsonUtil.gson.toJson(cachedHostAddress)
        } catch (e: Exception) {
            // A cache failure is only reported, and the lookup that caused it still returns its
            // addresses.
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS_CACHE, e.message)
        }
    }

    private fun initCacheHostAddress() {
        if (cachedHostAddress == null) {
            val json = PreferencesManager.getInstance(context).hostAddressJson
            cachedHostAddress =
                if (json.isNullOrBlank()) mutableMapOf() else {
                    val type = object : TypeToken<Map<String, List<String>>>() {}.type
                    GsonUtil.gson.fromJson(json, type)
                }
        }
    }

    @Synchronized
    private fun lookupByCache(hostname: String): List<InetAddress> {
        initCacheHostAddress()
        val ipList = cachedHostAddress?.get(hostname)
        if (ipList.isNullOrEmpty()) {
            throw UnknownHostException("Broken cache dns lookup of $hostname")
        }
        // Caching a hit returns early because the stored list equals itself, and the reentrant
        // lock lets this nested synchronized call proceed.
        cacheHostAddress(hostname, ipList)
        return ipList.map { InetAddress.getByAddress(it.convert()) }
    }
}
