/*
 * Stand-in for com.comscore.Configuration (see ComscoreStandIn.kt).
 */
package com.comscore

class Configuration internal constructor() {
    /**
     * Only records the publisher id, unlike comScore, which registers the client configuration.
     */
    fun addClient(client: ClientConfiguration) {
        ComscoreStandIn.calls += "addClient ${(client as? PublisherConfiguration)?.publisherId}"
    }

    fun setApplicationName(name: String) {
        ComscoreStandIn.calls += "setApplicationName $name"
    }
}
