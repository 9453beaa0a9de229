/*
 * A Timber tree that writes logs to rotating files through two java.util.logging loggers under a
 * logs directory in app storage. Messages logged with PRIORITY_EVENT go raw to the event file;
 * every other priority is mapped to a logging Level and written with timestamp and optional tag to
 * the main file. The directory and both loggers are created lazily on the first message that needs
 * them. zipLogs packs the whole directory into a zip beside it.
 */
package guru.core.analytics.log

import android.content.Context
import android.os.Environment
import android.util.Log.ERROR
import android.util.Log.WARN
import guru.core.analytics.utils.ZipUtils
import timber.log.Timber
import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger

internal class PersistentTree(context: Context, private val debug : Boolean = false) : Timber.Tree() {
    /**
     * Uses the app's external files dir when external storage is mounted and not removable,
     * otherwise internal filesDir; mkdirs runs once on first access.
     */
    private val resolvedLogsDirectory: File by lazy {
        val logsDirectory = File(
            when(Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() &&
                    !Environment.isExternalStorageRemovable()) {
                true -> context.getExternalFilesDir(null)
                else -> context.filesDir
            },
            LOGS_DIRECTORY
        )
        logsDirectory.mkdirs()
        logsDirectory
    }

    // Custom level whose records go to the event log instead of the main log
    private val eventLevel = object : Level("EVENT", PRIORITY_EVENT) {}

    /**
     * The handler appends and rotates across 7 files of 10 MB each; if it cannot be opened, the
     * logger is still returned without a file handler.
     */
    private val mainLogger: Logger by lazy {
        val logger = Logger.getLogger(LOGGER_NAME_MAIN)
        val analyticsFileName = "${resolvedLogsDirectory.path}/${LOG_FILE_NAME_MAIN}"
        val handler = runCatching {
            FileHandler(analyticsFileName, FILE_SIZE_IN_BYTE, FILE_COUNT_DAILY, true)
        }.getOrNull()
        if (handler != null) {
            handler.formatter = MainFormatter()
            // Records also reach the parent handlers only when debug is true.
            logger.useParentHandlers = debug
            logger.addHandler(handler)
        }
        logger
    }

    private val eventLogger: Logger by lazy {
        val logger = Logger.getLogger(LOGGER_NAME_EVENT)
        val analyticsFileName = "${resolvedLogsDirectory.path}/${LOG_FILE_NAME_EVENT}"
        val handler = runCatching {
            // Same setup as the main logger but with 5 rotating files and the bare-message
            // formatter.
            FileHandler(analyticsFileName, FILE_SIZE_IN_BYTE, FILE_COUNT_EVENT, true)
        }.getOrNull()
        if (handler != null) {
            handler.formatter = EventFormatter()
            logger.useParentHandlers = debug
            logger.addHandler(handler)
        }
        logger
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        when(priority) {
            // Matched on the custom level's int value, so only Timber calls with priority 10000
            // land in the event file.
            eventLevel.intValue() -> {
                eventLogger.log(eventLevel, message)
            }
            else -> {
                // WARN becomes WARNING, ERROR and ASSERT become SEVERE, and VERBOSE, DEBUG and
                // INFO all become INFO.
                val level = when {
                    priority == WARN -> Level.WARNING
                    priority >= ERROR -> Level.SEVERE
                    else -> Level.INFO
                }
                // For example tag "Net" and message "  sent " is written as "[Net] sent".
                val maybeTag = if(tag != null) "[$tag] " else ""
                mainLogger.log(level, maybeTag + message.trim())
            }
        }
    }

    fun zipLogs(): File? {
        // The mounted check applies even when the logs directory was resolved to internal storage.
        if(Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
            Timber.e("SD card not mounted.")
            return null
        }
        // The zip sits next to the directory, named after it with ".zip", and is scheduled for
        // deletion when the process exits.
        val file = File("${resolvedLogsDirectory.path}.zip")
        file.deleteOnExit()
        val ret =  ZipUtils.zip(resolvedLogsDirectory.absolutePath, file.absolutePath)
        return if(ret) file else null
    }

    companion object {
        private const val FILE_COUNT_DAILY = 7
        private const val FILE_SIZE_IN_BYTE = 1024 * 1024 * 10 // 10 MB
        private const val FILE_COUNT_EVENT =  5

        private const val LOGS_DIRECTORY = "guru_analytics/logs"
        private const val LOG_FILE_NAME_EVENT = "event.dat"
        private const val LOG_FILE_NAME_MAIN = "main.log"

        private const val LOGGER_NAME_MAIN = "main"
        private const val LOGGER_NAME_EVENT = "event"

        /**
         * Public so callers can pass it as the Timber priority to route a message to the event
         * file.
         */
        const val PRIORITY_EVENT = 10000
    }
}
