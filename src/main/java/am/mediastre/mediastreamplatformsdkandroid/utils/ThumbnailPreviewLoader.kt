/*
 * Feeds the preview seek bar's scrub callbacks into an ImageView. The first loadPreview starts one
 * background download. The decoded bitmap is stored on the main thread, and later calls crop the
 * frame for the latest position from it. Position and max are saved before any fetch, so the frame
 * shown when the download lands follows the last scrub.
 */
package am.mediastre.mediastreamplatformsdkandroid.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView

import com.github.rubensousa.previewseekbar.PreviewLoader

import java.net.URL
import java.util.concurrent.Executors

/**
 * Shows the trick-play preview of [url] for the scrubbed position. The image is fetched once; an image
 * wider than 16:9 is read as a strip of 16:9 frames spread over the duration.
 */
class ThumbnailPreviewLoader(
    context: Context,
    private val imageView: ImageView,
    private val url: String,
) : PreviewLoader {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var sheet: Bitmap? = null
    private var loading = false
    private var lastPosition = 0L
    private var lastMax = 0L

    override fun loadPreview(currentPosition: Long, max: Long) {
        lastPosition = currentPosition
        lastMax = max
        // Until a sheet is stored, each call goes to fetch, where the loading flag allows one
        // download at a time; a failed download leaves sheet null, so the next scrub tries again.
        sheet?.let { show(it) } ?: fetch()
    }

    private fun fetch() {
        if (loading) return
        loading = true
        loader.execute {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.w("ThumbnailPreviewLoader", "preview not loaded from $url: ${e.message}")
                null
            }
            mainHandler.post {
                loading = false
                sheet = bitmap
                bitmap?.let { show(it) }
            }
        }
    }

    private fun show(bitmap: Bitmap) {
        // Example: a 90-px-high image gives 160-px frames, so 1600 px wide is 10 frames; position
        // 30 of max 100 picks index 3, cropped at x = 480.
        val frameWidth = bitmap.height * 16 / 9
        val frames = (bitmap.width / frameWidth.coerceAtLeast(1)).coerceAtLeast(1)
        if (frames == 1) {
            imageView.setImageBitmap(bitmap)
            return
        }
        val index = if (lastMax > 0) (lastPosition * frames / lastMax).toInt().coerceIn(0, frames - 1) else 0
        imageView.setImageBitmap(Bitmap.createBitmap(bitmap, index * frameWidth, 0, frameWidth, bitmap.height))
    }

    companion object {
        /**
         * One daemon thread is shared by every loader, so downloads run one after another and
         * never keep the process alive.
         */
        private val loader = Executors.newSingleThreadExecutor { Thread(it, "MsPreviewLoader").apply { isDaemon = true } }
    }
}
