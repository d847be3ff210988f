package com.heytap.nearx.track.internal.utils

import android.app.Activity
import com.heytap.nearx.visulization_assist.TrackSerializable

/** The screen name of an activity: its class name. */
val Activity.name: String
    get() = javaClass.name

/** Properties a screen adds to its visit event: the activity itself when it is TrackSerializable. */
val Activity.screenProperties: TrackSerializable?
    get() = this as? TrackSerializable
