/*
 * Implemented by code that wants to know each time AppLifeManager sees the app go to the
 * background.
 */
package com.heytap.nearx.track.internal.common

interface IGoBackGroundListener {
    fun gotoBackground()
}
