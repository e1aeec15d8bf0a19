package am.mediastre.mediastreamplatformsdkandroid

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity

/**
 * Supports cast feature for Chromecast
 *
 * Expanded Controller
 */
class MediastreamExpandedControlsActivity : ExpandedControllerActivity()
