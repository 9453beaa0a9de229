package guru.core.analytics.utils

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

internal object GZipUtils {
    /**
     * The gzip bytes of [json] in UTF-8, or null when compressing fails.
     */
    fun compress(json: String): ByteArray? = runCatching {
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(json.toByteArray(Charsets.UTF_8)) }
        bytes.toByteArray()
    }.getOrNull()
}
