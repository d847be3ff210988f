/*
 * Routes upload work for tracking modules into separate queues per module and per tier. Companion
 * entry points forward to the single instance, which resets each module's record counters and
 * then, only if isCtaOpen holds, builds one task per tier per module id and passes it to execute.
 * execute looks up or lazily creates the module's UploadTaskQueue in the shared queuesMap and
 * posts the task to the QueueTask matching its exact class. After addGotoBackgroundListener has
 * been called, each move to the background uploads every module id reported by ContextManager.
 */
package com.heytap.nearx.track.internal.upload

import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.internal.common.AppLifeManager
import com.heytap.nearx.track.internal.common.IGoBackGroundListener
import com.heytap.nearx.track.internal.common.content.ContextManager
import com.heytap.nearx.track.internal.common.queuetask.QueueTask
import com.heytap.nearx.track.internal.extension.isCtaOpen
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.upload.task.CoreUploadTask
import com.heytap.nearx.track.internal.upload.task.NotCoreUploadTask
import com.heytap.nearx.track.internal.upload.task.RealtimeUploadTask
import com.heytap.nearx.track.internal.upload.task.SubCoreUploadTask
import com.heytap.nearx.track.internal.upload.task.dao.BaseUploadTask
import java.util.concurrent.ConcurrentHashMap

internal class TrackUploadManager private constructor() {

    companion object {
        val instance = TrackUploadManager()
        /**
         * Shared by all callers and never cleared here, so a module's UploadTaskQueue is reused
         * for every later upload of that module.
         */
        private val queuesMap = ConcurrentHashMap<Long, UploadTaskQueue>()

        fun addGotoBackgroundListener() {
            instance.addGotoBackgroundListener()
        }

        fun uploadModule(moduleIds: Iterable<Long>) {
            instance.uploadModule(moduleIds)
        }

        fun uploadModuleRealtime(moduleIds: Iterable<Long>) {
            instance.uploadModuleRealtime(moduleIds)
        }

        private fun getUploadTaskQueue(moduleId: Long): UploadTaskQueue {
            // Lock-free read for the common case; only a missing entry takes the synchronized
            // path.
            return queuesMap[moduleId] ?: generateUploadTaskQueue(moduleId)
        }

        /**
         * Locks on the companion object, so two threads that both miss for the same id end up
         * returning the one queue stored first.
         */
        @Synchronized
        private fun generateUploadTaskQueue(moduleId: Long): UploadTaskQueue {
            if (queuesMap[moduleId] == null) {
                queuesMap.putIfAbsent(moduleId, UploadTaskQueue())
            }
            return queuesMap[moduleId]!!
        }

        private fun <T : BaseUploadTask<*>> execute(task: T) {
            val uploadTaskQueue = getUploadTaskQueue(task.moduleId)
            // Compares the runtime class for equality, so only these four exact classes are
            // accepted; a subclass of one of them falls to else and throws.
            val queueTask = when (task.javaClass) {
                RealtimeUploadTask::class.java -> {
                    uploadTaskQueue.realtimeQueueTask
                }
                CoreUploadTask::class.java -> {
                    uploadTaskQueue.coreQueueTask
                }
                SubCoreUploadTask::class.java -> {
                    uploadTaskQueue.subCoreQueueTask
                }
                NotCoreUploadTask::class.java -> {
                    uploadTaskQueue.notCoreQueueTask
                }
                else -> {
                    throw IllegalArgumentException("Not exists the task of " + task.javaClass.name)
                }
            }
            // Tasks of different tiers or different modules go to separate QueueTask instances.
            queueTask.post(task)
        }
    }

    private fun addGotoBackgroundListener() {
        // Without this call, going to the background starts no upload.
        AppLifeManager.getInstance().addListener(object : IGoBackGroundListener {
            override fun gotoBackground() {
                uploadAll()
            }
        })
    }

    private fun uploadAll() {
        // Module ids arrive in a callback; a null list means nothing is reset or posted.
        ContextManager.instance.getTrackModuleIdList {
            it?.let { moduleIds ->
                uploadModule(moduleIds)
            }
        }
    }

    /**
     * Counters are reset before any task is posted, and this happens even when isCtaOpen is
     * false. Tasks go to four different queues, so their posting order does not fix the order they
     * finish in.
     */
    private fun uploadModule(moduleIds: Iterable<Long>) {
        resetRecordCountAndTime(moduleIds)
        uploadModuleRealtime(moduleIds)
        uploadModuleCore(moduleIds)
        uploadModuleSubCore(moduleIds)
        uploadModuleNotCore(moduleIds)
    }

    private fun resetRecordCountAndTime(moduleIds: Iterable<Long>) {
        moduleIds.toList().forEach {
            TrackContext.get(it).resetRecordCountAndTime()
        }
    }

    private fun uploadModuleRealtime(moduleIds: Iterable<Long>) {
        // Each tier checks isCtaOpen on its own, so when it is false no task of any tier is
        // posted.
        if (!isCtaOpen) return
        // One task per id: with ids [1, 2], two RealtimeUploadTasks go to the realtime queues of
        // modules 1 and 2.
        moduleIds.toList().forEach { moduleId ->
            "moduleId=[$moduleId], uploadModuleRealtime".printLogForAnalysis("UploadTaskStart")
            execute(RealtimeUploadTask(moduleId))
        }
    }

    private fun uploadModuleCore(moduleIds: Iterable<Long>) {
        if (!isCtaOpen) return
        moduleIds.toList().forEach { moduleId ->
            "moduleId=[$moduleId], uploadModuleCore".printLogForAnalysis("UploadTaskStart")
            execute(CoreUploadTask(moduleId))
        }
    }


    private fun uploadModuleSubCore(moduleIds: Iterable<Long>) {
        if (!isCtaOpen) return
        moduleIds.toList().forEach { moduleId ->
            "moduleId=[$moduleId], uploadModuleSubCore".printLogForAnalysis("UploadTaskStart")
            execute(SubCoreUploadTask(moduleId))
        }
    }

    private fun uploadModuleNotCore(moduleIds: Iterable<Long>) {
        if (!isCtaOpen) return
        moduleIds.toList().forEach { moduleId ->
            "moduleId=[$moduleId], uploadModuleNotCore".printLogForAnalysis("UploadTaskStart")
            execute(NotCoreUploadTask(moduleId))
        }
    }


    /**
     * Four independent queues for one module, created together on first use of that module id.
     */
    class UploadTaskQueue {
        val realtimeQueueTask = QueueTask()
        val coreQueueTask = QueueTask()
        val notCoreQueueTask = QueueTask()
        val subCoreQueueTask = QueueTask()
    }
}
