/*
 * Fans status notifications out to registered callbacks, giving each listener an AnalyticsCode's
 * integer code and an optional string. The map overload turns a non-empty map into JSON with Gson
 * and forwards it through the string overload. All callers share one lazily created instance.
 */
package guru.core.analytics.handler

import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.CopyOnWriteArraySet

internal class EventHandler private constructor() {

    // 采用CopyOnWriteArraySet，以尽量避免跨线程ConcurrentModification问题
    // 尤其是在listener执行循环内进行取消订阅注册等操作不会进入等待死锁
    private val listeners = CopyOnWriteArraySet<(Int, String?) -> Unit>()

    val canCallback get() = listeners.isNotEmpty()

    fun addEventHandler(callback: (Int, String?) -> Unit) {
        listeners.add(callback)
    }

    fun removeEventHandler(callback: (Int, String?) -> Unit) {
        listeners.remove(callback)
    }

    fun clearEventHandler() {
        listeners.clear()
    }

    fun notifyEventHandler(code: AnalyticsCode, errorInfo: String? = null) {
        if (listeners.isEmpty()) return

        listeners.forEach { it.invoke(code.code, errorInfo) }
    }

    fun notifyEventHandler(code: AnalyticsCode, extMap: Map<String, Any?>?) {
        if (listeners.isEmpty()) return

        // A null or empty map becomes null, not "{}". For example, emptyMap() gives errorInfo
        // null.
        val errorInfo = if (extMap.isNullOrEmpty()) {
            null
        } else {
            GsonUtil.gson.toJson(extMap)
        }
        notifyEventHandler(code, errorInfo)
    }

    companion object {
        val INSTANCE: EventHandler by lazy { EventHandler() }
    }
}
