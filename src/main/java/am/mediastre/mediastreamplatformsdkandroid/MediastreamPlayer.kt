/*
 * Embeds a media player in a host view: setup fetches the content's media configuration document
 * from the embed host, reads it into mediaInfo and mediaInfoConfig, and then moves on to the
 * prepare step, or to the reels or vertical handlers. preparePlayer builds the ExoPlayer and its
 * media item, starts Comscore and the collector, and either plays the content at once or first
 * plays an SSAI preroll in its own ExoPlayer, which the player view shows until it is released.
 * Listeners on the player and on Google Cast pass events on to every callback in msCallbacks, and
 * a Cast session moves playback to the receiver while the local player pauses. Work runs in
 * coroutineScope on the main thread, with network reads on Dispatchers.IO; release tears
 * everything down and cancels that scope, after which new coroutines in it no longer start.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.analytics.comscore.ComscoreAnalyticsManager
import am.mediastre.mediastreamplatformsdkandroid.itg.MITGComponent as ItgComponent
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.LogoPosition
import am.mediastre.mediastreamplatformsdkandroid.model.config.MediaInfoConfig
import am.mediastre.mediastreamplatformsdkandroid.playanywhere.PlayAnywhereComponent
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.ReelsHandler
import am.mediastre.mediastreamplatformsdkandroid.utils.AdMuteParam
import am.mediastre.mediastreamplatformsdkandroid.utils.Http
import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import am.mediastre.mediastreamplatformsdkandroid.vertical.VerticalPlayerHandler

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Xml
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.google.gson.Gson

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException

/**
 * The player a host app embeds. It fetches the media configuration of [MediastreamPlayerConfig.id]
 * from the platform, builds its ExoPlayer and media item, plays them in [playerView] and reports to
 * the callbacks added with [addPlayerCallback]. Create it on the main thread; call [release] when done.
 */
class MediastreamPlayer(
    val context: Context,
    config: MediastreamPlayerConfig,
    private val container: FrameLayout,
    playerView: PlayerView,
) {
    val TAG = "MediastreamPlayer"

    /** Base URLs of the now-playing covers; toString gives the URL. */
    enum class NowPlayingCropUrl(private val baseUrl: String) {
        DEV("https://crop.dev.media.example"),
        PRODUCTION("https://crop.media.example");

        /**
         * Returns the base URL itself, so an entry can be put straight into a string template.
         */
        override fun toString() = baseUrl
    }

    /**
     * Trailing slashes are cut so that paths built as "$EMBED_HOST/..." get exactly one slash,
     * e.g. "h/" becomes "h". Only the constructor's config sets it; a later setup with another
     * config keeps this host.
     */
    val EMBED_HOST: String = config.embedHost.trimEnd('/')

    var msConfig: MediastreamPlayerConfig? = config
    /**
     * Callbacks are called in the order they were added; this class only ever adds to the list.
     */
    val msCallbacks = ArrayList<MediastreamPlayerCallback>()
    // The library has no locale setting of its own, so its strings resolve in the host's context.
    val msContext: Context? = context
    val msContextWithoutLocale: Context? = context
    /**
     * Built by initExoplayer from preparePlayer and set to null by release; uses go through ?., so
     * calls made before preparation or after release do nothing.
     */
    var msPlayer: ExoPlayer? = null
    var msplayerView: PlayerView? = playerView
    /**
     * setup resets it to null, so preparePlayer builds a new item from the new configuration
     * instead of reusing the previous content's item.
     */
    var msMediaItem: MediaItem? = null
    /**
     * Null when the fetch or its parsing failed; setup's reels branch and the logo, Comscore and
     * PlayAnywhere features all read from it.
     */
    var mediaInfo: ConfigMain? = null
    var mediaInfoConfig = MediaInfoConfig()
    var internalMediaInfoConfig: MediaInfoConfig? = null
    /**
     * SupervisorJob keeps one failed child, such as a logo or polling coroutine, from cancelling
     * its siblings; Dispatchers.Main runs each launch on the main thread unless the block switches
     * dispatcher.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var isFromSyncService = false
    val mediaTitle: String? get() = mediaInfo?.title
    var lastFetchedSongCode: String? = null

    var pendigEmbedError: JSONObject? = null
    var pendingError: String? = null

    /**
     * True from the start of an SSAI preroll until releasePrerollPlayerForSsai.
     */
    var isAdPlaying = false
    var prerollPlayerForSsai: ExoPlayer? = null
    var isPlaying = false
    /**
     * seekBy sets this to true before every seek.
     */
    var isFromSeek = false
    /**
     * Set back to true by each preparePlayer.
     */
    var dontSendPlayAtFirst = true
    /**
     * One collector per prepare: preparePlayer stops the previous one before it replaces it.
     */
    var collector: MediastreamPlayerCollector? = null
    /** Position (ms) at which the current stretch of playback started. */
    var fixedCurrentTime = 0L
    /** Position (ms) of the shown player, kept current once a second while playing. */
    var playerCurrentTime = 0L

    /** Shows the loaded content as a reel, when the config asks for reels. */
    var reelsHandler: ReelsHandler? = null
    /** The vertical feed, when the config carries a customPlaylistOrigin. */
    var verticalHandler: VerticalPlayerHandler? = null
    /**
     * Receives the status strings of the component built in initializePlayAnywhere.
     */
    var playAnywhereStatusListener: ((String) -> Unit)? = null
    /**
     * Told true when an SSAI preroll starts and false when that preroll is released.
     */
    var playAnywhereAdBlockedListener: ((Boolean) -> Unit)? = null
    /**
     * Non-null only when the last fetched configuration had itg.enabled true; see initializeITG.
     */
    var MITGComponent: ItgComponent? = null

    /** True until the controls were customized once. */
    var isFirstInitialization = true
    /**
     * Set first in setFullscreen, before customizeControls runs with this player.
     */
    var isOnFullscreen = false
    val isVodCase: Boolean get() = msConfig?.type == MediastreamPlayerConfig.VideoTypes.VOD
    /** The player shows no next-episode overlay of its own. */
    var isNextOverlayVisible = false
    /** The cast button of the controls. */
    val mediaRouteButton: MediaRouteButton? get() = msplayerView?.findViewById(R.id.media_route_button)

    /** Resolves a host name for [adBlockCheck]. */
    internal var hostResolver: (String) -> Array<InetAddress> = { InetAddress.getAllByName(it) }

    /**
     * Schedules the once-a-second current-time ticker on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var progressBar: ProgressBar? = null
    private var videoUrl: String? = null
    private var daiStreamUrl: String? = null
    private var ssaiPrerollTag: String? = null
    private var itgEnabled = false
    /**
     * The DAI request in flight, kept so that releaseServerSideAdsLoader can cancel it.
     */
    private var serverSideAdsLoader: Deferred<String>? = null
    /**
     * The coroutine that fetches and starts the SSAI preroll; releaseAdsLoader cancels it.
     */
    private var adsLoader: Job? = null
    private var currentTimeTicker: Runnable? = null
    private var playAnywhere: PlayAnywhereComponent? = null
    private var playAnywhereVisible = false
    /**
     * Only stored and read here; BrightnessSeekBarChangeListener writes it as a fraction from 0 to
     * 1.
     */
    private var sessionBrightness: Float? = null
    private var sessionVolume: Float? = null
    private var nowPlayingPolling: Job? = null
    private var logoView: ImageView? = null
    private var comscore: ComscoreAnalyticsManager? = null
    /**
     * Guards createComscoreSession, so the session is announced once per startComscore even though
     * STATE_READY comes back after every buffering.
     */
    private var comscoreSessionCreated = false
    /**
     * True from a change to STATE_BUFFERING until the next change to any other state, so each
     * buffer start gets exactly one buffer stop.
     */
    private var buffering = false

    /**
     * startCasting clears it to false on every new or resumed Cast session.
     */
    var castHlsFallbackAttempted = false
    private var castContext: CastContext? = null
    private var castInitialized = false
    /** The media client of the current Cast session, while casting. */
    internal var castRemoteMediaClient: RemoteMediaClient? = null
    /**
     * Every state other than NO_DEVICES_AVAILABLE counts as available, including not connected and
     * connecting.
     */
    private val castStateListener = CastStateListener { state ->
        msCallbacks.forEach { it.onCastAvailable(state != CastState.NO_DEVICES_AVAILABLE) }
    }
    /**
     * Starting, start failed, ending, resuming, resume failed and suspended are only passed on to
     * the callbacks; started and resumed hand playback to the receiver, and ended hands it back.
     */
    private val castSessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) = msCallbacks.forEach { it.onCastSessionStarting() }
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            // startCasting runs before the callbacks hear onCastSessionStarted, so they already
            // find castRemoteMediaClient set.
            startCasting(session)
            msCallbacks.forEach { it.onCastSessionStarted() }
        }
        override fun onSessionStartFailed(session: CastSession, error: Int) = msCallbacks.forEach { it.onCastSessionStartFailed() }
        override fun onSessionEnding(session: CastSession) = msCallbacks.forEach { it.onCastSessionEnding() }
        override fun onSessionEnded(session: CastSession, error: Int) {
            // Local playback resumes with play, whatever its state was before the session began.
            stopCasting()
            msCallbacks.forEach { it.onCastSessionEnded() }
        }
        override fun onSessionResuming(session: CastSession, sessionId: String) = msCallbacks.forEach { it.onCastSessionResuming() }
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            startCasting(session)
            msCallbacks.forEach { it.onCastSessionResumed() }
        }
        override fun onSessionResumeFailed(session: CastSession, error: Int) = msCallbacks.forEach { it.onCastSessionResumeFailed() }
        override fun onSessionSuspended(session: CastSession, reason: Int) = msCallbacks.forEach { it.onCastSessionSuspended() }
    }

    /**
     * Listens to msPlayer, the content player; the preroll player gets its own listeners in
     * loadSsaiPreroll.
     */
    private val playerListener = object : Player.Listener {
        // Play and pause of the content are reported as those of the SSAI preroll are.
        private val playback = PrerollPlayerListener(this@MediastreamPlayer)

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playback.onIsPlayingChanged(isPlaying)
            // Read after the change, so a pause reports where playback stopped; 0 when there is no
            // player.
            val position = msPlayer?.currentPosition ?: 0L
            if (isPlaying) comscore?.notifyPlay(position) else comscore?.notifyPause(position)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Runs on every state change, so the screen can dim again once playback ends or
            // stalls.
            updateKeepScreenOn()
            // Closes an open buffering stretch before the new state is handled: BUFFERING then
            // READY gives notifyBufferStart, then notifyBufferStop, then the READY steps.
            if (buffering && playbackState != Player.STATE_BUFFERING) {
                buffering = false
                comscore?.notifyBufferStop()
            }
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    buffering = true
                    comscore?.notifyBufferStart()
                    msCallbacks.forEach { it.onBuffering() }
                }
                Player.STATE_READY -> {
                    coroutineScope.launch { hideProgressBar() }
                    // Called on every READY but guarded, so the Comscore session is created at the
                    // first READY after each prepare, when the player can report a duration.
                    createComscoreSession()
                    msCallbacks.forEach { it.onReady() }
                }
                Player.STATE_ENDED -> {
                    comscore?.notifyEnd()
                    msCallbacks.forEach { it.onEnd() }
                }
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // Only seeks are reported; automatic transitions and other discontinuities are not.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) comscore?.notifySeekStart()
        }

        override fun onPlayerError(error: PlaybackException) {
            // errorCodeName is the symbolic name, e.g. ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
            // message may be null, and org.json's put with a null value leaves that key out.
            val details = JSONObject().put("code", error.errorCodeName).put("message", error.message)
            msCallbacks.forEach { it.onPlaybackErrors(details) }
        }
    }

    init {
        // setup only launches the load on Dispatchers.Main, which posts instead of running inline,
        // so a callback added right after the constructor, as ExampleActivity does, still hears
        // onNewSourceAdded.
        setup(config, false)
    }

    fun getPPID(): String? = msConfig?.ppid

    fun addPlayerCallback(callback: MediastreamPlayerCallback) {
        msCallbacks.add(callback)
    }

    /**
     * Loads [config]'s content: fetches its media configuration, then prepares and plays it. A reload
     * (isReload) tells onPlayerReload first.
     */
    fun setup(config: MediastreamPlayerConfig, isReload: Boolean) {
        // msConfig switches before anything else, so all later steps, the controls included, read
        // the new content.
        msConfig = config
        if (isReload) msCallbacks.forEach { it.onPlayerReload() }
        // Cleared so that the new content's url, not the previous one's, decides what
        // CreateMediaItem builds.
        msMediaItem = null
        videoUrl = null
        daiStreamUrl = null
        // A vertical-feed config skips the media configuration fetch altogether; the handler is
        // kept across setups and reused.
        if (config.customPlaylistOrigin != null) {
            if (verticalHandler == null) verticalHandler = VerticalPlayerHandler(context, this)
            coroutineScope.launch { activateVerticalPlayer(container) }
            return
        }
        coroutineScope.launch {
            // The spinner shows before the fetch; the READY handler and the reels branch hide it.
            setProgressBarVisibility(true)
            loadMediaInfo(config)
            val loaded = mediaInfo
            // onNewSourceAdded is told only after a successful fetch; a failed fetch goes on to
            // setupAfterConfig with mediaInfo null.
            if (loaded != null) msCallbacks.forEach { it.onNewSourceAdded(config) }
            // Reels need both a loaded configuration and isReels; a failed load always takes the
            // normal path, where mediaInfoConfig.error carries the failure.
            if (loaded != null && config.isReels) {
                hideProgressBarOnce()
                if (reelsHandler == null) reelsHandler = ReelsHandler(context, this@MediastreamPlayer)
                activateReelsHandler(loaded, container)
            } else {
                setupAfterConfig(isFromSetup = true, skipPrepare = false)
            }
        }
    }

    /**
     * Reads the media configuration into [mediaInfo] and [mediaInfoConfig]. A failed fetch is kept
     * as mediaInfoConfig.error, which the prepare step rethrows.
     */
    private suspend fun loadMediaInfo(config: MediastreamPlayerConfig) {
        // E.g. host h, type VOD and id vod-1 give "h/vod/vod-1.json".
        val url = mediaConfigurationUrl(EMBED_HOST, config.type, config.id)
        try {
            // Only the request runs on IO; the JSON parsing and the Gson mapping below run back on
            // the main thread.
            val text = withContext(Dispatchers.IO) { Http.get(url) }
            val json = JSONObject(text)
            // The same text is read twice: Gson fills ConfigMain, and org.json gives the fields
            // for readMediaInfoConfig and the two below.
            mediaInfo = Gson().fromJson(text, ConfigMain::class.java)
            mediaInfoConfig = readMediaInfoConfig(json)
            ssaiPrerollTag = json.stringOrNull("ssai_preroll_tag")
            // A missing itg object or a missing enabled key gives false.
            itgEnabled = json.optJSONObject("itg")?.optBoolean("enabled") == true
        } catch (e: Exception) {
            Log.e(TAG, "media configuration not loaded from $url", e)
            mediaInfo = null
            mediaInfoConfig = MediaInfoConfig(error = e)
        }
    }

    /** Runs the prepare step; whatever it throws is reported through showLoadError. */
    suspend fun checkAndPreparePlayer(config: MediastreamPlayerConfig) {
        try {
            checkAndPreparePlayerBlock(config)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showLoadError(e)
        }
    }

    /**
     * Runs on Main whatever the caller's dispatcher; the bar is created once, centered in the
     * player view, and later calls only change its visibility. Without a player view it does
     * nothing.
     */
    suspend fun setProgressBarVisibility(visible: Boolean) = withContext(Dispatchers.Main) {
        val view = msplayerView ?: return@withContext
        val bar = progressBar ?: ProgressBar(context).also {
            progressBar = it
            view.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        bar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun initExoplayer() {
        // playerListener is attached at creation, so the callbacks hear the events of every
        // ExoPlayer built here.
        msPlayer = ExoPlayer.Builder(context).build().also { it.addListener(playerListener) }
    }

    fun setAudioManager(config: MediastreamPlayerConfig) {
        // The AUDIO player type is tagged as music and every other type as movie; passing true
        // lets ExoPlayer handle audio focus, pausing when another app takes it.
        val contentType = if (config.playerType == MediastreamPlayerConfig.PlayerType.AUDIO) C.AUDIO_CONTENT_TYPE_MUSIC else C.AUDIO_CONTENT_TYPE_MOVIE
        msPlayer?.setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(contentType).build(), true)
    }

    fun addVideoUrl(urls: Array<String>) {
        // Only the first url is kept; an empty array clears it.
        videoUrl = urls.firstOrNull()
    }

    /** The content's item: the DAI stream when one was resolved, else the recorded or configured url. */
    fun CreateMediaItem(config: MediastreamPlayerConfig, mediaInfoConfig: MediaInfoConfig): MediaItem? {
        // Order: the DAI stream, then addVideoUrl's url, then the configuration's url; when none
        // is set, no item is built.
        val uri = daiStreamUrl ?: videoUrl ?: mediaInfoConfig.url ?: return null
        Util.finalPlayableVideoUrl = uri
        val mimeType = when {
            // The query is dropped before the extension check: "a/b.m3u8?t=1" is HLS and "a/b.mpd"
            // is DASH; any other url gets no MIME type, and ExoPlayer infers the format.
            uri.substringBefore('?').endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            uri.substringBefore('?').endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            else -> null
        }
        // The media id falls back to the uri when the config has no id.
        return MediaItem.Builder()
            .setUri(uri)
            .setMediaId(config.id ?: uri)
            .setMimeType(mimeType)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(mediaInfo?.title).build())
            .build()
    }

    /**
     * True when an ad blocker is found: [host] does not resolve, or resolves to a loopback or
     * 0.0.0.0 address.
     */
    suspend fun adBlockCheck(context: Context, host: String): Boolean = withContext(Dispatchers.IO) {
        try {
            hostResolver(host).any { it.isLoopbackAddress || it.isAnyLocalAddress }
        } catch (e: UnknownHostException) {
            true
        }
    }

    fun setupMessageLayoutDismissButton(messageLayout: View) {
        // Without the button there is no dismiss action; a click removes the whole message view
        // from the player view.
        messageLayout.findViewById<View>(R.id.message_dismiss_button)?.setOnClickListener {
            msplayerView?.removeView(messageLayout)
        }
    }

    /** Asks the Google DAI stream API for a stream of the asset key; its manifest becomes the played url. */
    suspend fun resolveGoogleDaiFromMediaInfoConfig(mediaInfoConfig: MediaInfoConfig, config: MediastreamPlayerConfig) {
        val hlsKey = mediaInfoConfig.google_dai_assetKey
        // The HLS asset key wins when both are set; otherwise the DASH key is used with the dash
        // format.
        val format = if (hlsKey != null) "hls" else "dash"
        val key = hlsKey ?: mediaInfoConfig.google_dai_assetKey_dash
        // E.g. daiHost "d/" and HLS key k give "d/linear/v1/hls/event/k/stream".
        val url = "${config.daiHost.trimEnd('/')}/linear/v1/$format/event/$key/stream"
        // Started in coroutineScope, so releaseServerSideAdsLoader can cancel it through
        // serverSideAdsLoader; await rethrows its failures, a missing stream_manifest among them.
        val request = coroutineScope.async(Dispatchers.IO) {
            JSONObject(Http.post(url, null)).getString("stream_manifest")
        }
        serverSideAdsLoader = request
        daiStreamUrl = request.await()
    }

    fun releaseServerSideAdsLoader() {
        serverSideAdsLoader?.cancel()
        serverSideAdsLoader = null
        // With the DAI url cleared, the next CreateMediaItem falls back to the plain url.
        daiStreamUrl = null
    }

    fun preparePlayer(config: MediastreamPlayerConfig) {
        // Both are lazy: a reload keeps the ExoPlayer, and the item is rebuilt only after setup
        // has cleared it.
        if (msPlayer == null) initExoplayer()
        if (msMediaItem == null) msMediaItem = CreateMediaItem(config, mediaInfoConfig)
        // Comscore restarts for the new content before playback, so this content's READY and play
        // events reach the new manager.
        startComscore()
        collector?.stopCollector()
        // The collector's url is collectorHost plus /collector, and VOD gives the type "vod". The
        // position lambda reads whichever player the view shows, so during a preroll it gets the
        // ad player's position.
        collector = MediastreamPlayerCollector(
            "${config.collectorHost.trimEnd('/')}/collector", config.id, config.type.name.lowercase(), config.playerId
        ) { msplayerView?.player?.currentPosition ?: 0L }
        dontSendPlayAtFirst = true
        msCallbacks.forEach { it.playerViewReady(msplayerView) }
        val prerollTag = ssaiPrerollTag
        // A preroll plays only when DAI returned a stream and the configuration had
        // ssai_preroll_tag; a preroll tag without a DAI stream is not used.
        if (daiStreamUrl != null && prerollTag != null) loadSsaiPreroll(prerollTag) else playSsaiStream()
        customizeControls()
        showLogo()
        startNowPlayingPolling(config)
        // Cast is set up once per instance, at the first prepare and after customizeControls, so
        // mediaRouteButton is looked up in the customized controls.
        if (!castInitialized) initCast()
    }

    /**
     * Joins Google Cast when its shared context can be had (it needs Google Play services); without
     * it playback stays local and the callbacks hear onCastAvailable(false).
     */
    private fun initCast() {
        // Marked before the lookup, so a failed lookup is not tried again on later prepares.
        castInitialized = true
        val cast = try {
            // getSharedInstance throws when Cast cannot start; any exception here disables Cast
            // for this instance.
            CastContext.getSharedInstance(context)
        } catch (e: Exception) {
            Log.w(TAG, "Cast is not available: ${e.message}")
            null
        }
        castContext = cast
        if (cast == null) {
            msCallbacks.forEach { it.onCastAvailable(false) }
            return
        }
        cast.sessionManager.addSessionManagerListener(castSessionListener, CastSession::class.java)
        cast.addCastStateListener(castStateListener)
        // Wires the controls' cast button, when there is one, to Cast's route picker.
        mediaRouteButton?.let { CastButtonFactory.setUpMediaRouteButton(context, it) }
        // A session that is already connected is taken over at once, as onSessionStarted would do.
        cast.sessionManager.currentCastSession?.takeIf { it.isConnected }?.let { startCasting(it) }
    }

    /** The receiver takes over: the content loads there and local playback pauses. */
    private fun startCasting(session: CastSession) {
        castHlsFallbackAttempted = false
        // Set before LoadRemoteMedia, which returns at once without a client.
        castRemoteMediaClient = session.remoteMediaClient?.also { it.registerCallback(MediastreamPlayerCastCallback(it, this)) }
        LoadRemoteMedia(false)
        msPlayer?.pause()
    }

    private fun stopCasting() {
        castRemoteMediaClient = null
        msPlayer?.play()
    }

    /**
     * Loads the current content on the Cast receiver from the current position; hlsFallback loads it
     * as HLS (Util.APPLICATION_M3U8_APPLE) after the receiver failed on the first load.
     */
    fun LoadRemoteMedia(hlsFallback: Boolean) {
        // Does nothing without a session client or a built item; the receiver loads the item's
        // uri, which is the DAI stream when one was resolved.
        val client = castRemoteMediaClient ?: return
        val item = msMediaItem?.localConfiguration ?: return
        val live = msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE
        val audio = msConfig?.playerType == MediastreamPlayerConfig.PlayerType.AUDIO
        val metadata = com.google.android.gms.cast.MediaMetadata(
            if (audio) com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MUSIC_TRACK else com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE
        )
        metadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, mediaTitle ?: "")
        (msConfig?.notificationImageUrl ?: mediaInfo?.preview?.jpg)?.let { metadata.addImage(WebImage(Uri.parse(it))) }
        val castMedia = MediaInfo.Builder(item.uri.toString())
            .setStreamType(if (live) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(if (hlsFallback) Util.APPLICATION_M3U8_APPLE else item.mimeType ?: MimeTypes.VIDEO_MP4)
            .setMetadata(metadata)
            .build()
        client.load(
            MediaLoadRequestData.Builder()
                .setMediaInfo(castMedia)
                .setAutoplay(true)
                .setCurrentTime(if (live) 0L else msPlayer?.currentPosition ?: 0L)
                .build()
        )
    }

    /** For live audio: fetches the now-playing document now and every NOW_PLAYING_INTERVAL_MS. */
    private fun startNowPlayingPolling(config: MediastreamPlayerConfig) {
        // Any earlier poll stops first, so there is at most one at a time; content that is not
        // live audio ends up with none.
        nowPlayingPolling?.cancel()
        if (config.type != MediastreamPlayerConfig.VideoTypes.LIVE || config.playerType != MediastreamPlayerConfig.PlayerType.AUDIO) return
        // E.g. id r1 polls "$EMBED_HOST/nowplaying/r1.json".
        val url = "$EMBED_HOST/nowplaying/${config.id}.json"
        nowPlayingPolling = coroutineScope.launch {
            while (isActive) {
                // The Triple holds a success flag, the body and an error message; only an
                // IOException becomes a failed Triple.
                val result = try {
                    Triple(true, withContext(Dispatchers.IO) { Http.get(url) }, null)
                } catch (e: IOException) {
                    Triple(false, null, e.message)
                }
                applyMetadataUpdate(result)
                // The wait starts after each update, so polls are five seconds apart plus the time
                // of the request.
                delay(NOW_PLAYING_INTERVAL_MS)
            }
        }
    }

    /** The configuration's logo over the player view at its position (inside the controls' bar for CONTROL_BAR). */
    private fun showLogo() {
        // The previous logo is removed first, so each prepare shows at most one.
        logoView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        logoView = null
        // No logo when it is disabled, or when its position or url is missing.
        val logo = mediaInfo?.player?.logo?.takeIf { it.enabled } ?: return
        val position = logo.positionEnum ?: return
        val url = logo.url ?: return
        val view = ImageView(context).apply { adjustViewBounds = true }
        // E.g. 32 dp at density 2.0 gives 64 px; the width follows the image through
        // adjustViewBounds.
        val height = (LOGO_HEIGHT_DP * context.resources.displayMetrics.density).toInt()
        if (position == LogoPosition.CONTROL_BAR) {
            msplayerView?.findViewById<LinearLayout>(R.id.ms_control_bar)?.addView(view, LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, height))
        } else {
            val gravity = when (position) {
                LogoPosition.TOP_LEFT -> Gravity.TOP or Gravity.START
                LogoPosition.TOP_RIGHT -> Gravity.TOP or Gravity.END
                LogoPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
                else -> Gravity.BOTTOM or Gravity.END
            }
            msplayerView?.overlayFrameLayout?.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, height, gravity))
        }
        logoView = view
        // The download and decoding run on IO; only setImageBitmap goes back to Main, where views
        // must be changed.
        coroutineScope.launch(Dispatchers.IO) {
            if (logo.isSVG) {
                loadSvgIntoImageView(url, view)
            } else try {
                // decodeStream returns null for data it cannot decode, and setImageBitmap(null)
                // leaves the view empty.
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                withContext(Dispatchers.Main) { view.setImageBitmap(bitmap) }
            } catch (e: IOException) {
                Log.e(TAG, "logo not loaded from $url", e)
            }
        }
    }

    /** Comscore reporting for content whose configuration enables it. */
    private fun startComscore() {
        // Each prepare releases the old manager; without an enabled comscore block, comscore stays
        // null and every notify call is skipped.
        comscore?.release()
        comscoreSessionCreated = false
        val config = mediaInfo?.comscore?.takeIf { it.enabled }
        comscore = config?.let { ComscoreAnalyticsManager(context).apply { initialize(it, mediaInfo?.comscore_customs, mediaInfo) } }
    }

    private fun createComscoreSession() {
        val manager = comscore ?: return
        if (comscoreSessionCreated) return
        comscoreSessionCreated = true
        val live = msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE
        // Live reports 0, and an unknown VOD duration (C.TIME_UNSET) also becomes 0; a 90 s VOD
        // reports 90000.
        val duration = if (live) 0L else msPlayer?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L
        manager.notifyPlaybackSessionCreated(mediaInfo, mediaInfo?.comscore_customs, msConfig?.id, if (live) "LIVE" else "VOD", duration)
    }

    /** Sets up the controls for the content's type: VOD or audio on demand, live, or live with DVR. */
    private fun customizeControls() {
        val config = msConfig ?: return
        // Read from the playlist at this moment; with a single item both are false.
        val prev = msPlayer?.hasPreviousMediaItem() == true
        val next = msPlayer?.hasNextMediaItem() == true
        when {
            // dvr counts only for live content; a VOD with dvr set still gets the VOD controls.
            config.type == MediastreamPlayerConfig.VideoTypes.LIVE && config.dvr ->
                MediastreamPlayerCustomizer.customizeForDvr(config, msplayerView, this, mediaInfo, prev, next, msContext)
            config.type == MediastreamPlayerConfig.VideoTypes.LIVE ->
                MediastreamPlayerCustomizer.customizeForLive(config, msplayerView, this, mediaInfo, prev, next, msContext)
            else -> MediastreamPlayerCustomizer.customizeForVodAod(config, msplayerView, this, mediaInfo, prev, next, msContext)
        }
        // Cleared after the first customization, so every later call, from fullscreen or a new
        // prepare, runs as a repeat.
        isFirstInitialization = false
    }

    fun getSessionBrightness(): Float? = sessionBrightness

    fun setSessionBrightness(value: Float) {
        sessionBrightness = value
    }

    fun getSessionVolume(): Float? = sessionVolume

    fun setSessionVolume(value: Float) {
        sessionVolume = value
    }

    fun seekBackward(ms: Int) = seekBy(-ms.toLong())

    fun seekForward(ms: Int) = seekBy(ms.toLong())

    private fun seekBy(deltaMs: Long) {
        val player = msPlayer ?: return
        // An unknown duration, as live content can have, leaves no upper bound; the lower bound is
        // 0.
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
        isFromSeek = true
        // E.g. at 5000 ms, seekBackward(10000) seeks to 0; at 58000 of 60000 ms,
        // seekForward(10000) seeks to 60000.
        player.seekTo((player.currentPosition + deltaMs).coerceIn(0L, duration))
    }

    /** A dialog of the player's playback speeds and audio and text tracks; the one picked is applied. */
    fun showSettingsMenu() {
        val player = msPlayer ?: return
        val labels = mutableListOf<String>()
        val choices = mutableListOf<() -> Unit>()
        // labels and choices share indices: picking row which in the dialog runs choices[which].
        for (speed in SPEEDS) {
            labels += "${speed}x" + if (player.playbackParameters.speed == speed) " ✓" else ""
            choices += { player.setPlaybackSpeed(speed) }
        }
        for (group in player.currentTracks.groups) {
            // Only audio and text groups are offered, and unsupported tracks are skipped.
            if (group.type != C.TRACK_TYPE_AUDIO && group.type != C.TRACK_TYPE_TEXT) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val format = group.getTrackFormat(i)
                // The label falls back from label to language to the sample MIME type; the tracks
                // selected now are marked with a check.
                labels += (format.label ?: format.language ?: "${format.sampleMimeType}") + if (group.isTrackSelected(i)) " ✓" else ""
                choices += {
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i)).build()
                }
            }
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.settings)
            .setItems(labels.toTypedArray()) { _, which -> choices[which]() }
            .show()
    }

    fun enterFullscreen() = setFullscreen(true)

    fun exitFullscreen() = setFullscreen(false)

    /** Turns the host activity to landscape without system bars (or back), and sets up the controls again. */
    private fun setFullscreen(on: Boolean) {
        isOnFullscreen = on
        (context as? Activity)?.let { activity ->
            activity.requestedOrientation =
                if (on) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            // The bars hide in fullscreen and come back on exit; UNSPECIFIED hands the orientation
            // back to the system.
            if (on) bars?.hide(WindowInsetsCompat.Type.systemBars()) else bars?.show(WindowInsetsCompat.Type.systemBars())
        }
        // The controls are rebuilt for the new mode before the callbacks hear onFullscreen or
        // offFullscreen.
        customizeControls()
        msCallbacks.forEach { if (on) it.onFullscreen() else it.offFullscreen() }
    }

    fun playPrev() = msCallbacks.forEach { it.onPrevious() }

    fun handleNextButtonClick() = msCallbacks.forEach { it.onNext() }

    fun dismissButton() = msCallbacks.forEach { it.onDismissButton() }

    fun togglePlayAnywhere() {
        // Does nothing until initializePlayAnywhere has built a component; the first toggle shows
        // it.
        val component = playAnywhere ?: return
        playAnywhereVisible = !playAnywhereVisible
        component.setVisible(playAnywhereVisible)
    }

    /** While paused, shows the controller again, which restarts its hide timeout. */
    fun restartControllerAutoHideIfPaused() {
        // Nothing changes while playing or without a player; when paused, the controller is shown
        // anew.
        if (msPlayer?.isPlaying != true) msplayerView?.showController()
    }

    /** Plays the content in msPlayer: the SSAI stream when DAI resolved one, the plain url otherwise. */
    fun playSsaiStream() {
        val player = msPlayer ?: return
        // Points the view back at the content player, which a preroll had replaced with its own.
        msplayerView?.player = player
        msMediaItem?.let { player.setMediaItem(it) }
        player.prepare()
        // autoplay counts as true when there is no msConfig.
        player.playWhenReady = msConfig?.autoplay ?: true
    }

    /**
     * The preroll of an SSAI stream: fetches the VAST tag, plays its first playable MediaFile in
     * prerollPlayerForSsai, and plays the stream after it (or at once when there is no ad to play).
     */
    private fun loadSsaiPreroll(adTag: String) {
        adsLoader = coroutineScope.launch {
            // The tag gets a mute flag when the content player's volume is 0.
            val tag = AdMuteParam.appendTo(adTag, willPlayMuted = msPlayer?.volume == 0f)
            val adUrl = try {
                // The fetch and the XML scan both run on IO; a network failure leaves adUrl null,
                // just as a VAST document without a playable MediaFile does.
                withContext(Dispatchers.IO) { playableMediaFile(Http.get(tag)) }
            } catch (e: IOException) {
                null
            }
            if (adUrl == null) {
                // Reported as a load error and then as a content resume, before the stream itself
                // plays.
                val adError = AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LINEAR_ASSET_MISMATCH, "No playable preroll in $adTag")
                msCallbacks.forEach {
                    it.onAdErrorEvent(adError)
                    it.onAdEvents(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED)
                }
                playSsaiStream()
                return@launch
            }
            // The ad plays in its own ExoPlayer; the content player stays unprepared meanwhile.
            val preroll = ExoPlayer.Builder(context).build()
            prerollPlayerForSsai = preroll
            isAdPlaying = true
            preroll.addListener(PrerollPlayerListener(this@MediastreamPlayer))
            preroll.addListener(object : Player.Listener {
                private var paused = false

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying && paused) comscore?.notifyAdResume()
                    // Only a stop while READY counts as a pause, not one for buffering or at the
                    // end, and a resume is reported only after such a pause.
                    paused = !isPlaying && preroll.playbackState == Player.STATE_READY
                    if (paused) comscore?.notifyAdPause()
                }
            })
            preroll.setMediaItem(MediaItem.fromUri(adUrl))
            // The ad starts at the content's volume, so muted content gives a muted ad.
            preroll.volume = msPlayer?.volume ?: 1f
            // The ad player takes over the view, so the controls and the collector's position
            // follow the ad.
            msplayerView?.player = preroll
            preroll.prepare()
            preroll.play()
            playAnywhereAdBlockedListener?.invoke(true)
            comscore?.notifyAdStarted()
            msCallbacks.forEach { it.onAdEvents(AdEvent.AdEventType.STARTED) }
        }
    }

    private fun playableMediaFile(vast: String): String? {
        val parser = Xml.newPullParser()
        parser.setInput(vast.reader())
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // The first MediaFile with an accepted MIME type and a non-empty url wins, so the
            // order in the document decides.
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "MediaFile") {
                val type = parser.getAttributeValue(null, "type")
                // nextText reads the element's text and moves to its end tag; whitespace around
                // the url is trimmed.
                val url = parser.nextText().trim()
                if (type in Util.AD_MEDIA_MIME_TYPES && url.isNotEmpty()) return url
            }
        }
        return null
    }

    fun releasePrerollPlayerForSsai() {
        // The field is cleared first, so a second call returns at once.
        val preroll = prerollPlayerForSsai ?: return
        prerollPlayerForSsai = null
        isAdPlaying = false
        playAnywhereAdBlockedListener?.invoke(false)
        comscore?.notifyAdFinished()
        // COMPLETED is told only when the ad played to its end; a cancelled ad is released without
        // it.
        if (preroll.playbackState == Player.STATE_ENDED) msCallbacks.forEach { it.onAdEvents(AdEvent.AdEventType.COMPLETED) }
        preroll.release()
    }

    fun releaseAdsLoader() {
        adsLoader?.cancel()
        adsLoader = null
        releasePrerollPlayerForSsai()
    }

    fun updateKeepScreenOn() {
        // Follows whichever player the view shows, so a playing ad also keeps the screen on.
        msplayerView?.keepScreenOn = msplayerView?.player?.isPlaying == true
    }

    fun startStreamCurrentTime() {
        // Measures whichever player is shown; without one, no ticker starts.
        val shown = msplayerView?.player ?: return
        fixedCurrentTime = shown.currentPosition
        playerCurrentTime = fixedCurrentTime
        // Reschedules itself every 1000 ms on the main looper until stopStreamCurrentTime removes
        // it.
        currentTimeTicker = object : Runnable {
            override fun run() {
                playerCurrentTime = shown.currentPosition
                mainHandler.postDelayed(this, 1000)
            }
        }.also { mainHandler.postDelayed(it, 1000) }
    }

    fun stopStreamCurrentTime() {
        currentTimeTicker?.let { mainHandler.removeCallbacks(it) }
        currentTimeTicker = null
        // A last read leaves playerCurrentTime at the stop position, e.g. a pause at 12345 ms
        // leaves 12345.
        msplayerView?.player?.let { playerCurrentTime = it.currentPosition }
    }

    /** The PlayAnywhere overlay of the configuration; its statuses go to playAnywhereStatusListener. */
    fun initializePlayAnywhere() {
        // Needs a playAnywhere block in the configuration; an existing component is released
        // first, and the new one starts hidden.
        val config = mediaInfo?.playAnywhere ?: return
        playAnywhere?.release()
        playAnywhereVisible = false
        playAnywhere = PlayAnywhereComponent(
            context, container,
            onStatusChanged = { status -> playAnywhereStatusListener?.invoke(status) },
            onStageTapped = { msplayerView?.showController() },
        ).also { component ->
            component.init(config, msplayerView)
            // The player is handed over only if it already exists.
            msPlayer?.let { component.onPlayerReady(it) }
        }
    }

    fun initializeITG() {
        MITGComponent?.release()
        // Rebuilt on every call; the last fetch's itg.enabled decides whether one exists.
        MITGComponent = if (itgEnabled) ItgComponent(context, msplayerView) else null
    }

    /** Releases the players, the ads loaders, the collector and the overlays. */
    fun release() {
        // The Cast listeners go first, so no session event arrives during teardown.
        castContext?.let {
            it.sessionManager.removeSessionManagerListener(castSessionListener, CastSession::class.java)
            it.removeCastStateListener(castStateListener)
        }
        castRemoteMediaClient = null
        verticalHandler?.release()
        verticalHandler = null
        reelsHandler?.release()
        reelsHandler = null
        nowPlayingPolling?.cancel()
        comscore?.release()
        comscore = null
        releaseAdsLoader()
        releaseServerSideAdsLoader()
        stopStreamCurrentTime()
        collector?.stopCollector()
        collector = null
        playAnywhere?.release()
        playAnywhere = null
        MITGComponent?.release()
        MITGComponent = null
        // The view lets go of the player before the player is released.
        msplayerView?.player = null
        msPlayer?.release()
        msPlayer = null
        // Cancelling the scope last stops every coroutine started here, the now-playing poll and
        // the logo loads included.
        coroutineScope.cancel()
    }

    private companion object {
        /**
         * The speeds showSettingsMenu offers, in menu order.
         */
        val SPEEDS = listOf(0.5f, 1f, 1.5f, 2f)
        const val NOW_PLAYING_INTERVAL_MS = 5_000L
        const val LOGO_HEIGHT_DP = 32
    }
}

/** The URL of the media configuration of a content id on the platform at [host]. */
internal fun mediaConfigurationUrl(host: String, type: MediastreamPlayerConfig.VideoTypes, id: String?, accessToken: String? = null) =
    "$host/${type.name.lowercase()}/$id.json" + (accessToken?.let { "?access_token=" + URLEncoder.encode(it, "UTF-8") } ?: "")

/** What the player needs from a media configuration document to build its source. */
internal fun readMediaInfoConfig(json: JSONObject) = MediaInfoConfig(
    url = json.stringOrNull("url"),
    source_id = json.stringOrNull("source_id"),
    video_id = json.stringOrNull("video_id"),
    google_dai_assetKey = json.stringOrNull("google_dai_assetKey"),
    google_dai_assetKey_dash = json.stringOrNull("google_dai_assetKey_dash"),
    errorMessage = json.stringOrNull("error_message"),
    embedErrors = json.optJSONObject("embed_errors"),
)

/**
 * isNull is true both for a missing key and for JSON null, so both give null; any other value
 * comes back as a string, e.g. the number 5 gives "5".
 */
internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
