package com.heytap.nearx.track

/**
 * Upload area; value is the key of the area's entry in the cloud upload-host config.
 */
enum class TrackAreaCode(val value: String) {
    CN("CN"), SEA("SEA"), EU("EU"), SA("SA")
}
