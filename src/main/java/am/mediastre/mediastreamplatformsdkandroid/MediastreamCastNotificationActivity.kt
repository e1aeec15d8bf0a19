package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Target of the Cast notification: brings the host app's task to the front and finishes.
 */
class MediastreamCastNotificationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(it)
        }
        finish()
    }
}
