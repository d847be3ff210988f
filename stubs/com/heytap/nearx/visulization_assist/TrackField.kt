// Stand-in for the visualization-assist field annotation (not served by any registry): marks a
// field that TrackParseUtil copies into an event; value is the key, else the field name.
package com.heytap.nearx.visulization_assist

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class TrackField(val value: String = "")
