/*
 * Reports video playback to the Comscore streaming SDK, so the player's calls become Comscore
 * session, metadata and event notifications. Each public call is queued on one shared
 * single-thread executor, so tasks run one at a time in the order they were submitted and the
 * caller never blocks or sees an exception. `initialize` parses the query parameters of
 * `base_measurement_url`, configures the process-wide `Analytics` client once, and then creates
 * this instance's own `StreamingAnalytics`. Event methods do nothing until that queued task has
 * set `isInitialized` and `streamingAnalytics`; `release` sends a pending end and clears this
 * instance's state.
 */
package am.mediastre.mediastreamplatformsdkandroid.analytics.comscore

import am.mediastre.mediastreamplatformsdkandroid.model.config.Comscore
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import android.content.Context
import android.net.Uri
import android.util.Log
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import com.comscore.streaming.ContentMetadata
import com.comscore.streaming.StreamingAnalytics
import java.util.concurrent.Executors

/**
 * ComscoreAnalyticsManager - Handles Comscore analytics for video playback
 */
class ComscoreAnalyticsManager(private val context: Context) {

    /**
     * Written only by executor tasks; volatile so that `isReady`, which runs on the caller's
     * thread, sees the latest value.
     */
    @Volatile
    private var streamingAnalytics: StreamingAnalytics? = null
    /**
     * Set true only after a new `StreamingAnalytics` exists; set false when initialization throws
     * or on `release`.
     */
    @Volatile
    private var isInitialized = false
    /**
     * Makes repeated play or pause calls send one notification each; end, replay and release clear
     * it, while the ad pause and resume methods leave it unchanged.
     */
    @Volatile
    private var isPlaying = false
    /**
     * Not volatile: it is read and written only inside executor tasks, and the single worker
     * thread orders those accesses.
     */
    private var comscoreParams: Map<String, String> = emptyMap()

    companion object {
        // Public so other code can log under the same tag.
        const val TAG = "ComscoreAnalytics"
        private const val DEFAULT_APP_NAME = "MediastreamPlayer"
        private const val DEFAULT_MEDIA_PLAYER = "Mediastream/MobilePlayer"
        private const val MEDIA_VERSION = "1.0.0"

        // Parameter names from base_measurement_url
        private const val PARAM_C1 = "c1"
        private const val PARAM_C2 = "c2" // Publisher ID
        // Removed from content metadata, because the app name goes into the global configuration
        // instead.
        private const val PARAM_NS_AP_AN = "ns_ap_an" // App name
        // Filled with `DEFAULT_MEDIA_PLAYER` when the URL does not supply it.
        private const val PARAM_NS_ST_MP = "ns_st_mp" // Media player

        // Labels Predefinidos
        private const val CONTENT_CLASS_SHORT = "vc11"
        private const val CONTENT_CLASS_LONG = "vc12"
        private const val CONTENT_CLASS_LIVE = "vc13"

        // Threshold for long-form content (10 minutes in milliseconds)
        private const val LONG_FORM_THRESHOLD_MS = 10 * 60 * 1000L


        // ==================== Config Singleton (1 init global) ====================
        private val globalConfigLock = Any()
        // Lives in the companion object, so it is shared by every manager in the process. The
        // first successful `initialize` fixes the publisher ID and app name, and later instances
        // with a different `c2` do not change them.
        @Volatile
        private var isGlobalConfigInitialized = false
        // Kept only for the log message shown when global setup is skipped.
        @Volatile
        private var resolvedAppName: String? = null

        // One daemon worker thread shared by all instances gives first-in, first-out ordering
        // across managers. It is never shut down, and the daemon flag means it does not keep the
        // process alive.
        private val comscoreExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "MsComscoreAnalytics").apply { isDaemon = true }
        }
    }

    /**
     * Returns at once without reporting the outcome. The inner catch logs a task's exception
     * rather than letting it escape the worker. The outer catch logs the case where `execute`
     * itself throws, for example when the task is rejected.
     */
    private fun runOnComscoreThread(task: () -> Unit) {
        try {
            comscoreExecutor.execute {
                try {
                    task()
                } catch (e: Exception) {
                    Log.e(TAG, "Comscore task failed", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enqueue Comscore task", e)
        }
    }

    /**
     * Initialize Comscore analytics with configuration
     * @param comscoreConfig Comscore configuration object
     * @param mediaInfo Media information (optional)
     */
    fun initialize(
        comscoreConfig: Comscore?,
        comscoreCustoms: HashMap<String, String>?,
        mediaInfo: ConfigMain?,
        appNameOverride: String? = null
    ) {
        // All of the work happens later on the executor, so `isReady` stays false until this task
        // has run.
        runOnComscoreThread {
            try {
                // Returning here leaves any earlier session of this instance untouched.
                if (comscoreConfig == null || !comscoreConfig.enabled) {
                    Log.w(TAG, "Comscore analytics is disabled")
                    return@runOnComscoreThread
                }

                val baseUrl = comscoreConfig.base_measurement_url
                if (baseUrl.isNullOrEmpty()) {
                    Log.e(TAG, "Comscore base_measurement_url is required but not provided")
                    return@runOnComscoreThread
                }

                // Parse parameters from base URL
                comscoreParams = parseUrlParameters(baseUrl)

                // A URL with no query string, such as one ending at its path, gives an empty map.
                if (comscoreParams.isEmpty()) {
                    Log.e(TAG, "Failed to parse parameters from base_measurement_url")
                    return@runOnComscoreThread
                }

                // Config just-in-time: se garantiza UNA sola inicialización global.
                val publisherId = comscoreParams[PARAM_C2]
                // For example, a query of `?c1=2&c2=123` gives the publisher ID `123`.
                if (publisherId.isNullOrEmpty()) {
                    Log.e(TAG, "Publisher ID (c2) not found in base_measurement_url")
                    return@runOnComscoreThread
                }

                // The check and set happen under one lock, so the client is added and
                // `Analytics.start` runs at most once per process. The flag is set only after
                // `start` returns, so if setup throws, a later `initialize` tries again.
                synchronized(globalConfigLock) {
                    if (!isGlobalConfigInitialized) {
                        // App name priority is a non-blank override, then the application label,
                        // then `DEFAULT_APP_NAME`. The label is looked up only when no override is
                        // usable.
                        val configuredApp = appNameOverride?.takeIf { it.isNotBlank() }
                        val fallbackApp = if (configuredApp == null) getApplicationLabel() else null
                        val appNameToUse =
                            configuredApp
                                ?: fallbackApp
                                ?: DEFAULT_APP_NAME

                        resolvedAppName = appNameToUse

                        val publisherConfig = PublisherConfiguration.Builder()
                            .publisherId(publisherId)
                            .build()

                        // This is the SDK's global configuration, not a per-instance one.
                        val configuration = Analytics.getConfiguration()
                        configuration.addClient(publisherConfig)
                        configuration.setApplicationName(appNameToUse)

                        // Passes the application context, so the global SDK holds that context
                        // rather than the one given to this manager.
                        Analytics.start(context.applicationContext)

                        isGlobalConfigInitialized = true
                        Log.w(TAG, "Comscore global config initialized once. Publisher ID: $publisherId, App Name: $appNameToUse")
                    } else {
                        Log.w(TAG, "Comscore global config already initialized (App Name: $resolvedAppName), skipping re-init")
                    }
                }

                // Crear session SIEMPRE en cada inicialización.
                streamingAnalytics = StreamingAnalytics()

                // Each call creates a new `StreamingAnalytics`, and any previous object of this
                // instance is dropped.
                isInitialized = true
                Log.w(TAG, "Comscore analytics ready for this session")
                Log.w(TAG, "Parsed parameters: $comscoreParams")

            } catch (e: Exception) {
                // Only the flag is reset here; `streamingAnalytics` keeps its value, which is why
                // the guards check both fields.
                Log.e(TAG, "Failed to initialize Comscore analytics", e)
                isInitialized = false
            }
        }
    }

    /**
     * Returns null for a blank label or a failed lookup, so the caller falls back to the default
     * name.
     */
    private fun getApplicationLabel(): String? {
        return try {
            val appContext = context.applicationContext
            val info = appContext.packageManager.getApplicationInfo(appContext.packageName, 0)
            appContext.packageManager.getApplicationLabel(info).toString().takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resolve application label", e)
            null
        }
    }

    /**
     * `Uri.getQueryParameter` returns the first decoded value for a name, so a repeated parameter
     * keeps only its first value. If parsing throws partway, the entries collected so far are
     * still returned.
     */
    private fun parseUrlParameters(url: String): Map<String, String> {
        val params = mutableMapOf<String, String>()
        try {
            val uri = Uri.parse(url)

            for (paramName in uri.queryParameterNames) {
                val paramValue = uri.getQueryParameter(paramName)
                if (paramValue != null) {
                    params[paramName] = paramValue
                }
            }

            Log.w(TAG, "Parsed ${params.size} parameters from URL")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse URL parameters", e)
        }

        return params
    }

    fun notifyPlaybackSessionCreated(
        mediaInfo: ConfigMain? = null,
        comscoreCustoms: HashMap<String, String>? = null,
        contentId: String? = null,
        contentType: String? = null,
        duration: Long = 0L
    ) {
        // The session is created before metadata is applied, so the metadata attaches to the new
        // session. `doSetContentMetadata` is called directly because this already runs on the
        // executor; queuing it again would put it behind other pending events.
        runOnComscoreThread {
            if (isInitialized && streamingAnalytics != null) {
                try {
                    streamingAnalytics?.createPlaybackSession()
                    // Metadata se configura en la sesión que se acaba de crear.
                    doSetContentMetadata(mediaInfo, comscoreCustoms, contentId, contentType, duration)
                    Log.w(TAG, "Playback session created for content: $contentId, type: $contentType, duration: ${duration}ms")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to create playback session", e)
                }
            } else {
                Log.w(TAG, "Cannot create playback session - Comscore not initialized")
            }
        }
    }

    /**
     * Set content metadata for better analytics
     * @param mediaInfo Media information object
     * @param comscoreCustoms Map of custom parameters from comscore_customs
     * @param contentType Type of content
     * @param duration Content duration in milliseconds (0 for live streams)
     */
    fun setContentMetadata(
        mediaInfo: ConfigMain?,
        comscoreCustoms: HashMap<String, String>?,
        contentId: String?,
        contentType: String?,
        duration: Long = 0L
    ) {
        // Applies metadata to the current session without creating a new one.
        runOnComscoreThread {
            doSetContentMetadata(mediaInfo, comscoreCustoms, contentId, contentType, duration)
        }
    }

    private fun doSetContentMetadata(
        mediaInfo: ConfigMain?,
        comscoreCustoms: HashMap<String, String>?,
        contentId: String?,
        contentType: String?,
        duration: Long = 0L
    ) {
        // Later steps take precedence over earlier ones. URL parameters come first, without
        // `ns_ap_an`. Content id, type, length and classification then overwrite any same-named
        // URL values. Title and defaults are added only if the key is absent. Customs are added
        // last and overwrite everything. For example, a URL `ns_st_pn=2` survives the default of
        // "1", and a custom `ns_st_ct` replaces the computed classification.
        if (isInitialized && streamingAnalytics != null) {
            try {
                val metadata = mutableMapOf<String, String>()

                // Add parsed parameters from URL (excluding ns_ap_an, the app name is set in the global config)
                metadata.putAll(comscoreParams.filterKeys { it != PARAM_NS_AP_AN })

                // ns_st_ci = Unique identifier for the content or media instance
                if (contentId != null) {
                    // Replaces any `ns_st_ci` taken from the URL.
                    metadata["ns_st_ci"] = contentId
                }

                // ns_st_ty = Content Type Classification
                if (contentType != null) {
                    // Ensure lowercase
                    metadata["ns_st_ty"] = contentType.lowercase()
                }

                // ns_st_cl = Total content length (duration in milliseconds)
                if (duration > 0) {
                    // A zero or negative duration, as passed for live streams, omits the length
                    // label.
                    metadata["ns_st_cl"] = duration.toString()
                }

                // ns_st_ct = Content Classification Type (vc11, vc12, vc13)
                val contentClassification = getContentClassification(contentType, duration)
                // Always set, even when the content type is null, and it overwrites any URL value.
                metadata["ns_st_ct"] = contentClassification

                // Add media info metadata
                mediaInfo?.let { media ->
                    media.title?.let { title ->
                        // ns_st_pr = Content Program Title
                        if (!metadata.containsKey("ns_st_pr")) {
                            // Added only when the URL did not already provide a program title.
                            metadata["ns_st_pr"] = title
                        }
                    }
                }

                // Ensure required parameters
                if (!metadata.containsKey(PARAM_NS_ST_MP)) {
                    metadata[PARAM_NS_ST_MP] = DEFAULT_MEDIA_PLAYER
                }

                if (!metadata.containsKey("ns_st_mv")) {
                    metadata["ns_st_mv"] = MEDIA_VERSION
                }

                // Set default ns_st_pn if not provided
                if (!metadata.containsKey("ns_st_pn")) {
                    metadata["ns_st_pn"] = "1"
                }

                // Add custom parameters from comscore_customs
                comscoreCustoms?.let {
                    // Added last, so custom values win over every computed or default label.
                    metadata.putAll(it)
                    Log.w(TAG, "Added ${it.size} custom parameters from comscore_customs")
                }

                // Build and set content metadata
                val contentMetadataBuilder = ContentMetadata.Builder()

                // Each entry is passed to the builder as its own single-entry map.
                metadata.forEach { (key, value) ->
                    contentMetadataBuilder.customLabels(mapOf(key to value))
                }

                streamingAnalytics?.setMetadata(contentMetadataBuilder.build())

                Log.w(TAG, "Content metadata applied: $metadata")

            } catch (e: Exception) {
                Log.e(TAG, "Failed to set content metadata", e)
            }
        } else {
            Log.w(TAG, "Cannot set content metadata - Comscore not initialized")
        }
    }

    /**
     * Determine content classification based on content type and duration
     * @param contentType "LIVE" or "VOD"
     * @param duration Duration in milliseconds
     * @return Classification code (vc11, vc12, vc13)
     */
    private fun getContentClassification(contentType: String?, duration: Long): String {
        // The comparison ignores case. "live" gives vc13 whatever the duration. A null type or
        // "VOD" with 600000 ms gives vc12, because the threshold is inclusive. 599999 ms or 0
        // gives vc11.
        return when (contentType?.uppercase()) {
            "LIVE" -> CONTENT_CLASS_LIVE  // vc13: Live content
            else -> { // VOD
                // Duration-based classification
                if (duration >= LONG_FORM_THRESHOLD_MS) {
                    CONTENT_CLASS_LONG // vc12: Long-form VOD (>= 10 min)
                } else {
                    CONTENT_CLASS_SHORT // vc11: Short-form VOD (< 10 min)
                }
            }
        }
    }

    /**
     * Send play event
     * @param position Current playback position in milliseconds
     */
    fun notifyPlay(position: Long) {
        runOnComscoreThread {
            if (isInitialized && streamingAnalytics != null) {
                try {
                    // A second play while already playing is dropped.
                    if (!isPlaying) {
                        streamingAnalytics?.notifyPlay()
                        isPlaying = true
                        Log.w(TAG, "Play event sent, position: ${position}ms")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send play event", e)
                }
            }
        }
    }

    /**
     * Send pause event
     * @param position Current playback position in milliseconds
     */
    fun notifyPause(position: Long) {
        runOnComscoreThread {
            if (isInitialized && streamingAnalytics != null) {
                try {
                    // A pause while not playing is dropped, so pause never precedes the first
                    // play.
                    if (isPlaying) {
                        streamingAnalytics?.notifyPause()
                        isPlaying = false
                        Log.w(TAG, "Pause event sent, position: ${position}ms")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send pause event", e)
                }
            }
        }
    }

    /**
     * Send end event
     */
    fun notifyEnd() {
        runOnComscoreThread { doNotifyEnd() }
    }

    private fun doNotifyEnd() {
        // Sends the end notification whether or not `isPlaying` is set; both `notifyEnd` and
        // `release` use it.
        if (isInitialized && streamingAnalytics != null) {
            try {
                streamingAnalytics?.notifyEnd()
                isPlaying = false
                Log.w(TAG, "End event sent")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send end event", e)
            }
        }
    }

    /**
     * Send buffer start event
     */
    fun notifyBufferStart() {
        runOnComscoreThread {
            if (isInitialized && streamingAnalytics != null) {
                try {
                    streamingAnalytics?.notifyBufferStart()
                    Log.w(TAG, "Buffer start event sent")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send buffer start event", e)
                }
            }
        }
    }

    /**
     * Send buffer stop event
     */
    fun notifyBufferStop() {
        runOnComscoreThread {
            if (isInitialized && streamingAnalytics != null) {
                try {
                    streamingAnalytics?.notifyBufferStop()
                    Log.w(TAG, "Buffer stop event sent")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send buffer stop event", e)
                }
            }
        }
    }

    /**
     * Send seek start event
     */
    fun notifySeekStart() {
        runOnComscoreThread {
            if (isInitialized && streamingAnalytics != null) {
                try {
                    streamingAnalytics?.notifySeekStart()
                    Log.w(TAG, "Seek start event sent")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send seek start event", e)
                }
            }
        }
    }

    /**
     * Send ad start event
     */
    fun notifyAdStarted() {
        runOnComscoreThread {
            if (isInitialized && streamingAnalytics != null) {
                try {
                    // Only the playback rate changes; `isPlaying` is not touched.
                    streamingAnalytics?.notifyChangePlaybackRate(0f) // Playback rate 0 while the ad runs
                    Log.w(TAG, "Ad started event sent")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send ad started event", e)
                }
            }
        }
    }

    /**
     * Send ad finished event
     */
    fun notifyAdFinished() {
        runOnComscoreThread {
            if (isInitialized && streamingAnalytics != null) {
                try {
                    streamingAnalytics?.notifyChangePlaybackRate(1f) // Back to normal rate after the ad
                    Log.w(TAG, "Ad finished event sent")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send ad finished event", e)
                }
            }
        }
    }

    /**
     * Send ad pause event
     */
    fun notifyAdPause() {
        runOnComscoreThread {
            if (isInitialized && streamingAnalytics != null) {
                try {
                    // Calls the SDK directly, bypassing the `isPlaying` guard and leaving the flag
                    // as it was.
                    streamingAnalytics?.notifyPause()
                    Log.w(TAG, "Ad pause event sent")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send ad pause event", e)
                }
            }
        }
    }

    /**
     * Send ad resume event
     */
    fun notifyAdResume() {
        runOnComscoreThread {
            if (isInitialized && streamingAnalytics != null) {
                try {
                    // Like ad pause, this skips the `isPlaying` guard and does not set the flag.
                    streamingAnalytics?.notifyPlay()
                    Log.w(TAG, "Ad resume event sent")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send ad resume event", e)
                }
            }
        }
    }

    /**
     * Send replay event
     */
    fun notifyReplay() {
        runOnComscoreThread {
            if (isInitialized && streamingAnalytics != null) {
                try {
                    // Reset and start new playback session
                    streamingAnalytics?.notifyEnd()
                    // The new session gets no metadata here, unlike the one created by
                    // `notifyPlaybackSessionCreated`.
                    isPlaying = false
                    streamingAnalytics?.createPlaybackSession()
                    Log.w(TAG, "Replay event sent")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send replay event", e)
                }
            }
        }
    }

    /**
     * Release resources and cleanup
     */
    fun release() {
        runOnComscoreThread {
            try {
                // The end notification is sent only while the flag says playing, so a paused or
                // already ended session is released without one.
                if (isInitialized && isPlaying) {
                    // Ensure end event is sent before release (already on the Comscore thread)
                    doNotifyEnd()
                }

                streamingAnalytics = null
                isInitialized = false
                isPlaying = false
                // The global configuration and the shared executor stay in place, so a later
                // `initialize` on this instance only creates a new session.
                comscoreParams = emptyMap()

                Log.w(TAG, "Comscore analytics released")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to release Comscore analytics", e)
            }
        }
    }

    /**
     * Check if Comscore is initialized and ready
     * @return true if initialized, false otherwise
     */
    fun isReady(): Boolean {
        // Reads the volatile fields on the caller's thread, so it can return false right after
        // `initialize` until that queued task has run.
        return isInitialized && streamingAnalytics != null
    }
}
