/*
 * Wraps an EaseLive overlay on top of the player. init checks the ids, adds an invisible
 * FrameLayout to the player's overlay frame or the given container, and builds EaseLive with a
 * player plugin adapter. It then registers a local broadcast receiver and calls create.
 * onPlayerReady must follow to attach the ExoPlayer and load the instance. Broadcasts drive status
 * callbacks and stage taps, and release the component on level-100 errors or a "disabled" status;
 * release undoes every init step.
 */
package am.mediastre.mediastreamplatformsdkandroid.playanywhere

import am.mediastre.mediastreamplatformsdkandroid.model.config.PlayAnywhere
import am.mediastre.mediastreamplatformsdkandroid.utils.isDeviceTV

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.OptIn
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import tv.easelive.easelivesdk.EaseLive

private const val TAG = "PlayAnywhere"

/**
 * Manages the EaseLive SDK overlay for PlayAnywhere.
 */
@OptIn(UnstableApi::class)
class PlayAnywhereComponent(
    private val context: Context,
    private val container: FrameLayout,
    private val onStatusChanged: (String) -> Unit,
    private val onStageTapped: () -> Unit,
) {
    private var easeLive: EaseLive? = null
    private var adapter: PlayAnywherePlayerPluginAdapter? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * The overlay view that EaseLive draws into; setVisible and containsView act on it.
     */
    private var overlayContainer: FrameLayout? = null
    /**
     * Remembered so release removes the overlay from the same parent that init chose.
     */
    private var overlayParent: ViewGroup? = null
    /**
     * Posting release here defers teardown until after the current onReceive returns, instead of
     * tearing down state mid-callback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * True from EaseLive construction until release; a failed init leaves it false because release
     * nulls easeLive.
     */
    val isActive: Boolean get() = easeLive != null

    fun init(config: PlayAnywhere, playerView: PlayerView?) {
        val accountId = config.accountId
        val programId = config.programId
        // Both ids are required; projectId and env may still be null.
        if (accountId.isNullOrEmpty() || programId.isNullOrEmpty()) {
            Log.w(TAG, "Missing accountId/programId, skipping init")
            return
        }
        try {
            initInternal(config, playerView, accountId, programId)
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing PlayAnywhere: ${e.message}", e)
            // Cleans up a partial init, such as an overlay already added before the EaseLive
            // constructor threw.
            release()
        }
    }

    private fun initInternal(
        config: PlayAnywhere,
        playerView: PlayerView?,
        accountId: String,
        programId: String,
    ) {
        // Stays hidden until setVisible(true).
        val overlay = FrameLayout(context).apply { visibility = View.INVISIBLE }
        // Falls back to container when playerView is null or has no overlay frame.
        val targetParent = playerView?.overlayFrameLayout ?: container
        targetParent.addView(overlay, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        overlayContainer = overlay
        overlayParent = targetParent

        val pluginAdapter = PlayAnywherePlayerPluginAdapter(context, playerView)
        adapter = pluginAdapter
        // A null env becomes "prod".
        val env = config.env ?: "prod"
        val live = EaseLive(
            context, overlay, accountId,
            config.projectId, programId, env,
            hashMapOf(), pluginAdapter
        )
        easeLive = live
        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    "easelive.error" -> {
                        val error = intent.getParcelableExtra<tv.easelive.easelivesdk.model.Error>("error")
                        Log.e(TAG, "EaseLive error: ${error?.description}")
                        // Only level 100 disables the component; other errors are just logged.
                        if (error?.level == 100) {
                            mainHandler.post { release() }
                            // Reported at once, before the posted release actually runs.
                            onStatusChanged("disabled")
                        }
                    }
                    "easelive.bridge.app.status" -> {
                        // A broadcast without a status string is ignored, with no callback.
                        val status = intent.getStringExtra("status") ?: return
                        Log.d(TAG, "app status: $status")
                        if (status == "disabled") mainHandler.post { release() }
                        onStatusChanged(status)
                    }
                    "easelive.bridge.stage" -> { Log.d(TAG, "stage tapped"); onStageTapped() }
                }
            }
        }
        // Registration happens before create(), so events from create onward reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            receiver!!,
            EaseLive.getIntentFilter()
        )
        live.create()
    }

    fun onPlayerReady(player: ExoPlayer) {
        // The player is attached before load so the adapter has a player when EaseLive starts.
        adapter?.attach(player)
        // A load failure is only logged; the overlay and receiver stay registered.
        try { easeLive?.load() } catch (e: Exception) {
            Log.e(TAG, "Error loading EaseLive instance: ${e.message}")
        }
    }

    /**
     * Walks up the parent chain, so a view nested anywhere inside the overlay counts; null returns
     * false.
     */
    fun containsView(view: View?): Boolean {
        var current = view
        while (current != null) {
            if (current === overlayContainer) return true
            current = current.parent as? View
        }
        return false
    }

    fun setVisible(visible: Boolean) {
        overlayContainer?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        // On TV the focus request is posted so it runs after the visibility change is applied.
        if (visible && isDeviceTV(context)) {
            overlayContainer?.post { overlayContainer?.requestFocus() }
        }
    }

    /**
     * Every step is null-guarded and clears its field, so repeated calls are harmless.
     */
    fun release() {
        receiver?.let {
            // Failures are swallowed so the remaining teardown still runs.
            try { LocalBroadcastManager.getInstance(context).unregisterReceiver(it) }
            catch (e: Exception) { Log.e(TAG, "Error unregistering receiver: ${e.message}") }
        }
        receiver = null
        adapter?.detach()
        adapter = null
        try { easeLive?.destroy() } catch (e: Exception) {
            Log.e(TAG, "Error destroying EaseLive: ${e.message}")
        }
        easeLive = null
        overlayContainer?.let { overlayParent?.removeView(it) }
        overlayContainer = null
        overlayParent = null
    }
}
