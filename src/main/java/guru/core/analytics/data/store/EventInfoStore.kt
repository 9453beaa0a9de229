/*
 * Holds the process-wide context added to every analytics event: user properties, identifier map,
 * extra parameters such as the current screen, and a session id made once per process. Each piece
 * of state sits in a BehaviorSubject, and deriveEvent reads all of them to turn an EventItem into
 * a stored EventEntity with a JSON body. Ids and extra params change by republishing a fresh map.
 * Properties are changed in place in their shared ConcurrentHashMap.
 */
package guru.core.analytics.data.store

import guru.core.analytics.data.db.model.Event
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.ParamValue
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal object EventInfoStore {

    /**
     * Starts with guru_anm set to "default", so events carry that property until it is overwritten
     * or removed.
     */
    private val propertiesSubject: BehaviorSubject<ConcurrentHashMap<String, String>> = BehaviorSubject.createDefault(ConcurrentHashMap<String, String>().apply {
        put("guru_anm", "default")
    })
    private val supplementEventParamsSubject: BehaviorSubject<Map<String, Any>> = BehaviorSubject.createDefault(hashMapOf("screen_name" to "main"))
    private val idsSubject: BehaviorSubject<Map<String, String>> = BehaviorSubject.createDefault(hashMapOf())

    private var ids: Map<String, String>
        get() = idsSubject.value ?: hashMapOf()
        set(value) {
            idsSubject.onNext(value)
        }

    var properties: ConcurrentHashMap<String, String>
        get() = propertiesSubject.value ?: ConcurrentHashMap()
        set(value) {
            propertiesSubject.onNext(value)
        }

    private var supplementEventParams: Map<String, Any>
        get() = supplementEventParamsSubject.value ?: hashMapOf("screen_name" to "main")
        set(value) {
            supplementEventParamsSubject.onNext(value)
        }

    // Session id generated once per process
    @JvmStatic
    val SESSION: String by lazy { UUID.randomUUID().toString() }

    fun setScreen(screen: String) {
        // The += builds a new map with screen_name replaced and stores it through the setter,
        // which emits it.
        supplementEventParams += ("screen_name" to screen)
    }

    fun setUserProperty(name: String, value: String?) {
        // Mutates the current map in place without emitting, and a null value is stored as an
        // empty string.
        properties[name] = value.orEmpty()
    }

    fun removeUserProperties(keys: Set<String>) {
        if (keys.isEmpty()) return
        keys.forEach {
            properties.remove(it)
        }
    }

    private fun setIds(idName: String, id: String) {
        // A repeated idName overwrites the earlier id; the new map is pushed through the setter.
        ids += (idName to id)
    }

    fun setDeviceId(deviceId: String) {
        setIds("deviceId", deviceId)
    }

    fun setUid(uid: String) {
        setIds("uid", uid)
    }

    fun setAdjustId(adjustId: String) {
        setIds("adjustId", adjustId)
    }

    fun setAdId(adId: String) {
        setIds("adId", adId)
    }

    fun setFirebaseId(firebaseId: String) {
        setIds("firebaseId", firebaseId)
    }

    /**
     * Ints widen to Long and Floats to Double; anything else is stringified, e.g. 3 becomes
     * longValue 3, 2.5f becomes doubleValue 2.5, true becomes stringValue "true".
     */
    private fun createParamValue(value: Any): ParamValue {
        return when (value) {
            is Int -> ParamValue(longValue = value.toLong())
            is Long -> ParamValue(longValue = value)
            is Double -> ParamValue(doubleValue = value)
            is Float -> ParamValue(doubleValue = value.toDouble())
            else -> ParamValue(stringValue = value.toString())
        }
    }

    fun deriveEvent(event: EventItem, priority: Int = 10, uploading: Boolean = false, elapsed: Long = 0L): EventEntity {
        // Fill order sets precedence: a later put on the same key wins but keeps its first
        // position, so a caller parameter named screen_name is overridden by the stored screen.
        // Null parameter values stay as null entries.
        val eventParams = linkedMapOf<String, ParamValue?>().apply {
            if (!event.itemCategory.isNullOrBlank()) {
                put("item_category", ParamValue(stringValue = event.itemCategory))
            }
            if (!event.itemName.isNullOrBlank()) {
                put("item_name", ParamValue(stringValue = event.itemName))
            }
            if (event.value != null) {
                put("value", createParamValue(event.value))
            }
            event.parameters?.forEach {
                put(it.key, it.value?.let { value -> createParamValue(value) })
            }
            supplementEventParams.forEach {
                put(it.key, it.value?.let { value -> createParamValue(value) })
            }
        }
        val eventId = UUID.randomUUID().toString()
        // Backdates the event by elapsed, e.g. 10000 minus 250 gives 9750, in the units
        // DateTimeUtils.eventAt returns.
        val eventAt = DateTimeUtils.eventAt() - elapsed
        val eventObject: Event = Event(eventAt, event.eventName, ids, eventParams, properties, eventId)
        // Serializing here fixes the ids and properties as they are at this moment in the stored
        // data.
        val data: String = GsonUtil.gson.toJson(eventObject)
        // The uploading flag is stored as 1 or 0, and the event time is also kept as a separate
        // column.
        return EventEntity(eventId, SESSION, data, "", priority, if (uploading) 1 else 0, eventAt, event.eventName)
    }
}
