/*
 * Builds the upload JSON body by string concatenation: version 10, an events array made by joining
 * each entity's stored json string unchanged, and device info serialized with Gson; an empty list
 * gives "events":[].
 */
package guru.core.analytics.utils

import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.DeviceInfoStore

internal object ApiParamUtils {
    fun generateApiParam(events: List<EventEntity>): String {
        val deviceInfo = GsonUtil.gson.toJson(DeviceInfoStore.deviceInfo)
        val api = StringBuilder()
        api.append("{")
        api.append("\"version\":10,")
        api.append("\"events\":[${events.joinToString(",") { it.json }}],")
        api.append("\"deviceInfo\":$deviceInfo")
        api.append("}")
        return api.toString()
    }
}
