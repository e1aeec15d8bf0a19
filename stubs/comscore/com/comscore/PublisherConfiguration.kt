/*
 * Stand-in for com.comscore.PublisherConfiguration (see ComscoreStandIn.kt).
 */
package com.comscore

class PublisherConfiguration private constructor(val publisherId: String?) : ClientConfiguration() {
    class Builder {
        private var publisherId: String? = null

        fun publisherId(id: String): Builder = apply { publisherId = id }

        fun build(): PublisherConfiguration = PublisherConfiguration(publisherId)
    }
}
