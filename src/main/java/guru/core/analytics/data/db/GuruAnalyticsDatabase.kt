/*
 * Holds the single Room database for analytics events, with one Event table and type converters
 * from Converters. initialize must run before getInstance: it keeps a soft reference to the
 * application context and builds the database once, applying MIGRATIONS. The runInTransaction
 * helpers pass work to runInTransactionEx on that instance, and give an empty Maybe while no
 * instance exists.
 */
package guru.core.analytics.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import guru.core.analytics.data.db.dao.EventDao
import guru.core.analytics.data.db.migrations.MIGRATIONS
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.utils.Converters
import guru.core.analytics.data.db.utils.TransactionResult
import guru.core.analytics.data.db.utils.runInTransactionEx
import io.reactivex.Maybe
import java.lang.ref.SoftReference

/**
 * Guru Analytics database.
 */
@Database(
    entities = [
        EventEntity::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(value = [Converters::class])
abstract class GuruAnalyticsDatabase : RoomDatabase() {
    companion object {
        private const val dbName = "guru_analytics"

        private lateinit var appContext: SoftReference<Context>

        private fun getContext(): Context = appContext.get()!!

        @Volatile
        private var instance: GuruAnalyticsDatabase? = null

        /**
         * The lock and the null check together mean concurrent first calls build only one
         * database. Later calls are ignored, even when they pass a different context.
         */
        @Synchronized
        fun initialize(context: Context) {
            if (instance == null) {
                appContext = SoftReference(context.applicationContext)
                instance = newInstance()
            }
        }

        /**
         * Throws if initialize has not run yet.
         */
        fun getInstance(): GuruAnalyticsDatabase = instance!!

        private fun newInstance(): GuruAnalyticsDatabase {
            return getContext().run {
                Room.databaseBuilder(
                    this,
                    GuruAnalyticsDatabase::class.java,
                    dbName
                ).addMigrations(
                    *MIGRATIONS
                ).addCallback(object : RoomDatabase.Callback() {})
                    .build()
            }
        }

        /**
         * Returns Maybe.empty() instead of failing when the database is not yet initialized;
         * defVal is handed on unchanged to runInTransactionEx.
         */
        fun <T : Any> runInTransaction(callback: () -> TransactionResult<T>, defVal: T?): Maybe<T> {
            return instance?.runInTransactionEx(callback, defVal) ?: Maybe.empty()
        }

        fun <T : Any> runInTransaction(callback: () -> TransactionResult<T>): Maybe<T> {
            return instance?.runInTransactionEx(callback) ?: Maybe.empty()
        }
    }

    abstract fun eventDao(): EventDao
}
