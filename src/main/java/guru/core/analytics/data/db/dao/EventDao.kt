/*
 * Reads, marks and prunes rows of the Event table, where status 0 means waiting and 1 means
 * claimed for upload under a session. An uploader calls a loadAndMark method to claim pending rows
 * for the current EventInfoStore.SESSION. deleteExpiredEvents later drops old rows and returns
 * rows claimed by any other session to status 0.
 */
package guru.core.analytics.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.EventInfoStore

@Dao
abstract class EventDao {
    companion object {
        private const val TAG = "EventDao"
    }

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun addEvent(event: EventEntity)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun addEvents(events: List<EventEntity>)

    /**
     * Takes pending rows only, lowest priority value first, and within one priority the oldest at
     * first.
     */
    @Query("SELECT * FROM Event WHERE status = 0 ORDER BY priority ASC, at ASC LIMIT :limit")
    abstract fun getEvents(limit: Int): List<EventEntity>

    @Query("SELECT * FROM Event WHERE status = 0 ORDER BY priority ASC, at ASC")
    abstract fun getAllEvents(): List<EventEntity>

    fun updateEventUploading(events: List<EventEntity>) {
        updateEventState(
            1,
            EventInfoStore.SESSION,
            getIds(events)
        )
    }

    fun updateEventDefault(events: List<EventEntity>) {
        updateEventState(
            0,
            EventInfoStore.SESSION,
            getIds(events)
        )
    }

    private fun getIds(events: List<EventEntity>): Array<String> {
        return events.map { it.id }.toTypedArray()
    }

    @Transaction
    open fun loadAndMarkAllUploadEvents(): List<EventEntity> {
        val readEvents = getAllEvents()
        updateEventUploading(readEvents)
        return readEvents
    }

    @Transaction
    open fun loadAndMarkUploadEvents(limit: Int): List<EventEntity> {
        val readEvents = getEvents(limit)
        updateEventUploading(readEvents)
        return readEvents
    }

    @Transaction
    open fun deleteExpiredEvents(timestamp: Long): Pair<Int, Int> {
        val deletedEventsCount = deleteEvents(timestamp)
        val resetEventsCount = resetEventStateExceptSession(EventInfoStore.SESSION)
        return Pair(deletedEventsCount, resetEventsCount)
    }

    @Transaction
    @Delete
    abstract fun deleteEvents(events: List<EventEntity>)

    @Query("DELETE FROM Event WHERE at < :timestamp")
    abstract fun deleteEvents(timestamp: Long): Int

    @Query("UPDATE Event SET status = :status, session = :session WHERE id in (:keys)")
    abstract fun updateEventState(status: Int, session: String, keys: Array<String>)

    @Query("UPDATE Event SET status = :status")
    abstract fun updateEventState(status: Int): Int

    @Query("UPDATE Event SET status = 0 WHERE session != :exceptSession")
    abstract fun resetEventStateExceptSession(exceptSession: String): Int

    @Query("SELECT count(id) FROM Event WHERE status = 0")
    abstract fun getEventCount(): LiveData<Long>

    /**
     * Keeps the max rows with the latest at and deletes the rest. For example, with 5 rows and max
     * 3 the subquery skips the 3 newest at values, so the 2 oldest rows are deleted. Nothing is
     * deleted while the row count is at most max.
     */
    @Transaction
    @Query(
        """
            DELETE FROM Event 
                WHERE (SELECT count(id) FROM Event) > :max 
                AND at IN (SELECT at FROM Event ORDER BY at DESC LIMIT(SELECT count(id) FROM Event) OFFSET :max)
            """
    )
    abstract fun deleteExceedEvents(max: Int)
}
