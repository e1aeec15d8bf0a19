/*
 * Downloads an SVG from a URL, renders it to a picture drawable and shows it in an image view; any
 * failure is only logged.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.graphics.drawable.PictureDrawable
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.caverock.androidsvg.SVG

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MediastreamPlayer.loadSvgIntoImageView(url: String, imageView: ImageView) {
    try {
        // The download and parsing run on the caller's dispatcher, and use closes the stream.
        val svg = URL(url).openStream().use { SVG.getFromInputStream(it) }
        val drawable = PictureDrawable(svg.renderToPicture())
        // The view is only touched on the main thread, with a software layer set before the
        // picture drawable.
        withContext(Dispatchers.Main) {
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            imageView.setImageDrawable(drawable)
        }
    } catch (e: Exception) {
        Log.e(TAG, "loadSvgIntoImageView: failed to load SVG from $url", e)
    }
}
