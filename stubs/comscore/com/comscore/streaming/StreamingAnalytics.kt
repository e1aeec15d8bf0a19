/*
 * Stand-in for com.comscore.streaming.StreamingAnalytics (see ../ComscoreStandIn.kt).
 */
package com.comscore.streaming

import com.comscore.ComscoreStandIn

class StreamingAnalytics {
    fun createPlaybackSession() = record("createPlaybackSession")

    fun setMetadata(metadata: AssetMetadata) {
        ComscoreStandIn.metadata = metadata.labels
        record("setMetadata")
    }

    fun notifyPlay() = record("notifyPlay")
    fun notifyPause() = record("notifyPause")
    fun notifyEnd() = record("notifyEnd")
    fun notifyBufferStart() = record("notifyBufferStart")
    fun notifyBufferStop() = record("notifyBufferStop")
    fun notifySeekStart() = record("notifySeekStart")
    fun notifyChangePlaybackRate(rate: Float) = record("notifyChangePlaybackRate $rate")

    /**
     * Only records the call, unlike comScore, whose notify calls send measurement events.
     */
    private fun record(call: String) {
        ComscoreStandIn.calls += call
    }
}
