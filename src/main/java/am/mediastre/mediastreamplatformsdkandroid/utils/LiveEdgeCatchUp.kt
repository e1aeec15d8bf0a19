package am.mediastre.mediastreamplatformsdkandroid.utils

/**
 * Decision logic for catching playback up to the live edge after an ad break.
 *
 * Catch-up is restricted to:
 *
 *  - **Ad-break content pauses only**.
 *  - Playback **behind** the live edge that has not yet been caught up.
 *  - **Live streams only**, never audio, DAI or any DVR (window or fixed start/end) context.
 *  - **Never mid-ad**.
 */
object LiveEdgeCatchUp {

    const val REASON_ELIGIBLE = "eligible"
    const val REASON_NOT_LIVE = "not_live_content"
    const val REASON_AUDIO = "audio_content"
    const val REASON_DVR = "dvr_configured_or_active"
    const val REASON_DAI = "dai_stream"
    const val REASON_NO_AD_BREAK = "no_ad_break_paused_content"
    const val REASON_NOT_BEHIND = "not_behind_live_edge"
    const val REASON_ALREADY_DONE = "already_caught_up"
    const val REASON_AD_IN_PROGRESS = "ad_still_playing"

    /**
     * Drift margin in milliseconds. A live offset up to this much beyond the maximum live offset is
     * still treated as "at the edge".
     */
    const val DRIFT_MARGIN_MS = 10_000L

    /** Sentinel mirroring ExoPlayer's `C.TIME_UNSET`. */
    const val C_TIME_UNSET = -9223372036854775807L

    /**
     * reason is always one of the REASON_ constants above.
     */
    data class Decision(val catchUp: Boolean, val reason: String)

    /**
     * Main gate: should playback be caught up to the live edge after the ad break?
     * Returns the decision together with the reason for it.
     */
    fun evaluate(
        isLiveType: Boolean,
        isAudio: Boolean,
        isDvrConfigured: Boolean,
        isDvrMode: Boolean,
        isDaiStream: Boolean,
        adBreakPausedContent: Boolean,
        isBehindLiveEdge: Boolean,
        alreadyCaughtUp: Boolean,
        isPlayingAdNow: Boolean
    ): Decision {
        /**
         * Checks run in a fixed order and the first failing one decides the reason. A non-live
         * audio stream therefore reports not_live_content, not audio_content.
         */
        if (!isLiveType) return Decision(false, REASON_NOT_LIVE)
        if (isAudio) return Decision(false, REASON_AUDIO)
        /**
         * Either flag alone excludes catch-up. isDvrConfigured below builds the first flag.
         */
        if (isDvrConfigured || isDvrMode) return Decision(false, REASON_DVR)
        if (isDaiStream) return Decision(false, REASON_DAI)
        if (!adBreakPausedContent) return Decision(false, REASON_NO_AD_BREAK)
        if (!isBehindLiveEdge) return Decision(false, REASON_NOT_BEHIND)
        /**
         * This comes after the behind check, so a stream already at the edge reports
         * not_behind_live_edge even when it was caught up before.
         */
        if (alreadyCaughtUp) return Decision(false, REASON_ALREADY_DONE)
        /**
         * Last in order, so ad_still_playing is reported only when every other condition holds.
         */
        if (isPlayingAdNow) return Decision(false, REASON_AD_IN_PROGRESS)
        return Decision(true, REASON_ELIGIBLE)
    }

    /**
     * Whether playback is currently behind the effective live edge.
     *
     * A negative position is always considered behind. A non-positive offset is never treated as
     * behind. Otherwise the offset must exceed [maxLiveOffsetMs] plus [DRIFT_MARGIN_MS].
     */
    fun isBehindLiveEdge(
        currentPositionMs: Long,
        currentLiveOffsetMs: Long,
        maxLiveOffsetMs: Long
    ): Boolean {
        // This is tested before the offset, so a negative position counts as behind even when the
        // offset is 0 or C_TIME_UNSET.
        if (currentPositionMs < 0L) return true
        // C_TIME_UNSET is negative, so an unset offset is never behind.
        if (currentLiveOffsetMs <= 0L) return false
        // With maxLiveOffsetMs 20_000, an offset of 30_000 is at the edge and 30_001 is behind. A
        // maxLiveOffsetMs of C_TIME_UNSET makes any positive offset count as behind.
        return currentLiveOffsetMs > maxLiveOffsetMs + DRIFT_MARGIN_MS
    }

    /** Whether to uncover the live-edge gap: only while catching up and an ad is playing. */
    fun shouldUncoverForAd(isCatchingUp: Boolean, isPlayingAdNow: Boolean): Boolean =
        isCatchingUp && isPlayingAdNow

    /**
     * Shared DVR-exclusion predicate. An enabled DVR, a positive window length, or an explicit
     * start/end counts as a DVR configuration.
     */
    fun isDvrConfigured(
        dvr: Boolean,
        windowDvr: Int,
        dvrStart: String?,
        dvrEnd: String?,
    ): Boolean =
        dvr || windowDvr > 0 || dvrStart != null || dvrEnd != null
}
