/*
 * Stand-in for the EaseLive SDK's player states (see EaseLive.kt).
 */
package tv.easelive.easelivesdk.model

enum class PlayerState { BUFFERING, PLAYING, PAUSED, STOPPED }
