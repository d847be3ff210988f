/*
 * Persists per-module upload settings and the set of known module ids in the "track_db_common"
 * database. Every database access is posted as a task to a QueueTask. Each task invokes its
 * callback and then endTask, so results arrive asynchronously on the thread that runs the task.
 * Module ids are also held in an in-memory set, which the first full query fills and later id
 * writes extend.
 */
package com.heytap.nearx.track.internal.storage.db

import android.content.ContentValues

import com.heytap.baselib.database.ITapDatabase
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.ntp.NtpHelper
import com.heytap.nearx.track.internal.common.queuetask.QueueTask
import com.heytap.nearx.track.internal.storage.data.ModuleConfig
import com.heytap.nearx.track.internal.storage.data.ModuleIdData
import com.heytap.nearx.track.internal.storage.db.dao.ITrackConfigDbIo

import com.heytap.baselib.database.DbConfig

class TrackConfigDbMainIo : ITrackConfigDbIo {
    companion object {
        const val DB_VERSION=1
    }
    private val queueTask = QueueTask()
    /**
     * Created lazily on first use inside a task, with GlobalConfigHelper.application as context,
     * so that must be set by then. The schema covers both the ModuleConfig and ModuleIdData
     * tables.
     */
    private val tapDatabase by lazy {
        TapDatabase(
            GlobalConfigHelper.application,
            DbConfig("track_db_common", DB_VERSION, arrayOf(ModuleConfig::class.java, ModuleIdData::class.java))
        )
    }
    // Module ids known so far; filled on the first full query
    internal var moduleIdsCache: HashSet<Long>? = null

    override fun insertOrUpdateModuleConfig(config: ModuleConfig, callBack: (() -> Unit)?) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                // If a row exists for this module, only url, head_property, event_property and
                // channel are overwritten and module_id stays. Otherwise the whole config is
                // inserted, ignoring a conflict.
                if (tapDatabase.query(
                        QueryParam(selection = "module_id=${config.moduleId}"),
                        ModuleConfig::class.java
                    )?.isNotEmpty() == true
                ) {
                    tapDatabase.update(
                        ContentValues().apply {
                            put("url", config.url)
                            put("head_property", config.headProperty)
                            put("event_property", config.eventProperty)
                            put("channel", config.channel)
                        },
                        "module_id=${config.moduleId}",
                        config.javaClass
                    )
                } else {

                    tapDatabase.insert(
                        listOf(config), ITapDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT
                    )
                }
                callBack?.invoke()
                endTask()
            }
        })
    }

    override fun queryModuleConfig(moduleId: Long, callBack: ((ModuleConfig?) -> Unit)?) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                callBack?.invoke(
                    tapDatabase.query(
                        QueryParam(selection = "module_id=${"'$moduleId'"}"),
                        ModuleConfig::class.java
                    )?.takeIf { it.isNotEmpty() }?.get(0)
                )
                endTask()
            }
        })
    }

    override fun insertOrUpdateModuleIdData(idData: ModuleIdData, callBack: (() -> Unit)?) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                // The database work runs inside the NTP time callback, so the user callback and
                // endTask are only reached once that time arrives.
                NtpHelper.getTimeAsync { time ->
                    if (tapDatabase.query(
                            QueryParam(selection = "module_id=${idData.moduleId}"),
                            ModuleIdData::class.java
                        )?.isNotEmpty() == true
                    ) {
                        tapDatabase.update(
                            ContentValues().apply {
                                put("update_time", time)
                            },
                            "module_id=${idData.moduleId}",
                            idData.javaClass
                        )
                    } else {
                        tapDatabase.insert(
                            listOf(idData.apply {
                                createTime = time
                                updateTime = createTime
                            }),
                            ITapDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT
                        )
                    }
                    // The id is added only when the cache is already loaded. While the cache is
                    // null, the next queryModuleIds reads the table, which by then holds this id.
                    moduleIdsCache?.add(idData.moduleId)
                    callBack?.invoke()
                    endTask()
                }
            }
        })
    }

    override fun queryModuleIds(callBack: (Set<Long>?) -> Unit) {
        val cache = moduleIdsCache
        // On a cache hit, the callback runs synchronously on the caller's thread and receives the
        // cached HashSet itself.
        if (cache != null) {
            callBack.invoke(cache)
        } else {
            queueTask.post(object : QueueTask.TaskRunnable() {
                override fun run() {
                    // A null query result leaves the cache unset, so the next call queries again.
                    // An empty table yields and caches an empty set.
                    callBack.invoke(tapDatabase.query(QueryParam(), ModuleIdData::class.java)
                        ?.map {
                            it.moduleId
                        }?.toSet()
                        ?.apply {
                            // The cache is a copy, so later adds do not change the set already
                            // handed to this callback.
                            moduleIdsCache = HashSet(this)
                        })
                    endTask()
                }
            })
        }
    }
}
