package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context

import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions

/**
 * Supports cast feature for Chromecast on any region
 * Provides the default or EU receiver by demand
 */
class MediastreamCastOptionsProvider : OptionsProvider {

    /**
     * The Cast framework reads these options when its shared context is created, so saveIsEurope
     * must run before then to pick the receiver.
     */
    override fun getCastOptions(context: Context): CastOptions {
        // Read the saved preference for server region access
        val prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
        // Create the receiver app id depending on the region
        val receiverAppId = if (prefs.getBoolean(KEY_IS_EUROPE, false)) {
            APP_ID_EU
        } else {
            APP_ID_DEFAULT
        }

        val notificationOptions = NotificationOptions.Builder()
            .setTargetActivityClassName(MediastreamCastNotificationActivity::class.java.name)
            .build()
        val mediaOptions = CastMediaOptions.Builder()
            .setExpandedControllerActivityClassName(MediastreamExpandedControlsActivity::class.java.name)
            .setNotificationOptions(notificationOptions)
            .build()

        // Sessions are neither resumed nor reconnected automatically, and ending a session also
        // stops the receiver app.
        return CastOptions.Builder()
            .setResumeSavedSession(false) // Prevent automatic resume of a saved session
            .setEnableReconnectionService(false) // Disable reconnection service
            .setReceiverApplicationId(receiverAppId)
            .setStopReceiverApplicationWhenEndingSession(true) // stop the receiver when the session ends
            .setRemoteToLocalEnabled(true)
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    /**
     * Only the built-in Cast session type is offered.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider> = emptyList()

    companion object {
        const val APP_ID_EU: String = "EU_RECEIVER_APP_ID" // EU
        const val APP_ID_DEFAULT: String = "DEFAULT_RECEIVER_APP_ID" // Default

        // Shared by getCastOptions and saveIsEurope; changing either name makes previously saved
        // values unreadable.
        const val PREFS_NAME: String = "mediastream_cast_prefs"
        const val KEY_IS_EUROPE: String = "is_europe"

        // apply() writes to disk in the background, but the new value is visible to later reads in
        // this process right away.
        fun saveIsEurope(context: Context, isEurope: Boolean) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_IS_EUROPE, isEurope)
                .apply()
        }
    }
}
