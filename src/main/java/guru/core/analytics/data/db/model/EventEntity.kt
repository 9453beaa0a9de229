package guru.core.analytics.data.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored event. status 0 is pending, 1 is being uploaded by [session]; json is the serialized
 * [Event].
 */
@Entity(tableName = "Event")
data class EventEntity(
    @PrimaryKey val id: String,
    val session: String,
    val json: String,
    val ext: String,
    val priority: Int,
    val status: Int,
    val at: Long,
    val event: String,
)
