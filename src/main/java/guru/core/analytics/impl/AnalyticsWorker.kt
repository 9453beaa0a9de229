package guru.core.analytics.impl

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.log.PersistentTree
import io.reactivex.Single
import timber.log.Timber

internal class AnalyticsWorker(
    val context: Context,
    workerParams: WorkerParameters
) : RxWorker(context.applicationContext, workerParams) {

    /**
     * Logging, the database and device info are set up here before use, because the worker may
     * start without anything else initialized. The file log is planted once per process.
     */
    override fun createWork(): Single<Result> {
        if (Timber.forest().none { it is PersistentTree }) Timber.plant(PersistentTree(context))
        GuruAnalyticsDatabase.initialize(context)
        DeviceInfoStore.setDeviceInfo(context)

        Timber.d("OnWork..")
        val engine = EventEngine(context)
        return engine.validateEvents()
            .doOnSuccess {
                Timber.d("validateEvents deleted:" + it.first + " reset:" + it.second)
            }
            .toFlowable()
            .flatMap { engine.uploadEvents(500) }
            .map { true }
            .toList()
            .map { Result.success() }
            .onErrorReturn { Result.success() }
    }

    companion object {
        const val WORKER_ID = "GuruAnalytics"
        const val WORKER_TAG = "Analytics"
    }
}
