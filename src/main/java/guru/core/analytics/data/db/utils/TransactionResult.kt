package guru.core.analytics.data.db.utils

import androidx.room.RoomDatabase
import io.reactivex.Maybe

/**
 * What a transaction's body returns: its value, and whether the transaction is to be committed.
 */
class TransactionResult<T : Any>(val value: T?, val commit: Boolean = true)

/**
 * Runs [callback] in one transaction when subscribed. A rolled-back or empty result gives [defVal],
 * and no value at all gives an empty Maybe.
 */
@Suppress("DEPRECATION")
fun <T : Any> RoomDatabase.runInTransactionEx(callback: () -> TransactionResult<T>, defVal: T? = null): Maybe<T> =
    Maybe.fromCallable {
        beginTransaction()
        try {
            val result = callback()
            if (result.commit) {
                setTransactionSuccessful()
                result.value ?: defVal
            } else {
                defVal
            }
        } finally {
            endTransaction()
        }
    }
