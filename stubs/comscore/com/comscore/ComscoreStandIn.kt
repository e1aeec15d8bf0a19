/*
 * Stand-in for comScore's analytics core (com.comscore), whose native libraries do not load on
 * this host. Test runs put these classes in place of the real jar. They record what they are
 * told, here, and send nothing.
 */
package com.comscore

import java.util.Collections

object ComscoreStandIn {
    /** Every call, in order, e.g. "start", "createPlaybackSession", "notifyPlay". */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The labels of the last metadata set on a streaming session. */
    @Volatile
    var metadata: Map<String, String> = emptyMap()

    fun reset() {
        calls.clear()
        metadata = emptyMap()
    }
}
