/*
 * Tracks whether any cellular or Wi-Fi network is up, exposes that as a Flowable of booleans, and
 * reports each change to EventHandler listeners. bindConnectionStateChanged seeds the state from a
 * direct check, then registers this singleton as the network callback. The callbacks add networks
 * to a set and remove them, and the subject emits only on a transition. With DROP backpressure a
 * slow subscriber misses values, while a new subscriber first gets the latest state.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber

internal object ConnectionStateMonitor : ConnectivityManager.NetworkCallback() {

    private const val TAG = "ConnectionStateMonitor"

    private val connectStateSubject = BehaviorSubject.createDefault(false)

    private var networkRequest: NetworkRequest? = null

    // Networks that are up. The state turns false only when the last of them is lost.
    private val availableNetworks = mutableSetOf<Network>()

    fun getConnectStateFlowable(): Flowable<Boolean> {
        return connectStateSubject.toFlowable(BackpressureStrategy.DROP)
    }

    fun bindConnectionStateChanged(context: Context) {
        // This seed can turn the state true without notifying NETWORK_AVAILABLE, since only
        // onAvailable notifies. A later onAvailable then finds true and stays silent.
        connectStateSubject.onNext(AndroidUtils.isInternetAvailable(context))

        if (networkRequest == null) {
            networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
        }

        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.registerNetworkCallback(networkRequest!!, this)
    }

    fun unbindConnectionStateChanged(context: Context?) {
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.unregisterNetworkCallback(this)
        // Cleared so that a later bind counts networks from scratch. The subject keeps its last
        // value.
        availableNetworks.clear()
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Timber.d("ConnectionStateMonitor_onAvailable")
        availableNetworks += network
        // For example, with Wi-Fi and cellular both coming up, the second onAvailable finds true
        // and neither emits nor notifies.
        if (connectStateSubject.value != true) {
            connectStateSubject.onNext(true)

            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.NETWORK_AVAILABLE)
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        Timber.d("ConnectionStateMonitor_onLost")
        availableNetworks -= network
        // Mirrors onAvailable: only a change from true to false is emitted and reported, once no
        // network is left.
        if (availableNetworks.isEmpty() && connectStateSubject.value != false) {
            connectStateSubject.onNext(false)

            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.NETWORK_LOST)
        }
    }
}
