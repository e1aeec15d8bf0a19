package am.mediastre.mediastreamplatformsdkandroid.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper

/**
 * True on a TV: the current configuration's UI mode type is television.
 */
fun isDeviceTV(context: Context): Boolean =
    (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION

/**
 * Shows a two-button dialog. It is built on the main thread, so it may be called from any thread;
 * the call returns before the user answers.
 */
fun showAlertDialog(
    context: Context,
    title: String,
    message: String,
    positiveText: String,
    negativeText: String,
    onPositive: (DialogInterface) -> Unit,
    onNegative: (DialogInterface) -> Unit,
    cancelable: Boolean,
) {
    Handler(Looper.getMainLooper()).post {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText) { dialog, _ -> onPositive(dialog) }
            .setNegativeButton(negativeText) { dialog, _ -> onNegative(dialog) }
            .setCancelable(cancelable)
            .show()
    }
}
