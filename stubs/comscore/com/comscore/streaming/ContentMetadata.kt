/*
 * Stand-in for com.comscore.streaming.ContentMetadata (see ../ComscoreStandIn.kt). customLabels
 * adds to the labels given before.
 */
package com.comscore.streaming

class ContentMetadata private constructor(labels: Map<String, String>) : AssetMetadata(labels) {
    class Builder {
        private val labels = LinkedHashMap<String, String>()

        fun customLabels(labels: Map<String, String>): Builder = apply { this.labels.putAll(labels) }

        fun build(): ContentMetadata = ContentMetadata(LinkedHashMap(labels))
    }
}
