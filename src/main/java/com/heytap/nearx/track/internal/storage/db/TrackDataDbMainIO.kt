/*
 * Stores track event beans and account statistics in a per-module database, and runs each read or
 * write as a task posted to one QueueTask, reporting results through callbacks. The tasks share a
 * single TapDatabase instance. Batch inserts are grouped by bean class, and batch writes run in
 * transactions whose exceptions are caught so the callback still fires. Overdue clean-up and
 * account take-out first fetch NTP time asynchronously, and call endTask() only inside that
 * callback. Several operations also have public synchronous versions, which the queued tasks call.
 */
package com.heytap.nearx.track.internal.storage.db

import android.content.ContentValues
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.IDbTransactionCallback
import com.heytap.baselib.database.ITapDatabase
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.ntp.NtpHelper
import com.heytap.nearx.track.internal.common.queuetask.QueueTask
import com.heytap.nearx.track.internal.storage.data.ITrackMetaBean
import com.heytap.nearx.track.internal.storage.data.TrackAccountData
import com.heytap.nearx.track.internal.storage.data.TrackCoreAllNetBean
import com.heytap.nearx.track.internal.storage.data.TrackCoreWifiBean
import com.heytap.nearx.track.internal.storage.data.TrackNotCoreBean
import com.heytap.nearx.track.internal.storage.data.TrackRealTimeBean
import com.heytap.nearx.track.internal.storage.db.dao.ITrackDataDbIO

internal class TrackDataDbMainIO(moduleId: Long) : ITrackDataDbIO {

    /**
     * Each moduleId gets its own database file named track_db_<moduleId>, so moduleId 7 gives
     * track_db_7. The five bean classes are registered with it at schema version DB_VERSION.
     */
    private val tapDatabase = TapDatabase(
        GlobalConfigHelper.application, DbConfig(
            name = "track_db_$moduleId",
            version = DB_VERSION,
            classes = arrayOf(
                TrackRealTimeBean::class.java,
                TrackCoreAllNetBean::class.java,
                TrackCoreWifiBean::class.java,
                TrackNotCoreBean::class.java,
                TrackAccountData::class.java
            )
        )
    ).also {
        // Write-ahead logging is switched off on the helper as soon as the database object is
        // built, before any queued task can use it.
        it.mDbHelper.setWriteAheadLoggingEnabled(false)
    }

    /**
     * Every asynchronous method below posts its work here, and each runnable calls endTask() when
     * its work is done.
     */
    private val queueTask = QueueTask()

    /**
     * Inserts all beans in one transaction, ignoring rows that conflict. The callback receives
     * beanList.size whenever the transaction completes without throwing, even if some rows were
     * skipped as conflicts, and 0 if it throws.
     */
    override fun insertTrackMetaBeanList(
        beanList: List<ITrackMetaBean>,
        callBack: ((Int?) -> Unit)?
    ) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                var insertSize = 0
                try {
                    tapDatabase.doTransaction(object : IDbTransactionCallback {
                        override fun onTransaction(db: ITapDatabase): Boolean {
                            // classify yields one list per bean class, so each insert call targets
                            // a single class.
                            classify(beanList).values.forEach { list ->
                                db.insert(
                                    list,
                                    ITapDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT
                                )
                            }
                            return true
                        }
                    })
                    insertSize = beanList.size
                } catch (ignore: Throwable) {
                }
                callBack?.invoke(insertSize)
                endTask()
            }
        })
    }

    /**
     * Deletes the given beans' rows (matched on sequence_id in each bean's table); the callback
     * gets the number of rows deleted, 0 if the transaction failed.
     */
    override fun removeTrackMetaBeanList(
        beanList: List<ITrackMetaBean>,
        callBack: ((Int?) -> Unit)?
    ) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                var deleteSize = 0
                try {
                    tapDatabase.doTransaction(object : IDbTransactionCallback {
                        override fun onTransaction(db: ITapDatabase): Boolean {
                            // Counts are summed bean by bean, and a bean whose sequence_id has no
                            // row adds 0.
                            beanList.forEach { bean ->
                                deleteSize += db.delete("sequence_id=?", bean.javaClass, arrayOf(bean.sequenceId))
                            }
                            return true
                        }
                    })
                } catch (ignore: Throwable) {
                    // Rows counted before the exception are dropped from the reported result.
                    deleteSize = 0
                }
                callBack?.invoke(deleteSize)
                endTask()
            }
        })
    }

    /**
     * Synchronous page read on the caller's thread: rows of clazz with _id at or above startIndex,
     * lowest _id first, at most limit rows. For example, startIndex 100 and limit 50 give up to 50
     * rows starting from _id 100. Exceptions from the query are not caught here.
     */
    fun <T : ITrackMetaBean> queryTrackMetaBeanList(
        startIndex: Long,
        limit: Int,
        clazz: Class<T>
    ): List<T>? {
        return tapDatabase.query(
            queryParam = QueryParam(
                false,
                null,
                "_id >= $startIndex",
                null,
                null,
                null,
                "_id ASC",
                limit.toString()
            ),
            clazz = clazz
        )
    }

    /**
     * Runs the synchronous query inside a queued task and passes its result, which may be null, to
     * the callback.
     */
    override fun <T : ITrackMetaBean> queryTrackMetaBeanList(
        startIndex: Long,
        limit: Int,
        clazz: Class<T>,
        callBack: (List<T>?) -> Unit
    ) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                callBack.invoke(queryTrackMetaBeanList(startIndex, limit, clazz))
                endTask()
            }
        })
    }

    /**
     * Raises upload_try_count by one for each bean, both on the bean object itself and in its row
     * matched by sequence_id. The callback gets beanList.size on success and 0 if the transaction
     * throws.
     */
    override fun updateUploadtryCount(
        beanList: List<ITrackMetaBean>,
        callBack: ((Int?) -> Unit)?
    ) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                var updateSize = 0
                try {
                    tapDatabase.doTransaction(object : IDbTransactionCallback {
                        override fun onTransaction(db: ITapDatabase): Boolean {
                            // One ContentValues is reused and cleared for each bean, so only that
                            // bean's count is written.
                            val contentValues = ContentValues()
                            beanList.forEach { bean ->
                                contentValues.clear()
                                bean.uploadTryCount += 1
                                contentValues.put("upload_try_count", bean.uploadTryCount)
                                db.update(
                                    contentValues,
                                    "sequence_id='${bean.sequenceId}'",
                                    bean.javaClass
                                )
                            }
                            return true
                        }
                    })
                    updateSize = beanList.size
                } catch (ignore: Throwable) {
                }
                callBack?.invoke(updateSize)
                endTask()
            }
        })
    }

    /**
     * Deletes non-core events older than the cutoff ntpTime - overdueTime. For example, ntpTime
     * 10000 and overdueTime 3000 remove rows with event_time below 7000. Returns the deleted
     * count, which stays 0 if the delete throws before assigning it.
     */
    fun clearOverdueNotCoreData(overdueTime: Long, ntpTime: Long): Int {
        var deleteSize = 0
        try {
            tapDatabase.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    deleteSize = db.delete(
                        "event_time<${ntpTime - overdueTime}",
                        TrackNotCoreBean::class.java
                    )
                    return true
                }
            })
        } catch (ignore: Throwable) {
        }
        return deleteSize
    }

    override fun clearOverdueNotCoreData(overdueTime: Long, callBack: ((Int?) -> Unit)?) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                // endTask() sits inside the time callback, so the task is not ended until NTP time
                // has arrived and the delete has run.
                NtpHelper.getTimeAsync { ntpTime ->
                    val clearSize = clearOverdueNotCoreData(overdueTime, ntpTime)
                    callBack?.invoke(clearSize)
                    endTask()
                }
            }
        })
    }

    /**
     * Uses the same cutoff as clearOverdueNotCoreData but applies it to the real-time, all-network
     * and Wi-Fi core tables, summing the deletes across the three. TrackNotCoreBean and
     * TrackAccountData rows are not touched.
     */
    fun clearOverdueData(overdueTime: Long, ntpTime: Long): Int {
        var deleteSize = 0
        try {
            tapDatabase.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    arrayOf(
                        TrackRealTimeBean::class.java,
                        TrackCoreAllNetBean::class.java,
                        TrackCoreWifiBean::class.java
                    ).forEach { bean ->
                        deleteSize += db.delete(
                            "event_time<${ntpTime - overdueTime}",
                            bean
                        )
                    }
                    return true
                }
            })
        } catch (ignore: Throwable) {
        }
        return deleteSize
    }

    override fun clearOverdueData(overdueTime: Long, callBack: ((Int?) -> Unit)?) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                NtpHelper.getTimeAsync { ntpTime ->
                    val clearSize = clearOverdueData(overdueTime, ntpTime)
                    callBack?.invoke(clearSize)
                    endTask()
                }
            }
        })
    }

    /**
     * Takes up to limit account rows whose end_time is at or before ntpTime, earliest end_time
     * first. It then deletes them in a transaction and returns the queried list. The query runs
     * outside that transaction, and a null query result skips the delete entirely.
     */
    fun takeoutAccountToUpload(limit: Int, ntpTime: Long): List<TrackAccountData>? {
        val res = tapDatabase.query(
            queryParam = QueryParam(
                false,
                null,
                "end_time <= $ntpTime",
                null,
                null,
                null,
                "end_time ASC",
                limit.toString()
            ),
            clazz = TrackAccountData::class.java
        )
        res?.run {
            tapDatabase.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // Rows are matched on start_time and end_time only, so every row sharing that
                    // pair is deleted, whatever its fail_request_reason.
                    res.forEach { accountData ->
                        db.delete(
                            "start_time=${accountData.startTime} AND end_time=${accountData.endTime}",
                            accountData.javaClass
                        )
                    }
                    return true
                }
            })
        }
        return res
    }

    override fun takeoutAccountToUpload(
        limit: Int,
        callBack: (List<TrackAccountData>?) -> Unit
    ) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                // Both the callback and endTask() wait until NTP time is known.
                NtpHelper.getTimeAsync { ntpTime ->
                    callBack.invoke(takeoutAccountToUpload(limit, ntpTime))
                    endTask()
                }
            }
        })
    }

    /**
     * Merges counts into an existing row with the same start_time, end_time and
     * fail_request_reason. If no row matches, the data is inserted as a new row.
     */
    override fun insertOrUpdateAccount(trackAccountData: TrackAccountData) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                // single quotes in the reason are doubled so the SQL literal stays intact; a null
                // reason matches the NULL it is stored as
                val whereClause =
                    "start_time=${trackAccountData.startTime} AND end_time=${trackAccountData.endTime} AND fail_request_reason${trackAccountData.failRequestReason?.let { "='${it.replace("'", "''")}'" } ?: " IS NULL"}"
                val res = tapDatabase.query(
                    QueryParam(false, null, whereClause, null, null, null, null, null),
                    TrackAccountData::class.java
                )
                // A null or empty result means no matching row exists yet.
                if (res.isNullOrEmpty()) {
                    tapDatabase.insert(
                        listOf(trackAccountData),
                        ITapDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT
                    )
                } else {
                    // Only the first match is merged: each incoming count is added to the stored
                    // one, so a stored postCount of 3 plus an incoming 2 writes 5. The update
                    // reuses the query's where clause.
                    res[0].run {
                        tapDatabase.update(
                            ContentValues().also { value ->
                                value.put(
                                    "post_count",
                                    trackAccountData.postCount + this.postCount
                                )
                                value.put(
                                    "success_request_count",
                                    trackAccountData.successRequestCount + this.successRequestCount
                                )
                                value.put(
                                    "fail_request_count",
                                    trackAccountData.failRequestCount + this.failRequestCount
                                )
                            },
                            whereClause,
                            TrackAccountData::class.java
                        )
                    }
                }
                endTask()
            }
        })
    }

    /**
     * Closing is posted as a task like the other operations rather than done directly on the
     * caller's thread.
     */
    override fun close() {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                tapDatabase.close()
                endTask()
            }
        })
    }

    /**
     * Groups beans by runtime class. mutableMapOf keeps classes in the order first seen, so
     * [RealTime a, Wifi b, RealTime c] becomes {RealTime: [a, c], Wifi: [b]}.
     */
    private fun classify(beanList: List<ITrackMetaBean>): Map<Class<*>, MutableList<ITrackMetaBean>> {
        val map = mutableMapOf<Class<*>, MutableList<ITrackMetaBean>>()
        beanList.forEach { bean ->
            val clazz = bean.javaClass
            map[clazz]?.run {
                this.add(bean)
            } ?: map.put(clazz, mutableListOf(bean))
        }
        return map
    }

    internal companion object {
        /**
         * Schema version passed to DbConfig for every module's database.
         */
        const val DB_VERSION = 2
    }
}
