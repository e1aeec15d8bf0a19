/*
 * Stand-in for com.comscore.ClientConfiguration (see ComscoreStandIn.kt).
 */
package com.comscore

abstract class ClientConfiguration
