/*
 * Batches stored analytics events and uploads them when the device is online. Each delivered event
 * pushes a tick into a subject. The ticks are buffered by time or by count, merged with
 * forced-upload triggers and combined with the latest connectivity state. When the device is
 * connected and uploading is enabled, uploadEvents loads and marks up to 500 rows, splits them
 * into batches of batchLimit and posts each batch. start runs only once: it purges expired rows,
 * binds connectivity monitoring and, after an optional delay, subscribes the polling pipeline.
 * Database work is serialized on one single-thread scheduler, and successful batches are deleted
 * while failed ones go back to the DAO.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.ApiParamUtils
import guru.core.analytics.utils.DateTimeUtils

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.ceil
import kotlin.math.min

import timber.log.Timber

/**
 * batchLimit sets both how many ticks fill a buffer and the size of each uploaded batch.
 * eventExpiredInDays sets the age cutoff used by validateEvents.
 */
internal class EventEngine(
    private val context: Context,
    private val batchLimit: Int = DEFAULT_BATCH_LIMIT,
    private val uploadPeriodInSeconds: Long = DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
    private val eventExpiredInDays: Int = DEFAULT_EVENT_EXPIRED_IN_DAYS,
    private val uploadEventBaseUri: Uri? = null
) : EventDeliver {

    /**
     * Lazy, so the repository is built from the application context on the first upload rather
     * than at construction.
     */
    private val guruRepository: GuruRepository by lazy {
        ServiceLocator.provideGuruRepository(context.applicationContext, uploadEventBaseUri)
    }
    private val preferencesManager: PreferencesManager by lazy { PreferencesManager.getInstance(context) }

    private var compositeDisposable = CompositeDisposable()
    /**
     * Carries one tick per delivered event, and the value is ignored. A PublishSubject keeps
     * nothing, so ticks sent before pollEvents subscribes are lost.
     */
    private val pendingEventSubject: PublishSubject<Int> = PublishSubject.create()
    /**
     * Triggers an upload attempt without waiting for a buffer to fill.
     */
    private val forceUploadSubject: PublishSubject<Boolean> = PublishSubject.create()

    /**
     * Makes start's body run at most once, even if start is called from several threads.
     */
    private val started = AtomicBoolean(false)

    /**
     * Read at each trigger in the polling pipeline. Triggers that arrive while it is false are
     * dropped, and their rows wait in the database for the next trigger.
     */
    private var enableUpload: Boolean = true

    fun setEnableUpload(enable: Boolean) {
        this.enableUpload = enable
        EventHandler.INSTANCE.notifyEventHandler(
                AnalyticsCode.ENABLE_UPLOAD,
                mapOf("enable" to enable)
        )
    }

    /**
     * startUploadDelay is in seconds, and null means no delay. prepare and connectivity binding
     * happen at once, while polling begins only after the delay.
     */
    fun start(startUploadDelay: Long?) {
        if (started.compareAndSet(false, true)) {
            prepare()
            ConnectionStateMonitor.bindConnectionStateChanged(context.applicationContext)

            scheduler.scheduleDirect({
                EventDispatcher.start()

                logFirstOpen()
                // Because ticks sent before subscription are lost, startWork forces an upload
                // right after pollEvents subscribes, so stored rows get an attempt at startup.
                startWork()

                EventHandler.INSTANCE.notifyEventHandler(
                        AnalyticsCode.STATE_START_WORK,
                        mapOf("startUploadDelayInSecond" to startUploadDelay)
                )
            }, startUploadDelay ?: 0L, TimeUnit.SECONDS)
        }
    }

    private fun logFirstOpen() {
        // A null flag counts as not first open. The flag is cleared after logging, so first_open
        // is logged only while it is stored as true.
        if (preferencesManager.isFirstOpen == true) {
            GuruAnalytics.INSTANCE.logEvent("first_open", null, null, null, null, AnalyticsOptions(0))
            preferencesManager.isFirstOpen = false
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FIRST_OPEN)
        }
    }

    private fun startWork() {
        pollEvents()
        forceUpload()
        Timber.d("UploadEventDaemon started!!")
    }

    /**
     * Cuts the list into pages of batchLimit entries. For example, 60 entities with a limit of 25
     * give ceil(2.4) = 3 pages, covering 0 to 25, 25 to 50 and 50 to 60. An empty list gives zero
     * pages and an empty Flowable.
     */
    private fun splitEntities(entities: List<EventEntity>) =
        entities.size.let { entitySize ->
            ceil(1.0 * entitySize / batchLimit).toInt().let { pageCount ->
                mutableListOf<List<EventEntity>>().apply {
                    for (p in 0 until pageCount) {
                        add(
                            entities.subList(
                                p * batchLimit, min(entitySize, (p + 1) * batchLimit)
                            )
                        )
                    }
                }.let {
                    Flowable.fromIterable(it)
                }
            }
        }

    /**
     * Purges expired rows once at start. The work runs on dbScheduler, and the result is only
     * logged.
     */
    private fun prepare() {
        compositeDisposable.add(
            validateEvents().subscribe(
                { Timber.d("validateEvents deleted:${it.first} reset:${it.second}") },
                { Timber.e(it) }
            )
        )
    }

    private fun pollEvents() {
        logDebug("pollEvents()!! ${uploadPeriodInSeconds} ${batchLimit}")
        // Emits a list when uploadPeriodInSeconds passes or when batchLimit ticks build up,
        // whichever comes first. RxJava's timed buffer also emits empty lists, so an upload is
        // attempted every period even with no new events.
        val pendingEvent = pendingEventSubject
            .buffer(uploadPeriodInSeconds, TimeUnit.SECONDS, batchLimit)
            .toFlowable(BackpressureStrategy.DROP)
            .doOnNext {
                logDebug("pendingEvent ${it.size}")
            }
        val network = ConnectionStateMonitor.getConnectStateFlowable()
            .doOnNext {
                logDebug("network $it")
            }

        val trigger = forceUploadSubject
            .toFlowable(BackpressureStrategy.DROP)

        // A filled buffer and a forced trigger count alike as an upload signal.
        val mix = Flowable.merge<Any>(pendingEvent, trigger)

        compositeDisposable.add(
            Flowable.combineLatest(mix, network, BiFunction { _: Any, isConnected: Boolean ->
                isConnected
            })
                .filter { isConnected ->
                    logDebug("pollEvent filter ${isConnected}")
                    isConnected
                }
                .filter { enableUpload }
                .flatMap {
                    // flatMap lets uploads from successive triggers overlap. The filters above
                    // keep only triggers that arrive while connected and enabled.
                    uploadEvents(500)
                }
                .subscribe()
        )
    }

    /**
     * Emits the pair returned by deleteExpiredEvents, whose first value is the number of deleted
     * rows. Any error is reported and mapped to (-1, -1), so the Single never fails.
     */
    internal fun validateEvents(): Single<Pair<Int, Int>> =
        Single.create<Pair<Int, Int>> { emitter ->
            val ts = DateTimeUtils.eventAt()
            // With 7 days, the cutoff is ts minus 604,800,000 ms. The day count times 86,400 is
            // computed as an Int before the Long multiply.
            val expired = ts - eventExpiredInDays * 24 * 60 * 60 * 1000L
            Timber.d("validateEvents $ts $expired ${eventExpiredInDays}")
            GuruAnalyticsDatabase.getInstance().eventDao().deleteExpiredEvents(expired)
                .also { countPair ->
                    if (countPair.first > 0) {
                        // A running total across runs, with an unset value treated as 0.
                        preferencesManager.eventCountDeleted =
                            (preferencesManager.eventCountDeleted ?: 0) + countPair.first
                        EventHandler.INSTANCE.notifyEventHandler(
                            AnalyticsCode.DELETE_EXPIRED, mapOf(
                                "expiredCount" to countPair.first,
                                "allDeleteCount" to preferencesManager.eventCountDeleted
                            )
                        )
                    }
                }
                .also {
                    emitter.onSuccess(it)
                }
        }
            .subscribeOn(dbScheduler)
            .onErrorReturn {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DELETE_EXPIRED, it.message)
                -1 to -1
            }

    /**
     * Rows are loaded and marked on dbScheduler, then split and posted from scheduler. Batches
     * upload at once through flatMapSingle. Only batches that come back non-empty, meaning they
     * succeeded, reach deleteEvents.
     */
    internal fun uploadEvents(count: Int): Flowable<List<EventEntity>> {
        val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()
        logDebug("uploadEvents: ${count}")
        return Flowable.just(count)
            .map {
                eventDao.loadAndMarkUploadEvents(limit = it)
            }
            .onErrorReturn {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_LOAD_MARK, it.message)
                // If the 500-row load throws, the load is retried once with batchLimit rows.
                eventDao.loadAndMarkUploadEvents(batchLimit)
            }
            .filter {
                it.isNotEmpty()
            }
            .subscribeOn(dbScheduler)
            .observeOn(scheduler)
            .concatMap {
                splitEntities(it)
            }
            .flatMapSingle {
                uploadEventsInternal(it)
            }
            .filter {
                it.isNotEmpty()
            }
            .doOnNext {
                eventDao.deleteEvents(it)
                if (GuruAnalytics.INSTANCE.isDebug()) {
                    it.forEach { entity ->
                        logEvent(entity)
                    }
                }
            }
    }

    /**
     * Never fails. It emits the entities on success and an empty list on failure. withoutDelay
     * picks addEvents for an entity that was never stored, and otherwise updateEventDefault for
     * rows already loaded and marked.
     */
    private fun uploadEventsInternal(
        entities: List<EventEntity>,
        withoutDelay: Boolean = false
    ): Single<List<EventEntity>> {
        return guruRepository
            .uploadEvents(ApiParamUtils.generateApiParam(entities))
            .map {
                true
            }
            .observeOn(dbScheduler)
            .doOnError {
                if (withoutDelay) {
                    GuruAnalyticsDatabase.getInstance().eventDao()
                        .addEvents(entities)
                } else {
                    GuruAnalyticsDatabase.getInstance().eventDao()
                        .updateEventDefault(entities)
                }
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, it.message)
            }
            .doOnSuccess {
                preferencesManager.eventCountUploaded =
                    (preferencesManager.eventCountUploaded ?: 0) + entities.size
                EventHandler.INSTANCE.notifyEventHandler(
                    AnalyticsCode.UPLOAD_SUCCESS, mapOf(
                        "count" to entities.size,
                        "eventNames" to entities.joinToString(",") { it.event },
                        "allUploadedCount" to preferencesManager.eventCountUploaded
                    )
                )
            }
            .onErrorReturn {
                false
            }
            .map {
                if (it) entities else emptyList()
            }
    }

    /**
     * Builds an entity and uploads it directly, outside the buffered pipeline. When there is no
     * internet, it writes the entity to the database and emits nothing.
     */
    private fun logEventWithoutDelay(
        eventName: String,
        itemCategory: String? = null,
        itemName: String? = null,
        value: Int? = null,
        parameters: Map<String, Any>? = null
    ) {
        val eventItem = EventItem(eventName, itemCategory, itemName, value, parameters)
        val eventEntity = EventInfoStore.deriveEvent(eventItem)

        compositeDisposable.add(
            Flowable.just(mutableListOf(eventEntity))
                .flatMap {
                    if (AndroidUtils.isInternetAvailable(context).not()) {
                        GuruAnalyticsDatabase.getInstance()
                            .eventDao().addEvents(it)
                        Flowable.empty<MutableList<EventEntity>>()
                    } else {
                        Flowable.just(it)
                    }
                }
                .flatMapSingle {
                    uploadEventsInternal(it, true)
                }
                .subscribe {
                }
        )
    }

    override fun deliverProperty(name: String, value: String) {

    }

    /**
     * The item itself isn't read here: the method counts the event and sends a tick. Priority 0
     * also forces an immediate upload attempt.
     */
    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        pendingEventSubject.onNext(1)
        increaseEventCount()

        if (options.priority == 0) {
            forceUpload()
        }
    }

    private fun increaseEventCount() {
        preferencesManager.eventCountAll = (preferencesManager.eventCountAll ?: 0) + 1
    }

    override fun removeProperties(keys: Set<String>) {
        //no op
    }

    private fun forceUpload() {
        forceUploadSubject.onNext(true)
    }

    /**
     * Counters that were never set read as 0.
     */
    fun getEventsStatics() = EventStatistic(
        eventCountAll = preferencesManager.eventCountAll ?: 0,
        eventCountDeleted = preferencesManager.eventCountDeleted ?: 0,
        eventCountUploaded = preferencesManager.eventCountUploaded ?: 0
    )

    companion object {
        private const val TAG = "UploadEvents"
        const val DEFAULT_UPLOAD_PERIOD_IN_SECONDS = 60L
        const val DEFAULT_BATCH_LIMIT = 25
        const val DEFAULT_EVENT_EXPIRED_IN_DAYS = 7
        // Two separate single-thread executors. One serializes all database access, and the other
        // runs the delayed start and batch splitting.
        private val scheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        private val dbScheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

        // Logs only in debug mode, passing args to Timber as format arguments.
        fun logDebug(message: String, vararg args: Any) {
            if (GuruAnalytics.INSTANCE.isDebug()) {
                Timber.tag(TAG).d(message, *args)
            }
        }

        private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        // Writes an uploaded event at PersistentTree's event priority, stamped with its at time in
        // the default locale and time zone. It is called only in debug mode, after the batch is
        // deleted.
        fun logEvent(entity: EventEntity) {
            Timber.log(
                PersistentTree.PRIORITY_EVENT,
                "[${dateTimeFormatter.format(entity.at)}] ${entity.event} ${entity.json}"
            )
        }
    }

}
