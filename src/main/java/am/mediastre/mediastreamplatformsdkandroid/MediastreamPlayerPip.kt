package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.app.PictureInPictureParams
import android.graphics.Rect
import android.os.Build
import android.util.Rational
import android.view.View

import androidx.annotation.RequiresApi

/**
 * Lógica de PiP centralizada en el SDK.
 *
 * Dos modos:
 *
 * 1. Manual: llama [enterPictureInPictureMode] desde tu botón. [snapshotSourceRect] debe
 *    llamarse justo después del toque para capturar la posición correcta del PlayerView.
 *
 * 2. Auto-enter (API 31+): llama [setAutoEnterEnabled] con true/false cuando el estado
 *    de reproducción cambie. El source rect se captura al llamar a [setAutoEnterEnabled].
 */
class MediastreamPlayerPip(
    private val activity: Activity,
    private val playerView: View? = null
) {
    /** Snapshot del sourceRectHint; se consume en la siguiente construcción de params. */
    private var snapshotRect: Rect? = null
    private var lastAutoEnterEnabled = false

    private fun getSourceRectHint(): Rect? {
        val v = playerView ?: return null
        // A detached or zero-sized view gives no hint, and the params are then built without a
        // source rect.
        if (!v.isAttachedToWindow || v.width == 0 || v.height == 0) return null
        val loc = IntArray(2)
        v.getLocationInWindow(loc)
        // The rect is in window coordinates, taken from the view's current position and size.
        return Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
    }

    /** Llama desde el botón PiP justo después del toque. */
    fun snapshotSourceRect() {
        snapshotRect = getSourceRectHint()
    }

    /** Responder a onPictureInPictureModeChanged de la Activity host. */
    fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {}

    @RequiresApi(26)
    private fun buildPipParams(autoEnterEnabled: Boolean = lastAutoEnterEnabled): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
        // A snapshot is used by one build only; later builds measure the view afresh.
        val rect = snapshotRect ?: getSourceRectHint()
        snapshotRect = null
        rect?.let { builder.setSourceRectHint(it) }
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setAutoEnterEnabled(autoEnterEnabled)
        }
        return builder.build()
    }

    /**
     * Entra en PiP manualmente. El source rect se toma del snapshot si fue
     * llamado [snapshotSourceRect] antes.
     */
    @RequiresApi(26)
    fun enterPictureInPictureMode() {
        activity.enterPictureInPictureMode(buildPipParams())
    }

    /** Construye los params de PiP actuales (snapshot o source rect fresco). */
    @RequiresApi(26)
    fun updatePipParams(): PictureInPictureParams = buildPipParams()

    /**
     * Habilita o deshabilita el modo auto-enter de PiP (Android 12+, API 31).
     * Con [enabled] = true el sistema entra en PiP automáticamente al pasar a fondo,
     * usando el source rect capturado en esta llamada.
     */
    @RequiresApi(31)
    fun setAutoEnterEnabled(enabled: Boolean) {
        // The flag is stored before the call, so later builds keep it even if the params are
        // rejected; any exception is ignored.
        lastAutoEnterEnabled = enabled
        try {
            activity.setPictureInPictureParams(buildPipParams(enabled))
        } catch (e: Exception) {}
    }
}
