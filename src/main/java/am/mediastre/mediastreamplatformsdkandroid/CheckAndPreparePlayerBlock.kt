/*
 * Decides whether loaded media info may be played, and then prepares the player. The checks run in
 * a fixed order: an optional ad-blocker probe that shows a retry/close dialog, pending embed
 * errors, an error message that shows the message layout and stops, and a stored error that is
 * thrown. After that, one of three branches (Google DAI keys, source and video ids, or a plain
 * URL) sets the media item, the audio manager and internalMediaInfoConfig before preparePlayer,
 * and then starts ITG and PlayAnywhere.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.showAlertDialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

internal suspend fun MediastreamPlayer.checkAndPreparePlayerBlock(config: MediastreamPlayerConfig) {
    if (mediaInfo?.player?.adblock_detector == true) {
        msContextWithoutLocale?.let {
            // The probe runs only when the media's player settings enable ad-block detection and a
            // context without locale exists.
            val isUserUsingAdBlock = adBlockCheck(it, "admob.com")
            if (isUserUsingAdBlock) {
                val title = msContext?.getString(R.string.error_title) ?: "ERROR"
                val message = msContext?.getString(R.string.ad_blocker_message) ?: "It seems you're using an ad blocker. Please disable it to continue using the app."
                val positiveBtnText = msContext?.getString(R.string.retry) ?: "Retry"
                val negativeBtnText = msContext?.getString(R.string.close) ?: "Close"
                showAlertDialog(
                    it,
                    title, 
                    message, 
                    positiveBtnText, 
                    negativeBtnText, 
                    { _ ->
                        msConfig?.let { cfg ->
                            msPlayer?.stop()
                            // On retry, playback is stopped and both ad loaders are released
                            // before setup runs again with the saved config and the reload flag
                            // set.
                            releaseServerSideAdsLoader()
                            releaseAdsLoader()
                            setup(cfg, true)
                        }
                    },
                    { _ ->
                        msCallbacks.forEach { it?.onPlayerClosed() }
                    },
                    false
                )
                // The player stays unprepared until the user picks retry or close.
                return
            }
        }
    }

    if (mediaInfoConfig.embedErrors != null) {
        // Embed errors are held as pending and are sent to listeners right away only when
        // needReload is set.
        pendigEmbedError = mediaInfoConfig.embedErrors
        if (msConfig?.needReload == true) {
            val embedErrors = pendigEmbedError
            msCallbacks.forEach {
                it?.onEmbedErrors(embedErrors)
                pendigEmbedError = null
            }
        }
    }

    if (mediaInfoConfig.errorMessage != null) {
        pendingError = mediaInfoConfig.errorMessage.toString()
        if (msConfig?.showControls == true) {
            // The message overlay is inflated only when controls are shown.
            val inflater = msContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val messageLayout = inflater.inflate(R.layout.messages, null)
            msplayerView?.addView(messageLayout)
            setupMessageLayoutDismissButton(messageLayout)
        }
        if (msConfig?.needReload == true) {
            val error = pendingError
            msCallbacks.forEach {
                it?.onError(error)
                pendingError = null
            }
        }
        // The layout may come from this call or an earlier inflation, and its text shows the raw
        // error message.
        if (msplayerView?.findViewById<RelativeLayout>(R.id.message_layout) != null) {
            msplayerView?.findViewById<RelativeLayout>(R.id.message_layout)?.visibility = View.VISIBLE
            msplayerView?.findViewById<TextView>(R.id.message_text_view)?.text = mediaInfoConfig.errorMessage
        }
        // When there is an error message, preparation never starts.
        return
    }

    // Any stored error is rethrown to the caller, so it skips preparation.
    mediaInfoConfig.error?.let { throw it }

    // DAI keys, HLS or DASH, take priority over the source and video ids.
    if (mediaInfoConfig.google_dai_assetKey != null || mediaInfoConfig.google_dai_assetKey_dash != null) {
        resolveGoogleDaiFromMediaInfoConfig(mediaInfoConfig, config)
        mediaInfoConfig.url?.let { addVideoUrl(arrayOf(it)) }
        if (mediaInfoConfig.url != null) {
            msMediaItem = CreateMediaItem(config, mediaInfoConfig)
        }
        setAudioManager(config)
        internalMediaInfoConfig = mediaInfoConfig
        preparePlayer(config)
        
        initializeITG()
        initializePlayAnywhere()
    } else if (!mediaInfoConfig.source_id.isNullOrEmpty() && !mediaInfoConfig.video_id.isNullOrEmpty()) {
        // Unlike the other two branches, this one never adds the URL to the video URL list.
        setAudioManager(config)
        internalMediaInfoConfig = mediaInfoConfig
        if (mediaInfoConfig.url != null) {
            msMediaItem = CreateMediaItem(config, mediaInfoConfig)
        }
        preparePlayer(config)
        initializeITG()
        initializePlayAnywhere()
    } else {
        // Fallback branch: the plain URL is added and used as the media item.
        mediaInfoConfig.url?.let { addVideoUrl(arrayOf(it)) }
        if (mediaInfoConfig.url != null) {
            msMediaItem = CreateMediaItem(config, mediaInfoConfig)
        }
        setAudioManager(config)
        internalMediaInfoConfig = mediaInfoConfig
        preparePlayer(config)
        initializeITG()
        initializePlayAnywhere()

    }
}
