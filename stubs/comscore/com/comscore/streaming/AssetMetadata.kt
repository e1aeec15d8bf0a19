/*
 * Stand-in for com.comscore.streaming.AssetMetadata (see ../ComscoreStandIn.kt).
 */
package com.comscore.streaming

abstract class AssetMetadata internal constructor(internal val labels: Map<String, String>)
