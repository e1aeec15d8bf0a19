package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * DRM protection of the content. The vertical feed only checks whether it is set.
 */
class DrmData
