/*
 * Stand-in for the EaseLive overlay SDK (tv.easelive.easelivesdk), which no registry serves: the
 * members the library calls, with a plain overlay view that reports its status through
 * LocalBroadcastManager.
 */
package tv.easelive.easelivesdk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import tv.easelive.easelivesdk.model.Error
import tv.easelive.easelivesdk.player.PlayerPluginBase

class EaseLive(
    private val context: Context,
    private val container: ViewGroup,
    val accountId: String,
    val projectId: String?,
    val programId: String,
    val env: String,
    val params: HashMap<String, Any>,
    val playerPlugin: PlayerPluginBase,
) {
    private var overlay: View? = null

    /** Adds the overlay to the container; a tap on it is reported as a stage event. */
    fun create() {
        val view = View(context).apply { setOnClickListener { send(Intent(ACTION_STAGE)) } }
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay = view
    }

    /** Loads the program: enabled, or a fatal error (level 100) for an unknown environment. */
    fun load() {
        when {
            overlay == null -> sendError("load() called before create()", LEVEL_FATAL)
            env !in ENVIRONMENTS -> sendError("Unknown environment: $env", LEVEL_FATAL)
            else -> sendStatus("enabled")
        }
    }

    fun destroy() {
        overlay?.let { container.removeView(it) }
        overlay = null
    }

    private fun sendStatus(status: String) = send(Intent(ACTION_STATUS).putExtra("status", status))

    private fun sendError(description: String, level: Int) =
        send(Intent(ACTION_ERROR).putExtra("error", Error(description, level)))

    private fun send(intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    companion object {
        const val ACTION_ERROR = "easelive.error"
        const val ACTION_STATUS = "easelive.bridge.app.status"
        const val ACTION_STAGE = "easelive.bridge.stage"
        const val LEVEL_FATAL = 100
        private val ENVIRONMENTS = setOf("prod", "staging", "dev")

        @JvmStatic
        fun getIntentFilter(): IntentFilter = IntentFilter().apply {
            addAction(ACTION_ERROR)
            addAction(ACTION_STATUS)
            addAction(ACTION_STAGE)
        }
    }
}
