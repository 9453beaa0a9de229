package guru.core.analytics.utils

internal object SystemProperties {
    /**
     * The Android system property [key], or null when it cannot be read.
     */
    fun read(key: String): String? = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as? String
    }.getOrNull()
}
