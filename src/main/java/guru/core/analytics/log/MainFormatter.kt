/*
 * Formats each log record as one line: local timestamp to the second, level name, then the
 * formatted message; a null record yields an empty string.
 */
package guru.core.analytics.log

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.logging.Formatter
import java.util.logging.LogRecord

internal class MainFormatter : Formatter() {
    private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override fun format(record: LogRecord?): String {
        record ?: return ""
        val formatTime = dateTimeFormatter.format(record.millis)
        val message = formatMessage(record)
        return "$formatTime ${record.level.name} $message\n"
    }
}
