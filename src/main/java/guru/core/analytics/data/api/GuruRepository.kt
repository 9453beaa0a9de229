package guru.core.analytics.data.api

import io.reactivex.Single

interface GuruRepository {
    /**
     * Replaced by ServiceLocator when the upload base URL changes.
     */
    var analyticsApi: AnalyticsApi

    fun uploadEvents(json: String): Single<Unit>
}
