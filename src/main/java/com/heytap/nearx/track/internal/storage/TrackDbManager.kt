package com.heytap.nearx.track.internal.storage

import com.heytap.nearx.track.internal.extension.isUserUnlocked
import com.heytap.nearx.track.internal.storage.db.EmptyTrackConfigDbIo
import com.heytap.nearx.track.internal.storage.db.EmptyTrackDataDbIO
import com.heytap.nearx.track.internal.storage.db.TrackConfigDbMainIo
import com.heytap.nearx.track.internal.storage.db.TrackConfigDbProcessIoProxy
import com.heytap.nearx.track.internal.storage.db.TrackDataDbMainIO
import com.heytap.nearx.track.internal.storage.db.TrackDataDbProcessIOProxy
import com.heytap.nearx.track.internal.storage.db.dao.ITrackConfigDbIo
import com.heytap.nearx.track.internal.storage.db.dao.ITrackDataDbIO
import com.heytap.nearx.track.internal.utils.ProcessUtil
import java.util.concurrent.ConcurrentHashMap

class TrackDbManager private constructor() {

    companion object {
        val instance: TrackDbManager by lazy { TrackDbManager() }
    }

    /***********************trackConfig begin *********************************/

    private val trackConfigMainDb by lazy {
        TrackConfigDbMainIo()
    }

    private val trackConfigProcessDb by lazy {
        TrackConfigDbProcessIoProxy()
    }

    /**
     * Picked once, on first use, from whether this is the main process, and kept for the life of
     * the instance.
     */
    private val trackConfigDb: ITrackConfigDbIo by lazy {
        when (ProcessUtil.isMainProcess()) {
            true -> trackConfigMainDb
            else -> trackConfigProcessDb
        }
    }

    internal fun getTrackConfigDbIo(): ITrackConfigDbIo {
        return if (isUserUnlocked) trackConfigDb else EmptyTrackConfigDbIo.instance
    }

    /**
     * Returns the direct config accessor regardless of lock state or process.
     */
    internal fun getTrackConfigDbMainIo(): TrackConfigDbMainIo {
        return trackConfigMainDb
    }


    /***********************trackConfig end *********************************/


    /***********************TrackDbIOMap start *********************************/

    /**
     * key moduleId
     */
    private val tapDatabaseMainMap = ConcurrentHashMap<Long, TrackDataDbMainIO>(2)


    /**
     * Caches the accessor handed out for each moduleId, so repeated calls for the same module
     * return the same object.
     */
    private val moduleTrackDbIOMap = ConcurrentHashMap<Long, ITrackDataDbIO>()


    internal fun getModuleTrackDbIO(moduleId: Long): ITrackDataDbIO {
        return if (isUserUnlocked) {
            // The unlocked fast path is a plain map read, and only a miss takes the synchronized
            // path below.
            moduleTrackDbIOMap.get(moduleId) ?: generateTrackDbIOTrack(moduleId)
        } else {
            EmptyTrackDataDbIO.instance
        }
    }


    @Synchronized
    private fun generateTrackDbIOTrack(moduleId: Long): ITrackDataDbIO {
        // Re-checks under the lock so that two threads missing at once still store just one
        // accessor per module.
        if (moduleTrackDbIOMap.get(moduleId) == null) {
            moduleTrackDbIOMap.putIfAbsent(moduleId, when (ProcessUtil.isMainProcess()) {
                // In the main process the cached entry is the same object held in
                // tapDatabaseMainMap, so both getters share it.
                true -> getModuleTrackDbMainIO(moduleId)
                else -> TrackDataDbProcessIOProxy(moduleId)
            })
        }
        // Non-null because the entry was stored just above, and no code here removes entries.
        return moduleTrackDbIOMap.get(moduleId)!!
    }

    /**
     * Creates and stores a TrackDataDbMainIO for the module the first time it is asked for, then
     * returns that stored instance afterward.
     */
    internal fun getModuleTrackDbMainIO(moduleId: Long): TrackDataDbMainIO {
        var dbIo = tapDatabaseMainMap.get(moduleId)
        if (dbIo == null) {
            dbIo = TrackDataDbMainIO(moduleId)
            tapDatabaseMainMap.put(moduleId, dbIo)
        }
        return dbIo
    }
    /***********************TrackDbIOMap end *********************************/

}
