/*
 * Merges repeated identical events for each module and reports them in batches, each with a count
 * of how many times it was committed. `commit` finds the module's `CacheAccumulateEntity`, keyed
 * by `moduleId`, and posts a task to that entity's `QueueTask`. The task hashes the event's type,
 * id and JSON data. A matching cached event has its count raised; otherwise the event is stored
 * with count 1 and an NTP time. A batch upload is posted when the put counter reaches the
 * configured interval count, when the configured interval time has passed since the last upload,
 * or when the app goes to the background. An upload turns every cached event into a `TrackBean`,
 * empties the cache and hands the list to `TrackRecordManager.track`.
 */
package com.heytap.nearx.track.event

import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.event.dao.ITrack
import com.heytap.nearx.track.internal.cloudctrl.SDKConfigService
import com.heytap.nearx.track.internal.common.AppLifeManager
import com.heytap.nearx.track.internal.common.IGoBackGroundListener
import com.heytap.nearx.track.internal.common.ntp.NtpHelper
import com.heytap.nearx.track.internal.common.queuetask.QueueTask
import com.heytap.nearx.track.internal.extension.getSha256
import com.heytap.nearx.track.internal.extension.toStringFormat
import com.heytap.nearx.track.internal.record.TrackBean
import com.heytap.nearx.track.internal.record.TrackRecordManager
import com.heytap.nearx.track.internal.utils.TrackParseUtil
import com.heytap.nearx.visulization_assist.TrackSerializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import org.json.JSONObject

/**
 * A builder for accumulating event track item .
 *
 * @param T The sub class for what the [AccumulateTrackEvent] is used.
 *
 */
open class AccumulateTrackEvent<T : ITrack>(
    private val eventType: String,
    private val eventId: String
) : ITrack {

    private val jsonData = JSONObject()
    private var eventCount = 1L
    private var eventTime = System.currentTimeMillis()

    companion object {
        // One `CacheAccumulateEntity` per `moduleId`, shared by every accumulate event committed
        // with that module's context.
        private val moduleAccumulateCache = ConcurrentHashMap<Long, CacheAccumulateEntity>()

        init {
            // Registered once, when the companion is first initialized; going to the background
            // flushes every module so pending counts are reported.
            AppLifeManager.getInstance().addListener(
                object : IGoBackGroundListener {
                    override fun gotoBackground() {
                        flush()
                    }
                }
            )
        }

        @JvmStatic
        fun flush() {
            // Only posts upload tasks; each upload runs later on its module's queue.
            moduleAccumulateCache.values.forEach { cacheAccumulateEntity ->
                cacheAccumulateEntity.uploadAllRecord()
            }
        }

        private fun getModuleAccumulateCache(context: TrackContext)
                : CacheAccumulateEntity {
            // A lock-free read serves the common case; only a missing module goes through the
            // synchronized creation.
            return moduleAccumulateCache[context.moduleId]
                ?: generateModuleAccumulate(context)
        }

        @Synchronized
        private fun generateModuleAccumulate(context: TrackContext):
                CacheAccumulateEntity {
            val moduleId = context.moduleId
            // This is checked again under the lock so two threads that both missed the read do not
            // create separate entities.
            if (moduleAccumulateCache[moduleId] == null) {
                val cacheAccumulateEntity = CacheAccumulateEntity(context)

                moduleAccumulateCache.putIfAbsent(
                    moduleId,
                    cacheAccumulateEntity
                )
            }
            return moduleAccumulateCache[moduleId]!!
        }
    }


    /**
     * Add extra info for the track.
     *
     * @param target The extra info you want to filled.
     * @return This event as [T].
     */
    override fun add(target: TrackSerializable): T {
        TrackParseUtil.convertToJsonByTrackField(target, jsonData)
        return this as T
    }

    override fun add(key: String, value: Any?): T {
        jsonData.put(key, value)
        return this as T

    }


    /**
     * Commit the track ,it will be transfered to [TrackBean].
     *
     */
    override fun commit(context: TrackContext) {
        getModuleAccumulateCache(context).putEvent(this as AccumulateTrackEvent<ITrack>)
    }

    private class CacheAccumulateEntity(val trackContext: TrackContext) {
        private var lastRecordTime: Long = System.currentTimeMillis()

        /*
        * key:sha256
        *
        * value: AccumulateTrackEvent
        *
        * */
        val cacheMaps: MutableMap<String, AccumulateTrackEvent<ITrack>> =
            LinkedHashMap()

        private val queue: QueueTask =
            QueueTask()


        val count = AtomicInteger()


        /**
         * Returns null when nothing is cached so the caller skips tracking; clearing after
         * conversion means each cached event is reported once.
         */
        private fun takeoutAccumulateTrackEventList(): List<TrackBean>? {
            if (cacheMaps.values.isNotEmpty()) {
                val list = ArrayList<TrackBean>()
                cacheMaps.values.forEach {
                    list.add(it.convertTrackBean())
                }

                cacheMaps.clear()
                return list
            }


            return null
        }

        fun isNeedRecord(): Boolean {
            // `compareAndSet` fires and resets the counter to 0 only when the counter equals the
            // interval count exactly. For example, with an interval count of 10, the tenth put
            // moves the counter to 10 and triggers an upload.
            return count.compareAndSet(SDKConfigService.instance.accumulateIntervalCount, 0)
                    || abs(System.currentTimeMillis() - lastRecordTime) >=
                SDKConfigService.instance.accumulateIntervalTime


        }

        fun putEvent(trackEvent: AccumulateTrackEvent<ITrack>) {
            queue.post(object : QueueTask.TaskRunnable(
            ) {
                override fun run() {
                    NtpHelper.getTimeAsync {
                        // The key covers the JSON text, so commits that differ only in extra data
                        // stay separate. Three equal commits before an upload give one bean with
                        // count 3 and the first commit's time.
                        val key = trackEvent.getSha256()
                        cacheMaps[key]?.addEventCountBySelfOne()
                            ?: run {
                                // On first occurrence the count is set back to 1 and the time is
                                // taken from the NTP callback value.
                                cacheMaps[key] = trackEvent.resetCountAndTime(it)
                            }
                        count.addAndGet(1)
                        if (isNeedRecord()) {
                            // This posts a separate task, so the upload runs after this task ends.
                            uploadAllRecord()
                        }
                        // The task is marked finished only inside the asynchronous NTP callback,
                        // after the event has been stored.
                        endTask()
                    }
                }
            })
        }


        fun uploadAllRecord() {

            queue.post(object : QueueTask.TaskRunnable(
            ) {
                override fun run() {
                    takeoutAccumulateTrackEventList()?.also {
                        TrackRecordManager.track(trackContext, it)
                    }
                    // Updated even when the cache was empty, which restarts the time window.
                    lastRecordTime = System.currentTimeMillis()
                    endTask()
                }
            })
        }

    }

    internal fun addEventCountBySelfOne(): Long {
        eventCount += 1
        return eventCount
    }

    internal fun resetCountAndTime(time: Long): AccumulateTrackEvent<ITrack> {
        eventCount = 1
        eventTime = time
        return this as AccumulateTrackEvent<ITrack>
    }

    internal fun convertTrackBean(): TrackBean {
        // `eventTime` is the first merged commit's time and `eventCount` is the number of merged
        // commits.
        return TrackBean(eventType, eventId, eventTime, jsonData.toStringFormat(), eventCount)
    }

    internal fun getSha256(): String {
        return "$eventType$eventId$jsonData".getSha256()
    }


}
