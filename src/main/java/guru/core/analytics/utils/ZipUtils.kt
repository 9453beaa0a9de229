package guru.core.analytics.utils

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal object ZipUtils {
    /**
     * Zips the files under [srcDir], with paths relative to it, into [destFile]. A failure is
     * reported as ERROR_ZIP and gives false.
     */
    fun zip(srcDir: String, destFile: String): Boolean {
        return try {
            val root = File(srcDir)
            ZipOutputStream(File(destFile).outputStream().buffered()).use { zip ->
                root.walkTopDown().filter { it.isFile }.forEach { file ->
                    zip.putNextEntry(ZipEntry(file.relativeTo(root).path))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            true
        } catch (e: Exception) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_ZIP, e.message)
            false
        }
    }
}
