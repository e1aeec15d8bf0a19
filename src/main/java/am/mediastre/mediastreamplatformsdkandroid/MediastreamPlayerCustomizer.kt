/*
 * Configures the control overlay of a media3 PlayerView for on-demand, live and DVR playback by
 * finding views by id and wiring their listeners, visibility, colors, labels and seek bars. The
 * three public customize entry points differ only in the live, dvr, prev and next flags they pass
 * to setNormalButtons; only the on-demand path also adds thumbnail previews on the time bar.
 * Brightness and volume follow a fixed order: on the first initialization the starting values are
 * saved into the MediastreamPlayer session, and on later calls they are read back from it. On TV
 * devices, key listeners over ordered lists of buttons replace default D-pad focus movement.
 * Failures are logged rather than thrown, so a failing step leaves the remaining setup undone.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.FlagStatus
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.PlayerType
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.VideoTypes
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.utils.MediastreamTimeBar
import am.mediastre.mediastreamplatformsdkandroid.utils.isDeviceTV
import am.mediastre.mediastreamplatformsdkandroid.utils.ThumbnailPreviewLoader

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.annotation.OptIn
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView

import com.github.rubensousa.previewseekbar.animator.PreviewFadeAnimator

/**
 * A stateless singleton: every call works only on the views, player and config passed in, so it
 * can be called again whenever the player view or its content changes.
 */
object MediastreamPlayerCustomizer{
    /**
     * Entry point for on-demand video and audio. It keeps the caller's prev and next flags and is
     * the only entry point that adds trick-play thumbnails.
     */
    fun customizeForVodAod(
        msConfig: MediastreamPlayerConfig?,
        playerView: PlayerView?,
        mdstrm: MediastreamPlayer?,
        mediaInfo: ConfigMain?,
        prev: Boolean,
        next: Boolean,
        localizedContext: Context? = null
    ) {
        // A null mdstrm gives null session values and isFirstInit true here, but setNormalButtons
        // returns at once on a null player, so no buttons are set up in that case.
        setNormalButtons(
            msConfig = msConfig, playerView = playerView, mdstrm=mdstrm, mediaInfo=mediaInfo,
            live =  false, dvr = false, prev= prev, next = next, localizedContext = localizedContext,
            sessionBrightness = mdstrm?.getSessionBrightness(),
            sessionVolume = mdstrm?.getSessionVolume(),
            isFirstInit = mdstrm?.isFirstInitialization ?: true
        )
        // The localized context, when given, is also used to build the preview loader; otherwise
        // the player view's own context is used.
        val ctx = localizedContext ?: playerView?.context
        // Trick play is set up even when mdstrm is null, because setupTrickPlay only needs preview
        // data, the view and a context.
        setupTrickPlay(playerView = playerView, mediaInfo = mediaInfo, context = ctx, mdstrm = mdstrm)
    }

    /**
     * Live entry point. It ignores the prev and next arguments and always passes false for both,
     * so on non-TV devices both buttons end up hidden.
     */
    fun customizeForLive(
        msConfig: MediastreamPlayerConfig?,
        playerView: PlayerView?,
        mdstrm: MediastreamPlayer,
        mediaInfo: ConfigMain?,
        prev: Boolean,
        next: Boolean,
        localizedContext: Context? = null
    ) {
        // Passes live = true and dvr = false, which enables the play-anywhere wiring in
        // setNormalButtons and the Live/DVR focus layout on TV.
        setNormalButtons(
            msConfig, playerView, mdstrm, mediaInfo,
            live = true, dvr = false, prev = false, next = false, localizedContext = localizedContext,
            sessionBrightness = mdstrm.getSessionBrightness(), sessionVolume = mdstrm.getSessionVolume(),
            isFirstInit = mdstrm.isFirstInitialization
        )
    }

    /**
     * DVR entry point. It has the same shape as customizeForLive, except that the flags are live =
     * false and dvr = true.
     */
    fun customizeForDvr(
        msConfig: MediastreamPlayerConfig?,
        playerView: PlayerView?,
        mdstrm: MediastreamPlayer,
        mediaInfo: ConfigMain?,
        prev: Boolean,
        next: Boolean,
        localizedContext: Context? = null
    ) {
        // Passing dvr = true also picks the Live/DVR branch in setupFocusNavigation, unless the
        // player reports isVodCase.
        setNormalButtons(
            msConfig, playerView, mdstrm, mediaInfo,
            live = false, dvr = true, prev = false, next = false, localizedContext = localizedContext,
            sessionBrightness = mdstrm.getSessionBrightness(), sessionVolume = mdstrm.getSessionVolume(),
            isFirstInit = mdstrm.isFirstInitialization
        )
    }

    /**
     * Connects thumbnail previews to the custom time bar. It returns without changes unless the
     * media has a non-empty preview jpg, a view and a context, and unless all four preview views
     * exist in the layout.
     */
    private fun setupTrickPlay(
        playerView: PlayerView?,
        mediaInfo: ConfigMain?,
        context: Context?,
        mdstrm: MediastreamPlayer?
    ) {
        val jpg = mediaInfo?.preview?.jpg
        // An empty or missing preview URL means the preview views keep the visibility the layout
        // gives them.
        if (jpg.isNullOrEmpty() || playerView == null || context == null) return

        // The lookup is typed as MediastreamTimeBar, so layouts that only have a plain media3 time
        // bar under this id get no previews.
        val timeBar = playerView.findViewById<MediastreamTimeBar?>(R.id.exo_progress) ?: return
        val previewContainer = playerView.findViewById<View?>(R.id.ms_preview_container) ?: return
        val previewFrameLayout = playerView.findViewById<FrameLayout?>(R.id.ms_preview_frame_layout) ?: return
        val imagePreview = playerView.findViewById<ImageView?>(R.id.ms_preview_image) ?: return
        // The outer container is shown, while the frame that holds the thumbnail starts as GONE
        // just below.
        previewContainer.visibility = View.VISIBLE

        // The frame is attached before it is hidden, so the time bar holds a reference to it from
        // the start.
        timeBar.attachPreviewView(previewFrameLayout)
        previewFrameLayout.visibility = View.GONE

        // The loader gets the image view and the preview jpg and is handed to the time bar, which
        // asks it for frames.
        val previewLoader = ThumbnailPreviewLoader(context, imagePreview, jpg)
        timeBar.setPreviewLoader(previewLoader)
        // On TV the preview animation is turned off; on other devices a fade animator from the
        // previewseekbar library is set instead.
        if (isDeviceTV(context)) {
            timeBar.setPreviewAnimationEnabled(false)
        } else {
            val animator = PreviewFadeAnimator()
            timeBar.setPreviewAnimator(animator)
        }

        // this location buffer will be used on the listener for calculating preview position
        val timeBarLocation = IntArray(2)
        // These two-element arrays are created once here and passed into the scrub listener, not
        // allocated again inside it.
        val previewContainerLocation = IntArray(2)

        // The scrub listener gets the player, the preview frame, the time bar and both location
        // buffers, and is added next to any listeners already on the time bar.
        timeBar.addOnScrubListener(
            TrickPlayScrubListener(
                mdstrm,
                previewFrameLayout,
                timeBar,
                timeBarLocation,
                previewContainerLocation
            )
        )
    }

    /**
     * Central control setup shared by the three entry points. The steps run in order inside one
     * try block: view lookups, click handlers, play-anywhere listeners, title and subtitle flags,
     * labels, focus labels, fullscreen, brightness, volume, seek-button visibility, TV focus and
     * safe margins.
     */
    @OptIn(UnstableApi::class)
    private fun setNormalButtons(
        msConfig: MediastreamPlayerConfig?,
        playerView: PlayerView?,
        mdstrm: MediastreamPlayer?,
        mediaInfo: ConfigMain?,
        live: Boolean,
        dvr: Boolean,
        prev: Boolean,
        next: Boolean,
        localizedContext: Context? = null,
        sessionBrightness: Float? = null,
        sessionVolume: Float? = null,
        isFirstInit: Boolean = true
    ) {
        // Any exception, for example from Color.parseColor on a malformed API color, is caught at
        // the end of the method, and every step after the failing one is skipped.
        try {
            if(mdstrm==null) return
            // Its value comes from the player's current volume: null player volume leaves 0, a
            // volume of 0 becomes 100, and any other value, such as 0.4, is kept as it is.
            var oldVolume = 0f;

            val volume = mdstrm.msPlayer?.volume
            if(volume != null){
                if(volume==0f){
                    oldVolume=100f
                }else{
                    oldVolume= volume
                }
            }

            // Every lookup goes through a nullable playerView and nullable view types, so a layout
            // without a given id just leaves that control unconfigured.
            val dismissButton = playerView?.findViewById<ImageView?>(R.id.ic_dismiss)
            val btnBackTen = playerView?.findViewById<ImageView?>(R.id.btn_back_ten)
            val btnFwdTen = playerView?.findViewById<ImageButton?>(R.id.btn_fwd_ten)
            val btnPrev = playerView?.findViewById<ImageButton?>(R.id.prev_btn)
            val btnNext = playerView?.findViewById<ImageButton?>(R.id.next_btn)
            val btnSettings = playerView?.findViewById<ImageButton?>(R.id.btn_settings)
            val btnFullscreenOn = playerView?.findViewById<ImageButton?>(R.id.btn_fullscreen_on)
            val btnFullscreenOff = playerView?.findViewById<ImageButton?>(R.id.btn_fullscreen_off)
            // The layout's own subtitle button is preferred, and the media3 exo_subtitle id is
            // used as a fallback.
            val btnSubtitle = playerView?.findViewById<ImageButton?>(R.id.btn_subtitle)
                ?: playerView?.findViewById<ImageButton?>(androidx.media3.ui.R.id.exo_subtitle)
            val btnAudio = playerView?.findViewById<ImageButton?>(R.id.btn_audio)
            val defaultTimeBar = playerView?.findViewById<DefaultTimeBar?>(androidx.media3.ui.R.id.exo_progress)
            val playPauseButton = playerView?.findViewById<ImageButton?>(androidx.media3.ui.R.id.exo_play_pause)
            val btnBackToLive = playerView?.findViewById<ImageButton?>(R.id.btn_back_to_live)
            val playAnywhereBtn = playerView?.findViewById<ImageButton?>(R.id.playanywhere_btn)
            val txtPlayPause = playerView?.findViewById<TextView?>(R.id.txt_play_pause)
            val txtPrev = playerView?.findViewById<TextView?>(R.id.txt_prev)
            val txtNext = playerView?.findViewById<TextView?>(R.id.txt_next)
            val txtBackTen = playerView?.findViewById<TextView?>(R.id.txt_back_ten)
            val txtFwdTen = playerView?.findViewById<TextView?>(R.id.txt_fwd_ten)
            val txtSettings = playerView?.findViewById<TextView?>(R.id.txt_settings)
            val txtSubtitle = playerView?.findViewById<TextView?>(R.id.txt_subtitle)
            val txtAudio = playerView?.findViewById<TextView?>(R.id.txt_audio)
            val txtBackToLive = playerView?.findViewById<TextView?>(R.id.txt_back_to_live)
            val txtPlayAnywhere = playerView?.findViewById<TextView?>(R.id.txt_playanywhere)
            val txtFullscreenOn = playerView?.findViewById<TextView?>(R.id.txt_fullscreen_on)
            val txtFullscreenOff = playerView?.findViewById<TextView?>(R.id.txt_fullscreen_off)
            val seekbarBrightness = playerView?.findViewById<SeekBar?>(R.id.seekbarBrightness)
            val brightnessLayout = playerView?.findViewById<ConstraintLayout?>(R.id.bright_lay)

            val seekBarVolume = playerView?.findViewById<SeekBar?>(R.id.seekBarVolume)

            val txtTitle = playerView?.findViewById<TextView?>(R.id.txt_title)

            // we set an OnClickListener for the dismiss button
            if(msConfig?.showDismissButton == true) {
                // The button is made focusable and clickable so that D-pad users can reach and
                // press it, not only touch users.
                dismissButton?.visibility = View.VISIBLE
                dismissButton?.isFocusable = true
                dismissButton?.isClickable = true
                dismissButton?.setOnClickListener {
                    mdstrm.dismissButton()
                }
            }else{
                dismissButton?.visibility = View.GONE
            }

            // we setup the timeBar colors
            val mediaInfoBaseColor = mediaInfo?.player?.base_color
            // An unset local base color is passed as -1, so setupTimeBarColors falls back to the
            // API color.
            setupTimeBarColors(
                defaultTimeBar = defaultTimeBar,
                apiBaseColor = mediaInfoBaseColor,
                localBaseColor = msConfig?.baseColor ?: -1,
                msContext = playerView?.context
            )

            // we add appropriate methods to the content buttons
            btnBackTen?.setOnClickListener {
                // Each press seeks 10000 ms, that is 10 seconds, backward or forward through the
                // player.
                mdstrm.seekBackward(10000)
            }
            btnFwdTen?.setOnClickListener {
                mdstrm.seekForward(10000)
            }
            // keyboard
            if(btnBackTen?.drawable==null) {
                // A button with no drawable is removed from focus. isButtonEnabledAndVisible also
                // checks isFocusable, so the TV D-pad navigation skips such buttons.
                btnBackTen?.isFocusable = false
            }
            if(btnFwdTen?.drawable==null) {
                btnFwdTen?.isFocusable = false
            }
            // The settings button only opens the player's settings menu; what the menu shows is
            // decided by the player.
            btnSettings?.setOnClickListener {
                mdstrm.showSettingsMenu()
            }
            btnFullscreenOn?.setOnClickListener {
                // Clicks are ignored while the player already reports fullscreen, so a second tap
                // does nothing.
                if (!mdstrm.isOnFullscreen) {
                    // A caller-supplied onFullscreenOnClick replaces the built-in enterFullscreen,
                    // but the button swap below still happens in both cases.
                    if (msConfig?.onFullscreenOnClick != null) {
                        msConfig.onFullscreenOnClick?.accept(mdstrm)
                    } else {
                        mdstrm.enterFullscreen()
                    }
                    // keyboard
                    btnFullscreenOn.visibility = View.GONE
                    // After hiding the on button, focus moves to the off button so that a D-pad
                    // user does not lose focus to a hidden view.
                    btnFullscreenOff?.visibility = View.VISIBLE
                    btnFullscreenOff?.requestFocus()
                }
            }
            btnFullscreenOff?.setOnClickListener {
                // With a custom off handler, the buttons are swapped without checking
                // isOnFullscreen. Without one, the built-in exit and the swap only run while the
                // player is in fullscreen.
                if (msConfig?.onFullscreenOffClick != null) {
                    msConfig.onFullscreenOffClick?.accept(mdstrm)
                    // keyboard
                    btnFullscreenOn?.visibility = View.VISIBLE
                    btnFullscreenOff.visibility = View.GONE
                    btnFullscreenOn?.requestFocus()
                } else {
                    // This check mirrors the enter path: exitFullscreen is only called while the
                    // player reports fullscreen.
                    if (mdstrm.isOnFullscreen) {
                        // keyboard
                        mdstrm.exitFullscreen()
                        btnFullscreenOn?.visibility = View.VISIBLE
                        btnFullscreenOff.visibility = View.GONE
                        btnFullscreenOn?.requestFocus()
                    }
                }
            }

            // TV behavior: keep left prev/next, but use prev as "restart from the beginning".
            if (playerView?.context != null && isDeviceTV(playerView.context)) {
                // On TV the prev button means "restart": it is offered for VOD, or for DVR when
                // both dvrStart and dvrEnd are set. Example: a DVR config with dvrStart set and
                // dvrEnd null hides it.
                val canShowPrevOnTV = (msConfig?.type == VideoTypes.VOD) || (msConfig?.dvr == true && msConfig.dvrStart != null && msConfig.dvrEnd != null)
                if (canShowPrevOnTV) {
                    btnPrev?.visibility = View.VISIBLE
                    btnPrev?.isEnabled = true
                    btnPrev?.setOnClickListener {
                        // Seeking to 0L restarts from the first position and does not load a
                        // previous item.
                        mdstrm.msPlayer?.seekTo(0L)
                    }
                } else {
                    btnPrev?.visibility = View.GONE
                }
                // Next is always hidden on TV, whatever the next flag says.
                btnNext?.visibility = View.GONE

            } else {
                // Off TV, each enabled button is tinted white and gets its click handler. A
                // disallowed button stays visible and is only tinted gray; its isEnabled and click
                // listener are not changed here.
                if (prev) {
                    btnPrev?.visibility = View.VISIBLE
                    btnPrev?.isEnabled = true
                    btnPrev?.setColorFilter(Color.WHITE)
                    btnPrev?.setOnClickListener {
                        mdstrm.playPrev()
                    }
                } else {
                    // if prev is not allowed, we show and gray out
                    btnPrev?.visibility = View.VISIBLE
                    btnPrev?.setColorFilter(Color.GRAY)
                }
                if (next) {
                    btnNext?.visibility = View.VISIBLE
                    btnNext?.isEnabled = true
                    btnNext?.setColorFilter(Color.WHITE)
                    btnNext?.setOnClickListener {
                        mdstrm.handleNextButtonClick()
                    }
                } else {
                    // if next is not allowed, we show and gray out
                    btnNext?.visibility = View.VISIBLE
                    btnNext?.setColorFilter(Color.GRAY)
                }
                // Example: the live and DVR entry points always pass false for both, so both
                // buttons are hidden there; on-demand content with only prev = true shows a white
                // prev and a gray next.
                if (next == false && prev == false) { // if both are deactivated, hide both
                    btnPrev?.visibility = View.GONE
                    btnNext?.visibility = View.GONE
                }
            }

            // Play-anywhere applies only to live and DVR. For on-demand content the button is
            // hidden and both player callbacks are cleared, so callbacks from earlier content
            // cannot change this button.
            if(live == false && dvr == false){
                playAnywhereBtn?.visibility = View.GONE
                mdstrm.playAnywhereStatusListener = null
                mdstrm.playAnywhereAdBlockedListener = null
            }else{
                // alwaysVisible, the status string and the ad flag are the three inputs of
                // updatePlayAnywhereButtonVisibility. The two mutable locals below are captured
                // and shared by both callbacks, so each callback sees the latest value set by the
                // other.
                val playAnywhereAlwaysVisible = mediaInfo?.playAnywhere?.alwaysVisible ?: false
                // The status starts as "disabled" and the ad flag as false. Until the player calls
                // one of the callbacks, the button keeps whatever visibility it already has.
                var playAnywhereStatus: String = "disabled"
                var playAnywhereBlockedByAd: Boolean = false
                playAnywhereBtn?.isEnabled = true
                // The button is enabled and toggles play-anywhere through the player on each
                // click.
                playAnywhereBtn?.setOnClickListener {
                    mdstrm.togglePlayAnywhere()
                }
                // Status updates store the new string and then recompute visibility together with
                // the last known ad state.
                mdstrm.playAnywhereStatusListener = { newStatus ->
                    playAnywhereStatus = newStatus
                    updatePlayAnywhereButtonVisibility(
                        playAnywhereBtn,
                        playAnywhereAlwaysVisible, playAnywhereStatus, playAnywhereBlockedByAd
                    )
                }

                // Ad-block updates store the flag and then recompute visibility together with the
                // last known status.
                mdstrm.playAnywhereAdBlockedListener = { isBlockedByAd ->
                    playAnywhereBlockedByAd = isBlockedByAd
                    updatePlayAnywhereButtonVisibility(
                        playAnywhereBtn,
                        playAnywhereAlwaysVisible, playAnywhereStatus, playAnywhereBlockedByAd
                    )
                }

            }


            // we set the content title
            if(mediaInfo!=null && mediaInfo.title!=null){
                // A missing title gives an empty text rather than text left over from earlier
                // content.
                txtTitle?.setText(mediaInfo.title)
            }else{
                txtTitle?.setText("")
            }
            // we apply the visibility of the title
            val showTitle = when (msConfig?.showTitle) {
                // ENABLE and DISABLE in the local config override the server. NONE defers to the
                // server's show_title flag. A null config or flag falls to else and hides the
                // title.
                FlagStatus.ENABLE -> true
                FlagStatus.DISABLE -> false
                FlagStatus.NONE -> mediaInfo?.player?.show_title ?: false
                else -> false
            }
            txtTitle?.visibility = if (showTitle) View.VISIBLE else View.GONE
            // we apply the visibility of the button for subtitles
            val showSubtitles = when (msConfig?.showSubtitles) {
                FlagStatus.ENABLE -> true
                FlagStatus.DISABLE -> false
                // Subtitles follow the same three-way rule, with the server's subtitles flag used
                // for NONE. The resulting showSubtitles is also passed to the TV focus setup.
                FlagStatus.NONE -> mediaInfo?.player?.subtitles ?: false
                else -> false
            }
            // The audio button on the next line is tied only to the device type, so it is visible
            // on TV and gone elsewhere.
            btnSubtitle?.visibility = if (showSubtitles) View.VISIBLE else View.GONE
            // we apply the visibility of the button for audio
            btnAudio?.visibility = if (playerView?.context != null && isDeviceTV(playerView.context)) View.VISIBLE else View.GONE


            // we collect all controls
            val allControls = listOf(
                dismissButton,
                playPauseButton,
                btnPrev,
                btnNext,
                btnBackTen,
                btnFwdTen,
                btnSettings,
                btnFullscreenOn,
                btnFullscreenOff,
                btnAudio,
                btnSubtitle,
                btnBackToLive,
                playAnywhereBtn,
                defaultTimeBar
            )
            // we collect all text labels
            val allTextLabels = listOf(
                txtPlayPause,
                txtPrev,
                txtNext,
                txtBackTen,
                txtFwdTen,
                txtSettings,
                txtAudio,
                txtSubtitle,
                txtBackToLive,
                txtPlayAnywhere,
                txtFullscreenOn,
                txtFullscreenOff
            )
            // we set texts to each reference and set listeners
            val ctx = localizedContext ?: playerView?.context
            // The localized context wins over the view's context. The English literals are used
            // only when neither context exists.
            txtPrev?.setText(ctx?.getString(R.string.from_the_beginning) ?: "From the beginning")
            txtBackTen?.setText(ctx?.getString(R.string.rewind) ?: "Rewind")
            txtFwdTen?.setText(ctx?.getString(R.string.forward) ?: "Forward")
            txtNext?.setText(ctx?.getString(R.string.next) ?: "Next")
            txtSettings?.setText(ctx?.getString(R.string.settings) ?: "Settings")
            txtSubtitle?.setText(ctx?.getString(R.string.subtitles) ?: "Subtitles")
            txtAudio?.setText(ctx?.getString(R.string.audio) ?: "Audio")
            txtBackToLive?.setText(ctx?.getString(R.string.back_to_live) ?: "Back to live")
            txtPlayAnywhere?.setText(ctx?.getString(R.string.play_anywhere) ?: "Show statistics")
            txtFullscreenOn?.setText(ctx?.getString(R.string.fullscreen) ?: "Fullscreen")
            txtFullscreenOff?.setText(ctx?.getString(R.string.exit_fullscreen) ?: "Exit Fullscreen")

            // we handle the source of the playPauseButton
            mdstrm.msPlayer?.addListener(NormalButtonsPlayListener(playPauseButton, localizedContext, playerView, txtPlayPause))
            // we add the focus events to the buttons
            for (control in allControls) {
                // Each control gets one focus listener. On gaining focus it restarts the
                // controller's auto-hide, hides every label as INVISIBLE so they keep their layout
                // space, and then shows only the focused control's label.
                control?.setOnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) {
                        // This runs before the labels change, so moving focus with the D-pad keeps
                        // the controls on screen.
                        mdstrm.restartControllerAutoHideIfPaused()
                        // we set all texts to invisible
                        allTextLabels.forEach { it?.visibility = View.INVISIBLE }
                        // The comparisons use equals on views, which for views means the same
                        // instance. The time bar and the dismiss button have no matching label, so
                        // focusing them leaves all labels hidden.
                        if (control == playPauseButton) {
                            // The play/pause label is chosen when focus arrives: "Pause" while
                            // playing and "Play" otherwise, so it matches the state at that moment
                            // rather than at setup.
                            val isPlaying = mdstrm.msPlayer?.isPlaying() ?: false

                            // Each string has its own fallback, so a null ctx still gives the
                            // English "Pause" or "Play".
                            txtPlayPause?.setText(if (isPlaying) ctx?.getString(R.string.pause) ?: "Pause" else ctx?.getString(R.string.play) ?: "Play")
                            txtPlayPause?.visibility = View.VISIBLE
                        } else if (control == btnPrev) {
                            txtPrev?.visibility = View.VISIBLE
                        } else if (control == btnNext) {
                            txtNext?.visibility = View.VISIBLE
                        } else if (control == btnBackTen) {
                            txtBackTen?.visibility = View.VISIBLE
                        } else if (control == btnFwdTen) {
                            txtFwdTen?.visibility = View.VISIBLE
                        } else if (control == btnSettings) {
                            txtSettings?.visibility = View.VISIBLE
                        } else if (control == btnAudio) {
                            txtAudio?.visibility = View.VISIBLE
                        } else if (control == btnSubtitle) {
                            txtSubtitle?.visibility = View.VISIBLE
                        } else if (control == btnBackToLive) {
                            txtBackToLive?.visibility = View.VISIBLE
                        } else if (control == playAnywhereBtn) {
                            txtPlayAnywhere?.visibility = View.VISIBLE
                        } else if (control == btnFullscreenOn) {
                            txtFullscreenOn?.visibility = View.VISIBLE
                        } else if (control == btnFullscreenOff) {
                            txtFullscreenOff?.visibility = View.VISIBLE
                        }
                    }
                }
            }

            // fullscreen visibility only if NOT TV
            if (playerView?.context != null && !isDeviceTV(playerView.context)) {
                // Off TV, exactly one fullscreen button is shown, based on the player's current
                // state. The on button also needs showFullScreenButton to be true, so with that
                // flag off and no fullscreen, both are hidden. On TV this block is skipped.
                btnFullscreenOn?.visibility = if((!mdstrm.isOnFullscreen) && msConfig?.showFullScreenButton == true ) View.VISIBLE else View.GONE
                // This runs after the click handlers above, so the visibility chosen here is the
                // starting state and later clicks swap it.
                btnFullscreenOff?.visibility = if(mdstrm.isOnFullscreen) View.VISIBLE else View.GONE
            }
            // brightness bar config
            setupBrightnessSeekBar(seekbarBrightness, playerView, mdstrm, msConfig, brightnessLayout, sessionBrightness, isFirstInit)
            // volume bar config
            oldVolume = setupVolumeSeekBar(seekBarVolume, mdstrm, oldVolume, msConfig, mediaInfo, sessionVolume, isFirstInit)

            // The volume controls are shown only while the player is in fullscreen, and this is
            // evaluated once per call.
            val linearVolume = playerView?.findViewById<LinearLayout?>(R.id.volume_control_container)
            // isOnFullscreen is compared with true, so both false and null hide the container.
            linearVolume?.visibility = if ( mdstrm.isOnFullscreen  == true)  View.VISIBLE else View.GONE

            // forward and backward are only allowed for their corresponding cases
            if(msConfig?.type == VideoTypes.LIVE){
                // The seek buttons follow msConfig.type, not the live or dvr arguments: LIVE
                // without dvr hides them, LIVE with dvr shows them, and any other type shows them.
                if(msConfig.dvr == true){
                    btnFwdTen?.visibility = View.VISIBLE
                    btnBackTen?.visibility = View.VISIBLE
                }else{
                    btnFwdTen?.visibility = View.GONE
                    btnBackTen?.visibility = View.GONE
                }
            }else{
                // For non-LIVE types, including a null config, both seek buttons are shown here;
                // on TV, VOD hides them again just below.
                btnFwdTen?.visibility = View.VISIBLE
                btnBackTen?.visibility = View.VISIBLE
            }

            // for TV only, remove this buttons
            if (playerView?.context != null && isDeviceTV(playerView.context)) {
                // Only VOD is affected on TV. A TV DVR stream keeps the seek buttons set visible
                // above.
                if(msConfig?.type==VideoTypes.VOD){
                    btnFwdTen?.visibility = View.GONE
                    btnBackTen?.visibility = View.GONE
                }
            }

            // Setup focus navigation for TV devices
            if (playerView?.context != null && isDeviceTV(playerView.context)) {
                // Focus wiring runs after every visibility change above, because the key handlers
                // check visibility when a key is pressed and need the final state.
                setupFocusNavigation(mdstrm, msConfig, live, dvr, dismissButton, playPauseButton, btnPrev,
                    btnBackToLive, playAnywhereBtn, btnBackTen, btnFwdTen, btnSubtitle, btnAudio, btnSettings,
                    defaultTimeBar, showSubtitles
                )
            }

            // Opt-in edge-safe margins for player buttons
            if (msConfig?.applyEdgeSafeMargins == true) {
                // Safe margins are opt-in and run last, so they see the final visibility of the
                // dismiss button.
                applySafeMarginsToButtons(playerView = playerView, mdstrm = mdstrm)
            }

        } catch (e: Exception) {
            // The message is logged and the exception is not rethrown, so the caller never sees a
            // failure here.
            Log.e("MediaStreamPlayerCustomizer", "Error setting up controls: ${e.message}")
        }
    }

    /**
     * This is the single visibility rule for the play-anywhere button and is called from both
     * player callbacks with the latest shared state.
     */
    private fun updatePlayAnywhereButtonVisibility(
        playAnywhereBtn: ImageButton?,
        playAnywhereAlwaysVisible: Boolean,
        playAnywhereStatus: String,
        playAnywhereBlockedByAd: Boolean
    ) {

        // Visible when alwaysVisible is true or the status string is exactly "enabled", and no ad
        // is blocking. Every other combination gives GONE.
        playAnywhereBtn?.visibility = if (
            (playAnywhereAlwaysVisible || playAnywhereStatus == "enabled") &&
            !playAnywhereBlockedByAd
        ) View.VISIBLE else View.GONE
    }

    /**
     * Applies safe margins to the player buttons based on system bars and display cutouts.
     * This ensures buttons are not hidden behind notches or rounded corners on TVs/Phones.
     */
    private fun applySafeMarginsToButtons(playerView: PlayerView?, mdstrm: MediastreamPlayer?) {
        // Any exception while setting up the insets listener is logged and swallowed.
        try {
            // Nothing happens without a player view. The insets listener is set on the player view
            // itself, replacing any earlier listener set through ViewCompat.
            playerView?.let { view ->
                // Determine a safe minimum based on density (6dp)
                val density = view.context.resources.displayMetrics.density
                // dp are converted to pixels with the screen density; for example, at density 2.0
                // the floor is 12 px.
                val safeMarginPx = (6 * density).toInt() // 6dp

                // Apply window insets for proper edge-safe margins
                androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                    val sysBars = insets.getInsets(
                        androidx.core.view.WindowInsetsCompat.Type.systemBars() or
                                androidx.core.view.WindowInsetsCompat.Type.displayCutout()
                    )

                    // The views are looked up again on every insets pass, so the current
                    // visibility of the dismiss button decides which view gets the left margin.
                    val dismissButton = view.findViewById<ImageView?>(R.id.ic_dismiss)
                    val txtTitle = view.findViewById<TextView?>(R.id.txt_title)
                    // The left margin is the larger of the system-bar/cutout inset and the 6dp
                    // floor. Example: a 0 px inset at density 3.0 gives 18 px, and a 48 px cutout
                    // gives 48 px.
                    val leftTarget = maxOf(sysBars.left, safeMarginPx)
                    // Only one view gets the left margin: the dismiss button when visible,
                    // otherwise the title.
                    if (dismissButton?.visibility == View.VISIBLE) {
                        // When dismiss button is visible, align left margin to dismiss button
                        (dismissButton.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                            val top = lp.topMargin
                            val bottom = lp.bottomMargin
                            // Top and bottom are read and written back unchanged, so only the left
                            // margin changes.
                            lp.leftMargin = leftTarget
                            lp.topMargin = top
                            lp.bottomMargin = bottom
                            // The layout params are assigned again so that the view applies the
                            // changed margin.
                            dismissButton.layoutParams = lp
                        }
                    } else {
                        // When dismiss button is not visible, apply to title
                        txtTitle?.let { title ->
                            (title.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                                val top = lp.topMargin
                                val bottom = lp.bottomMargin
                                lp.leftMargin = leftTarget
                                lp.topMargin = top
                                lp.bottomMargin = bottom
                                title.layoutParams = lp
                            }
                        }
                    }
                    // For Cast button, keep its current top and bottom margins and only update the right margin from system insets
                    val rightTarget = maxOf(sysBars.right, safeMarginPx)
                    // The cast button is provided by the player and may be absent. Only its right
                    // margin is changed, using the right inset or the floor.
                    mdstrm?.mediaRouteButton?.let { cast ->
                        (cast.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                            val top = lp.topMargin
                            val bottom = lp.bottomMargin
                            // The right margin uses the larger of the right system-bar/cutout
                            // inset and the 6dp floor, the same rule as the left side.
                            lp.rightMargin = rightTarget
                            lp.topMargin = top
                            lp.bottomMargin = bottom
                            cast.layoutParams = lp
                        }
                    }
                    // The insets are returned unchanged, so they keep going to the view's children
                    // after the margins are adjusted.
                    insets
                }
                // Force an insets pass so margins are applied immediately even when the view is already attached
                androidx.core.view.ViewCompat.requestApplyInsets(view)
            }
        } catch (e: Exception) {
            // This catch only covers building the listener. An exception thrown later inside the
            // insets callback is outside this try.
            Log.e("MediaStreamPlayerCustomizer", "Error applying safe margins: ${e.message}")
        }
    }

    /**
     * Colors a media3 DefaultTimeBar from a base color. It is public and is also called from
     * setNormalButtons with a value of -1 for "no local color".
     */
    @OptIn(UnstableApi::class)
    fun setupTimeBarColors(defaultTimeBar: DefaultTimeBar?, apiBaseColor: String?,
                           localBaseColor: Int, opacityPercentage: Float = 30f,
                           msContext: Context?) {
        // Parse the base color - local takes precedence over API
        val baseColorInt = when {
            // The local color wins whenever it is not -1. Opaque white is also -1 as an ARGB Int,
            // so a local white is treated as unset.
            localBaseColor != -1 -> localBaseColor
            // Color.parseColor throws on a string it cannot parse, and the exception propagates to
            // the caller.
            !apiBaseColor.isNullOrEmpty() -> Color.parseColor(apiBaseColor)
            else -> null
        }

        // If no valid base color, exit early
        if (baseColorInt == null) return

        // Set opacity/alpha for buffered version
        val alphaValue = ((opacityPercentage / 100) * 255).toInt()
        // With the default 30 percent, alpha is (0.3 × 255).toInt() = 76, set on the base color
        // for the buffered segment.
        val bufferedColorInt = ColorUtils.setAlphaComponent(baseColorInt, alphaValue)
        // The message includes every input and derived value, which lets the chosen color be
        // traced in logcat.
        Log.e("MediastreamPlayerCustomizer", "forceSeekbarPosition: Called from setupTimeBarColors:: bufferedColorInt: $bufferedColorInt, baseColorInt: $baseColorInt, alphaValue: $alphaValue, opacityPercentage: $opacityPercentage, apiBaseColor: $apiBaseColor, localBaseColor: $localBaseColor")
        // Apply colors to DefaultTimeBar components
        if(msContext!=null){
            // With a context, the played and scrubber colors come from the resolved base color
            // (local before API); buffered and unplayed come from the dvr_* color resources.
            defaultTimeBar?.let { timeBar ->
                // Create darker version for the scrubber
                val darkerColorInt = Color.rgb(
                    (Color.red(baseColorInt) * 0.7f).toInt(),
                    (Color.green(baseColorInt) * 0.7f).toInt(),
                    (Color.blue(baseColorInt) * 0.7f).toInt()
                )

                // With a context, played uses the base color, buffered and unplayed both use the
                // dvr_unplayed_color resource, and the scrubber uses the base color scaled to 70
                // percent per channel. Example: RGB(200,100,50) becomes RGB(140,70,35). The scaled
                // color drops the alpha channel.
                timeBar.setPlayedColor(baseColorInt)
                timeBar.setBufferedColor(ContextCompat.getColor(msContext, R.color.dvr_unplayed_color))
                timeBar.setUnplayedColor(ContextCompat.getColor(msContext, R.color.dvr_unplayed_color))
                timeBar.setScrubberColor(darkerColorInt)
            }
        } else {
            // Without a context, the color resources cannot be read, so the scrubber and played
            // use the plain base color and buffered uses the 30 percent alpha version. The
            // unplayed color is not changed.
            defaultTimeBar?.let { timeBar ->
                timeBar.setScrubberColor(baseColorInt)
                timeBar.setPlayedColor(baseColorInt)
                timeBar.setBufferedColor(bufferedColorInt)
            }
        }

    }

    /**
     * Sets the brightness bar's visibility, its starting position and its listener. The starting
     * value comes from the activity window or the system on the first initialization, and from the
     * player session afterwards.
     */
    private fun setupBrightnessSeekBar(
        seekbarBrightness: SeekBar?,
        playerView: PlayerView?,
        mdstrm: MediastreamPlayer?,
        msConfig: MediastreamPlayerConfig?,
        brightnessLayout: ConstraintLayout?,
        sessionBrightness: Float? = null,
        isFirstInit: Boolean = true
    ) {
        // The player's context is used instead of the view's, because window brightness can only
        // be read or set when it is an Activity.
        val mContext = mdstrm?.context

        // we set the visibility based on config
        brightnessLayout?.let {
            // The bar container is shown only when the config enables it, the player type is not
            // AUDIO and the player is in fullscreen.
            val isVisibleBar = msConfig?.showBrightnessBar == true &&
                    msConfig.playerType != PlayerType.AUDIO &&
                    mdstrm?.isOnFullscreen == true
            it.visibility = if (
                isVisibleBar
            ) View.VISIBLE else View.GONE
        }

        // A layout without the seek bar still gets the container visibility above, but no value or
        // listener.
        if (seekbarBrightness == null) return

        // The progress range is 0–100, so progress maps directly to percent brightness.
        seekbarBrightness.max = 100

        // set brightness based on session or system
        val currentBrightness = if (isFirstInit) {
            if(mContext is Activity){
                // The window's screenBrightness is -1 when the window does not override
                // brightness; a missing window is also treated as -1.
                val brightnessFloat = mContext.window?.attributes?.screenBrightness ?: -1f
                if (brightnessFloat == -1f) {
                    // The system setting ranges 0–255 and is scaled to 0–100 with integer
                    // division. The default 128 gives 12800 / 255 = 50.
                    Settings.System.getInt(mContext.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) * 100 / 255
                } else {
                    (brightnessFloat * 100).toInt()
                }
            }else{
                // A context that is not an Activity starts the bar at 50.
                50
            }
        } else {
            // Later initializations use the session fraction: 0.35 becomes 35. A missing session
            // value gives 50.
            sessionBrightness?.let { (it * 100).toInt() } ?: 50
        }
        seekbarBrightness.progress = currentBrightness

        // if first init save brightness in session, else restore from session
        if (isFirstInit) {
            // On the first initialization nothing is written to the window. The percent is only
            // saved to the session as a 0–1 fraction, for example 50 becomes 0.5.
            mdstrm?.setSessionBrightness(currentBrightness / 100f)
        } else {
            // Later initializations apply the session value to the window, so brightness survives
            // setup being run again.
            val activity = mContext as? Activity
            activity?.apply {
                // The value is clamped to 1–100 before scaling, so a session of 0 sets the window
                // to 0.01 while the bar still shows 0.
                val brightnessValue = currentBrightness.coerceIn(1, 100) / 100f
                val layout = window?.attributes
                layout?.screenBrightness = brightnessValue
                // The attributes are assigned back to the window because changes to the object
                // read from it take effect only once set again.
                window?.attributes = layout
            }
        }

        // The listener gets the player's context and the player; a non-Activity or null context is
        // passed through as it is.
        seekbarBrightness.setOnSeekBarChangeListener(
            BrightnessSeekBarChangeListener(
                context = mContext,
                mdstrm = mdstrm
            )
        )
    }

    /**
     * Sets the player volume and the volume bar from config, server data or the session. It
     * returns the oldVolume it was given.
     */
    private fun setupVolumeSeekBar(
        seekBarVolume: SeekBar?,
        mdstrm: MediastreamPlayer?,
        oldVolume: Float,
        msConfig: MediastreamPlayerConfig?,
        mediaInfo: ConfigMain?,
        sessionVolume: Float? = null,
        isFirstInit: Boolean = true
    ): Float {
        // Without the seek bar nothing is changed, including the player volume, and oldVolume is
        // returned as it came in.
        if (seekBarVolume == null) return oldVolume

        // Progress ranges over 0–100, while the player volume is a 0–1 linear value.
        seekBarVolume.max = 100

        // Determine initial volume based on first init or session
        val initialLinearVolume = if (isFirstInit) {
            // if first initialization, use config's or config.json's value
            if (msConfig?.volume == -1f) {
                // A config volume of -1 means "not set" and defers to the server's 0–100 volume.
                // Example: 80 becomes 0.8. A missing server value gives full volume.
                mediaInfo?.player?.volume?.toFloat()?.coerceIn(0f, 100f)?.div(100f) ?: 1f
            } else {
                // Config volumes are clamped too: 150 becomes 1.0 and -20 becomes 0. A null config
                // skips the -1 test, lands here and gives 1.
                msConfig?.volume?.coerceIn(0f, 100f)?.div(100f) ?: 1f
            }
        } else {
            // restore last session volume
            sessionVolume ?: (mdstrm?.msPlayer?.volume ?: 1f)
        }

        // setting initial player volume
        mdstrm?.msPlayer?.volume = initialLinearVolume
        // saving volume in session for first initialization
        if (isFirstInit) {
            // Only the first initialization saves to the session; later calls reuse it and do not
            // write it again.
            mdstrm?.setSessionVolume(initialLinearVolume)
        }

        // The value is read back from the player rather than taken from initialLinearVolume, so
        // the bar shows what the player actually holds.
        val currentLinearVolume = mdstrm?.msPlayer?.volume ?: 1f
        // Scaling uses toInt, which truncates: 0.555 becomes progress 55.
        val currentSeekVolume = (currentLinearVolume * 100).toInt()
        seekBarVolume.progress = currentSeekVolume
        seekBarVolume.setOnSeekBarChangeListener(
            VolumeSeekBarChangeListener(mdstrm, seekBarVolume, oldVolume)
        )
        // The thumb shows the mute icon only at exactly 0 linear volume; any other value gets the
        // normal thumb.
        seekBarVolume.thumb = if (currentLinearVolume == 0f) {
            seekBarVolume.context.getDrawable(R.drawable.ic_volume_mute)
        } else {
            seekBarVolume.context.getDrawable(R.drawable.seek_thumb_volume)
        }
        // The volume chosen above does not change the returned value.
        return oldVolume
    }

    
    /**
     * Setup focus navigation for TV devices
     */
    private fun setupFocusNavigation(
        mdstrm: MediastreamPlayer?, msConfig: MediastreamPlayerConfig?, live: Boolean, dvr: Boolean,
        dismissButton: ImageView?, playPauseButton: ImageButton?, btnPrev: ImageButton?,
        btnBackToLive: ImageButton?, playAnywhereBtn: ImageButton?, btnBackTen: ImageView?,
        btnFwdTen: ImageButton?, btnSubtitle: ImageButton?, btnAudio: ImageButton?,
        btnSettings: ImageButton?, defaultTimeBar: DefaultTimeBar?, showSubtitles: Boolean
    ) {
        // Picks the Live/DVR or the on-demand key layout and logs, without rethrowing, any
        // exception raised while wiring it.
        try {
            // Check if configuration indicates LIVE with DVR
            val isLiveDvrFromConfig = (msConfig?.type == VideoTypes.LIVE && msConfig.dvr == true)

            // The Live/DVR layout is used when any live or DVR signal is present, unless the
            // player reports isVodCase. A null player counts as not VOD, so with a live flag it
            // also gets the Live/DVR layout.
            if ((live || dvr || isLiveDvrFromConfig) && mdstrm?.isVodCase != true) {
                // Setup focus for Live/DVR
                setupLiveFocusNavigation(
                    mdstrm, dismissButton, playPauseButton, btnBackToLive, playAnywhereBtn,
                    btnBackTen, btnFwdTen, btnSubtitle, btnAudio, btnSettings, defaultTimeBar,
                    dvr || isLiveDvrFromConfig, showSubtitles
                )
            } else {
                // Setup focus for VOD (includes AOD)
                setupVodFocusNavigation(
                    mdstrm, dismissButton, playPauseButton, btnPrev, btnBackTen, btnFwdTen,
                    btnSubtitle, btnAudio, btnSettings, defaultTimeBar, showSubtitles
                )
            }
        } catch (e: Exception) {
            // If this fails, focus falls back to default Android focus search for any handlers
            // that were not yet set.
            Log.e("MediaStreamPlayerCustomizer", "Error setting up focus navigation: ${e.message}")
        }
    }

    /**
     * Setup focus navigation for Live/DVR content
     */
    private fun setupLiveFocusNavigation(
        mdstrm: MediastreamPlayer?, dismissButton: ImageView?, playPauseButton: ImageButton?,
        btnBackToLive: ImageButton?, playAnywhereBtn: ImageButton?, btnBackTen: ImageView?,
        btnFwdTen: ImageButton?, btnSubtitle: ImageButton?, btnAudio: ImageButton?,
        btnSettings: ImageButton?, defaultTimeBar: DefaultTimeBar?, isDvr: Boolean, showSubtitles: Boolean
    ) {
        // Dynamic focus navigation based on visible buttons
        setupDynamicLiveFocusNavigation(
            mdstrm, dismissButton, playPauseButton, btnBackToLive, playAnywhereBtn,
            btnBackTen, btnFwdTen, btnSubtitle, btnAudio, btnSettings, defaultTimeBar, isDvr, showSubtitles
        )
    }

    /**
     * Setup focus navigation for VOD content
     */
    private fun setupVodFocusNavigation(
        mdstrm: MediastreamPlayer?, dismissButton: ImageView?, playPauseButton: ImageButton?,
        btnPrev: ImageButton?, btnBackTen: ImageView?, btnFwdTen: ImageButton?,
        btnSubtitle: ImageButton?, btnAudio: ImageButton?, btnSettings: ImageButton?,
        defaultTimeBar: DefaultTimeBar?, showSubtitles: Boolean
    ) {
        // Dynamic focus navigation based on visible buttons
        setupDynamicVodFocusNavigation(
            mdstrm, dismissButton, playPauseButton, btnPrev, btnBackTen, btnFwdTen,
            btnSubtitle, btnAudio, btnSettings, defaultTimeBar, showSubtitles
        )
    }

    
    /**
     * Dynamic focus navigation for VOD content based on visible buttons
     */
    private fun setupDynamicVodFocusNavigation(
        mdstrm: MediastreamPlayer?, dismissButton: ImageView?, playPauseButton: ImageButton?,
        btnPrev: ImageButton?, btnBackTen: ImageView?, btnFwdTen: ImageButton?,
        btnSubtitle: ImageButton?, btnAudio: ImageButton?, btnSettings: ImageButton?,
        defaultTimeBar: DefaultTimeBar?, showSubtitles: Boolean
    ) {
        // Collect all possible VOD buttons
        val allButtons = listOfNotNull(playPauseButton, btnPrev, btnBackTen, btnFwdTen, btnAudio, btnSubtitle, btnSettings)
        
        // The list order is the left-to-right D-pad order, and listOfNotNull drops controls the
        // layout lacks. Example: on TV VOD the seek buttons are GONE, so pressing right on prev
        // skips them to audio.
        for (button in allButtons) {
            // Each handler returns true to consume a key and false to let default focus search
            // handle it.
            button.setOnKeyListener { view, keyCode, event ->
                if (mdstrm?.isNextOverlayVisible == true) {
                    // While the next-content overlay is visible, every key is passed through
                    // unhandled.
                    return@setOnKeyListener false
                }
                // Let the ITG overlay handle key events it can consume
                if (mdstrm?.MITGComponent?.itgOverlayView?.isKeyEventConsumable(event) == true) {
                    // Key events that the ITG overlay reports as consumable are passed on, before
                    // any focus movement here.
                    return@setOnKeyListener false
                }
                // Only ACTION_DOWN is handled; the matching ACTION_UP returns false at the end.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Move focus to default time bar
                            Log.w("MediaStreamPlayerCustomizer", "Default time bar visibility: ${defaultTimeBar?.visibility}")
                            // Up goes to the time bar only when it is focusable and visible;
                            // otherwise it goes to the dismiss button when that is visible and
                            // focusable.
                            if(defaultTimeBar != null && defaultTimeBar.isFocusable && defaultTimeBar.visibility == View.VISIBLE){
                                Log.w("MediaStreamPlayerCustomizer", "Default time bar requested focus")
                                defaultTimeBar.requestFocus()
                                return@setOnKeyListener true
                            } else {
                                if (dismissButton?.visibility == View.VISIBLE && dismissButton.isFocusable) {
                                    dismissButton.requestFocus()
                                    return@setOnKeyListener true
                                }
                                // When neither target is available the key is still consumed, so
                                // focus stays on the current button instead of leaving the control
                                // row.
                                return@setOnKeyListener true
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Find the next enabled button in the left direction
                            val nextButton = findPreviousEnabledButton(view, allButtons)
                            // Left moves to the nearest usable button before this one. At the left
                            // end it wraps to the last usable button. If that is the current
                            // button, nothing is consumed.
                            if (nextButton != null) {
                                nextButton.requestFocus()
                                return@setOnKeyListener true
                            }
                            
                            // focus goes to the last enabled button
                            val lastButton = findLastEnabledButton(allButtons)
                            // The check for the current view stops the wrap from re-focusing the
                            // same button when it is the only usable one.
                            if (lastButton != null && lastButton != view) {
                                lastButton.requestFocus()
                                return@setOnKeyListener true
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Find the next enabled button in the right direction
                            val nextButton = findNextEnabledButton(view, allButtons)
                            if (nextButton != null) {
                                nextButton.requestFocus()
                                return@setOnKeyListener true
                            }
                            
                            // focus goes to the first enabled button
                            val firstButton = findFirstEnabledButton(allButtons)
                            // Right mirrors left: the nearest usable button after this one,
                            // otherwise a wrap to the first. Example: pressing right on settings,
                            // the last entry, moves to play/pause.
                            if (firstButton != null && firstButton != view) {
                                firstButton.requestFocus()
                                return@setOnKeyListener true
                            }
                        }
                    }
                }
                // Keys not handled above, including down and ACTION_UP, go to the default
                // handling.
                false
            }
        }
        
        // Setup dismiss button focus
        dismissButton?.setOnKeyListener { view, keyCode, event ->
            if (mdstrm?.isNextOverlayVisible == true) {
                // The dismiss handler skips the ITG check that the buttons and time bar do; it
                // only defers to the next-content overlay.
                return@setOnKeyListener false
            }
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    // Down from dismiss goes to the time bar when usable, otherwise to the first
                    // usable button; if neither exists, the key falls through unhandled.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Move to default time bar
                        if (defaultTimeBar != null && defaultTimeBar.isFocusable && defaultTimeBar.visibility == View.VISIBLE) {
                            defaultTimeBar.requestFocus()
                            return@setOnKeyListener true
                        }
                        // If default time bar is not available, move to first enabled button
                        val firstButton = findFirstEnabledButton(allButtons)
                        if (firstButton != null) {
                            firstButton.requestFocus()
                            return@setOnKeyListener true
                        }
                    }
                    // Left and right are consumed without moving, so dismiss can be left only
                    // downward.
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Prevent left/right navigation when dismiss button is focused
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
        
        // Setup default time bar focus
        defaultTimeBar?.setOnKeyListener { view, keyCode, event ->
            if (mdstrm?.isNextOverlayVisible == true) {
                return@setOnKeyListener false
            }
            // Let the ITG overlay handle key events it can consume
            if (mdstrm?.MITGComponent?.itgOverlayView?.isKeyEventConsumable(event) == true) {
                return@setOnKeyListener false
            }
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    // Up from the time bar goes to dismiss when usable. Otherwise it is consumed,
                    // so focus never leaves the top of the controls.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Move to dismiss button if available
                        if (dismissButton?.visibility == View.VISIBLE && dismissButton.isFocusable) {
                            dismissButton.requestFocus()
                            return@setOnKeyListener true
                        } else {
                            return@setOnKeyListener true
                        }
                    }
                    // Down from the time bar goes to the first usable button. With none, the key
                    // falls through to default handling.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Move to first enabled button
                        val firstButton = findFirstEnabledButton(allButtons)
                        if (firstButton != null) {
                            firstButton.requestFocus()
                            return@setOnKeyListener true
                        }
                    }
                }
            }
            // Left and right on the time bar fall through here, so the time bar's own key handling
            // gets them.
            false
        }
    }

    /**
     * Dynamic focus navigation for Live/DVR content based on visible buttons
     */
    private fun setupDynamicLiveFocusNavigation(
        mdstrm: MediastreamPlayer?, dismissButton: ImageView?, playPauseButton: ImageButton?,
        btnBackToLive: ImageButton?, playAnywhereBtn: ImageButton?, btnBackTen: ImageView?,
        btnFwdTen: ImageButton?, btnSubtitle: ImageButton?, btnAudio: ImageButton?,
        btnSettings: ImageButton?, defaultTimeBar: DefaultTimeBar?, isDvr: Boolean, showSubtitles: Boolean
    ) {
        // Collect all possible Live/DVR buttons (excluding prev and next)
        val allButtons = listOfNotNull(playPauseButton, btnBackTen, btnFwdTen, btnBackToLive, playAnywhereBtn, btnAudio, btnSubtitle, btnSettings)


        // The Live/DVR order has no prev button. Back-to-live and play-anywhere sit between the
        // seek buttons and audio. Unlike the on-demand handlers, these do not defer to the ITG
        // overlay.
        for (button in allButtons) {
            button.setOnKeyListener { view, keyCode, event ->
                if (mdstrm?.isNextOverlayVisible == true) {
                    // As in the on-demand handlers, a visible next-content overlay gets every key.
                    return@setOnKeyListener false
                }
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Move focus to default time bar
                            if(defaultTimeBar != null && defaultTimeBar.isFocusable && defaultTimeBar.visibility == View.VISIBLE){
                                // This log reports isEnabled, although the test above checks only
                                // focusability and visibility.
                                Log.w("MediaStreamPlayerCustomizer", "Default time bar visibility 1: isEnabled:  ${defaultTimeBar.isEnabled}")
                                defaultTimeBar.requestFocus()
                                return@setOnKeyListener true
                            } else {
                                if (dismissButton?.visibility == View.VISIBLE && dismissButton.isFocusable) {
                                    dismissButton.requestFocus()
                                    return@setOnKeyListener true
                                }
                                return@setOnKeyListener true
                            }
                        }
                        // Down is explicitly left to default focus search, while the on-demand
                        // handlers reach the same result by falling through.
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // Leave down navigation to the default handling
                            return@setOnKeyListener false
                        }
                        // Left uses the same nearest-then-wrap rule as on-demand, over this
                        // shorter list. Example: pressing left on play/pause wraps to the last
                        // usable control, usually settings.
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Find the next enabled button in the left direction
                            val nextButton = findPreviousEnabledButton(view, allButtons)
                            if (nextButton != null) {
                                nextButton.requestFocus()
                                return@setOnKeyListener true
                            }
                            
                            // focus goes to the last enabled button
                            val lastButton = findLastEnabledButton(allButtons)
                            // Wrapping is skipped when the last usable button is the current one,
                            // and the key then falls through.
                            if (lastButton != null && lastButton != view) {
                                lastButton.requestFocus()
                                return@setOnKeyListener true
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Find the next enabled button in the right direction
                            val nextButton = findNextEnabledButton(view, allButtons)
                            if (nextButton != null) {
                                nextButton.requestFocus()
                                return@setOnKeyListener true
                            }
                            
                                                    // focus goes to the first enabled button
                        val firstButton = findFirstEnabledButton(allButtons)
                        // The right-hand wrap uses the same self-check, so a lone usable button
                        // passes the key on.
                        if (firstButton != null && firstButton != view) {
                            firstButton.requestFocus()
                            return@setOnKeyListener true
                        }
                        }
                    }
                }
                // Up is always consumed above; an unhandled left, right or other key reaches this
                // return.
                false
            }
        }
        
        // Setup dismiss button focus
        dismissButton?.setOnKeyListener { view, keyCode, event ->
            if (mdstrm?.isNextOverlayVisible == true) {
                return@setOnKeyListener false
            }
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    // Down from dismiss prefers the time bar and then the first usable button of
                    // the Live/DVR list.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Move to default time bar
                        if (defaultTimeBar != null && defaultTimeBar.isFocusable && defaultTimeBar.visibility == View.VISIBLE) {
                            defaultTimeBar.requestFocus()
                            return@setOnKeyListener true
                        }
                        // If default time bar is not available, move to first enabled button
                        val firstButton = findFirstEnabledButton(allButtons)
                        if (firstButton != null) {
                            firstButton.requestFocus()
                            return@setOnKeyListener true
                        }
                    }
                    // Horizontal keys on dismiss are consumed without moving, as in the on-demand
                    // layout.
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Prevent left/right navigation when dismiss button is focused
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
        

        
        // Setup default time bar focus
        defaultTimeBar?.setOnKeyListener { view, keyCode, event ->
            if (mdstrm?.isNextOverlayVisible == true) {
                return@setOnKeyListener false
            }
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    // Up from the time bar goes to dismiss, or is consumed when dismiss is
                    // unavailable.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Move to dismiss button if available
                        if (dismissButton?.visibility == View.VISIBLE && dismissButton.isFocusable) {
                            dismissButton.requestFocus()
                            return@setOnKeyListener true
                        } else {
                            // Consuming the key here keeps focus on the time bar instead of
                            // letting default search move it.
                            return@setOnKeyListener true
                        }
                    }
                    // Down from the time bar goes to the first usable control in the Live/DVR
                    // order.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Move to first enabled button
                        val firstButton = findFirstEnabledButton(allButtons)
                        if (firstButton != null) {
                            firstButton.requestFocus()
                            return@setOnKeyListener true
                        }
                    }
                }
            }
            // Other keys, including left and right for scrubbing, go to the time bar's own
            // handling.
            false
        }
    }

    /**
     * Find the next enabled button in the current direction
     */
    private fun findNextEnabledButton(currentButton: View, allButtons: List<View>): View? {
        // indexOf matches by equality, which for views means the same instance. A view not in the
        // list gives -1.
        val currentIndex = allButtons.indexOf(currentButton)
        // An unknown current view yields null, and the caller then tries its wrap-around instead.
        if (currentIndex == -1) return null
        
        // return next enabled button
        for (i in currentIndex + 1 until allButtons.size) {
            val button = allButtons[i]
            if (isButtonEnabledAndVisible(button)) {
                return button
            }
        }
        
        // Null means no usable button exists to the right. Example: in [A, B, C] with C hidden,
        // pressing right from B gives null.
        return null
    }

    /**
     * Find the previous enabled button in the current direction
     */
    private fun findPreviousEnabledButton(currentButton: View, allButtons: List<View>): View? {
        // Same lookup as findNextEnabledButton, but the search runs toward the start of the list.
        val currentIndex = allButtons.indexOf(currentButton)
        // A view not in the list has no position to search from, so null is returned.
        if (currentIndex == -1) return null
        
        // return previous enabled button
        for (i in currentIndex - 1 downTo 0) {
            // The scan runs from the nearest index down to 0, so the closest usable button wins.
            val button = allButtons[i]
            if (isButtonEnabledAndVisible(button)) {
                return button
            }
        }
        
        // Null at the left edge makes the caller wrap to the last usable button.
        return null
    }

    /**
     * Find the first enabled button
     */
    private fun findFirstEnabledButton(allButtons: List<View>): View? {
        // Used for wrap-around on right and for down from the dismiss button or time bar; null
        // when no button is usable.
        return allButtons.firstOrNull { isButtonEnabledAndVisible(it) }
    }

    /**
     * Find the last enabled button
     */
    private fun findLastEnabledButton(allButtons: List<View>): View? {
        // Used for wrap-around on left; null when no button is usable.
        return allButtons.lastOrNull { isButtonEnabledAndVisible(it) }
    }

    /**
     * Check if a button is enabled and visible
     */
    private fun isButtonEnabledAndVisible(button: View): Boolean {
        // A button counts only when enabled, VISIBLE and focusable. INVISIBLE or GONE buttons, and
        // seek buttons made unfocusable for lacking a drawable, are skipped.
        return button.isEnabled && button.visibility == View.VISIBLE && button.isFocusable
    }
}
