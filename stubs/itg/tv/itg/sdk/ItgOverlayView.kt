/*
 * Stand-in for the ITG interactive-overlay SDK's overlay view, which no registry serves: a plain
 * view that takes the select keys while it is shown and focused.
 */
package tv.itg.sdk

import android.content.Context
import android.view.KeyEvent
import android.widget.FrameLayout

class ItgOverlayView(context: Context) : FrameLayout(context) {
    fun isKeyEventConsumable(event: KeyEvent): Boolean =
        isShown && hasFocus() &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER)
}
