// Stand-in for the visualization-assist marker (not served by any registry): an object whose
// @TrackField fields can be added to an event.
package com.heytap.nearx.visulization_assist

interface TrackSerializable
