package guru.core.analytics.data.db.migrations

import androidx.room.migration.Migration

/**
 * The database is at version 1: there is nothing to migrate yet.
 */
val MIGRATIONS: Array<Migration> = arrayOf()
