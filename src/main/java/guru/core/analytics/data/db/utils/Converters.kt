/*
 * Room type converters that store nullable Date values as epoch-millisecond Long columns and turn
 * them back, with null passed through both ways.
 */
package guru.core.analytics.data.db.utils

import androidx.room.TypeConverter
import java.util.Date

class Converters {

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(value) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long?
    {
        return date?.time
    }
}
