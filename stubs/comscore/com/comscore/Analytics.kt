/*
 * Stand-in for com.comscore.Analytics (see ComscoreStandIn.kt).
 */
package com.comscore

import android.content.Context

object Analytics {
    private val configuration = Configuration()

    @JvmStatic
    fun getConfiguration(): Configuration = configuration

    @JvmStatic
    fun start(context: Context) {
        // Only records the call, unlike comScore, whose start begins measurement and sending.
        ComscoreStandIn.calls += "start"
    }
}
