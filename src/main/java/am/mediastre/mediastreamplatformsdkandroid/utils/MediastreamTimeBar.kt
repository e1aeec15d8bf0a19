package am.mediastre.mediastreamplatformsdkandroid.utils

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi

import com.github.rubensousa.previewseekbar.media3.PreviewTimeBar

/**
 * The controls' time bar (id exo_progress): a media3 DefaultTimeBar that also shows a trick-play
 * preview frame while scrubbing.
 */
@OptIn(UnstableApi::class)
class MediastreamTimeBar(context: Context, attrs: AttributeSet?) : PreviewTimeBar(context, attrs)
