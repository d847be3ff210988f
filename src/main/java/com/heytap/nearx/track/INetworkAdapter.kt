/*
 * Contract for sending a TrackRequest and returning its TrackResponse.
 */
package com.heytap.nearx.track

interface INetworkAdapter {
    fun sendRequest(trackRequest: TrackRequest) : TrackResponse
}
