/*
 * Wires exception reporting into tracking: init installs a global adapter turning each
 * ExceptionEntity into an exception event under the entity's module context, gives the main
 * context a catch-all exception process when it has none, and gives the SDK's own module collector
 * a stack-filtered process.
 */
package com.heytap.nearx.track.internal.autoevent

import com.heytap.nearx.track.BuildConfig
import com.heytap.nearx.track.ExceptionAdapter
import com.heytap.nearx.track.IExceptionProcess
import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.TrackExceptionCollector
import com.heytap.nearx.track.event.TrackEvent
import com.heytap.nearx.track.event.dao.ITrack
import com.heytap.nearx.track.internal.common.Constants
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.db.ExceptionEntity
import com.heytap.nearx.track.internal.extension.getStackMsg
import com.heytap.nearx.track.internal.utils.PhoneMsgUtil
import com.heytap.nearx.visulization_assist.TrackSerializable

/**
 * desc : 用于注册异常处理，将异常记录为埋点事件
 *
 */
internal object StatExceptionHandler {



    /**
     * 注册异常适配器及异常处理
     *
     */
    internal fun init() {

        ExceptionAdapter.setExceptionAdapter(object : ExceptionAdapter(){
            override fun recordException(entity: ExceptionEntity): Boolean {
                // The entity supplies the event properties through its tracked fields, and its
                // module id picks the recording context.
                TrackEvent<ITrack>(Constants.DefaultEvent.EVENT_TYPE, Constants.DefaultEvent.EVENT_ID_EXCEPTION)
                    .add(entity)
                    .commit(TrackContext.get(entity.moduleId))
                // Returns once the commit is queued; the write itself happens later on an IO
                // thread.
                return true
            }
        })

        TrackContext.getMain()?.let {
            // An exception process already set on the main context is kept; this default fills in
            // only when none exists.
            if (it.getExceptionProcess() == null) {
                it.setExceptionProcess(object : IExceptionProcess {
                    override val moduleVersion: String
                        get() = PhoneMsgUtil.versionCode.toString()

                    override val kvProperties: TrackSerializable?
                        get() = null

                    // Accepts every thread and throwable, unlike the SDK-module filter below.
                    override fun filter(t: Thread, e: Throwable): Boolean {
                        return true
                    }
                })
            }
        }

        // A separate collector for the SDK's own module reports only exceptions whose stack trace
        // mentions this library's package.
        TrackExceptionCollector[GlobalConfigHelper.application, BuildConfig.TRACK_MODULE_ID].setExceptionProcess(
            object : IExceptionProcess {
                override fun filter(t: Thread, e: Throwable): Boolean {
                    //根据堆栈过滤，只有nearx track 的异常才需要被上报
                     return e.getStackMsg().contains("com.heytap.nearx.track") }

                // Reports the library's version name, whereas the main context's default reports
                // the app's version code.
                override val moduleVersion: String
                    get() = BuildConfig.VERSION_NAME

                override val kvProperties: TrackSerializable?
                    get() = null

            })
    }

}
