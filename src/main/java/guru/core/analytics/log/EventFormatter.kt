/*
 * Writes each log record as only its formatted message plus a newline; a null record yields an
 * empty string.
 */
package guru.core.analytics.log

import java.util.logging.Formatter
import java.util.logging.LogRecord

internal class EventFormatter : Formatter() {
    override fun format(record: LogRecord?): String {
        record ?: return ""
        val message = formatMessage(record)
        return "$message\n"
    }
}
