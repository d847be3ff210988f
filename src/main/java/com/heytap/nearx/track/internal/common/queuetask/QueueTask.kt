package com.heytap.nearx.track.internal.common.queuetask

import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.extension.getStackMsg
import com.heytap.nearx.track.internal.extension.logger
import java.util.LinkedList
import java.util.concurrent.Executor

/**
 * Runs posted tasks one after another, by default on the global thread pool
 * @param[executor] Thread pool object for execution
 */
class QueueTask(private val executor: Executor = GlobalConfigHelper.executor) {

    companion object {
        private const val TAG = "QueueTask"
    }

    /**
     * Whether a task of the queue is currently running
     */
    private var isTaskRun = false

    /**
     * Task queue
     */
    private val taskQueue = LinkedList<TaskRunnable>()


    /**
     * Take the next task from the queue and run it on the executor
     */
    private fun nextTask() {
        // Returns null when the queue is empty, leaving isTaskRun false so the next post starts
        // directly.
        val runnable = taskQueue.pollFirst()
        if (runnable != null) {
            isTaskRun = true
            executor.execute(object : Runnable {
                override fun run() {
                    try {
                        runnable.run()
                    } catch (e: RuntimeException) {
                        logger.e(TAG, "InternalError RuntimeException=[" + e.getStackMsg() + "]")
                        // Free the queue before rethrowing so later tasks still run; the failure
                        // then surfaces on the executor thread wrapped in a RuntimeException.
                        runnable.endTask()
                        throw RuntimeException(e)
                    } catch (e: Error) {
                        logger.e(TAG, "InternalError Error=[" + e.getStackMsg() + "]")
                        runnable.endTask()
                        throw RuntimeException(e)
                    } catch (e: Throwable) {
                        logger.e(TAG, "InternalError Throwable=[" + e.getStackMsg() + "]")
                        runnable.endTask()
                        throw RuntimeException(e)
                    }
                }
            })
        }
    }

    /**
     * End Task
     */
    @Synchronized
    private fun endTask() {
        isTaskRun = false
        nextTask()
    }

    /**
     * Add task
     * @param[task] Runnable object
     */
    @Synchronized
    fun post(task: TaskRunnable) {
        task.attach(this)
        val empty: Boolean = taskQueue.isEmpty()
        taskQueue.addLast(task)

        // Start only when idle with nothing queued; otherwise the running task's endTask reaches
        // this one in order.
        if (!isTaskRun && empty) {
            nextTask()
        }
    }

    fun execute(callBack: () -> Unit) {
        this.post(object : TaskRunnable() {
            override fun run() {
                callBack()
                // Reached only when callBack returns normally; if it throws, the catch in nextTask
                // ends the task instead.
                endTask()
            }
        })
    }

    /**
     * Task Entity Class
     */
    abstract class TaskRunnable : Runnable {

        private var queueTask: QueueTask? = null

        fun attach(queueTask: QueueTask) {
            this.queueTask = queueTask
        }

        /**
         * Each task's run must end by reaching this, or no later task in its queue ever starts.
         */
        internal open fun endTask() {
            this.queueTask?.endTask()
        }
    }
}
