/*
 * Turns a now-playing response for live audio into a song-change callback. The response's
 * song_code is compared with lastFetchedSongCode, so listeners only hear about a new song, not
 * about repeated polls of the same one. The payload carries artist, song title, song code and a
 * poster, which is built on the environment's crop host or falls back to the notification image.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log

import java.net.MalformedURLException
import java.net.URL

import org.json.JSONObject

/**
 * Applies a live audio metadata update result (success, response, extra).
 */
internal suspend fun MediastreamPlayer.applyMetadataUpdate(result: Triple<Boolean, String?, String?>) {
    val (success, response, _) = result
    when {
        success -> {
            Log.e(TAG, "TimerCall: currentSongResponse: $response")
            response?.let { currentSongResponse ->
                val currentSongJSON = JSONObject(currentSongResponse)
                val currentSongCode = currentSongJSON.optString("song_code", "")
                val sendingData = JSONObject()
                // optString falls back to mediaTitle only when song_code is absent; an empty
                // song_code is swapped for mediaTitle further down.
                var updatedMediaTitle: String? = currentSongJSON.optString("song_code", mediaTitle)
                val updatedMediaPoster = currentSongJSON.optString("image_src", "")
                sendingData.put("artist", currentSongJSON.optString("artist_code", ""))
                Log.e("TAG", "TimerCall: newSongCode: $currentSongCode, lastFetchedSongCode: $lastFetchedSongCode")
                // lastFetchedSongCode is updated before the payload is built, so a song with an
                // empty code is reported once and then skipped until a different code arrives.
                if (currentSongCode != lastFetchedSongCode) {
                    lastFetchedSongCode = currentSongCode
                    if (currentSongJSON.has("image_src")) {
                        val baseUrl = if (msConfig?.environment == MediastreamPlayerConfig.Environment.DEV) {
                            MediastreamPlayer.NowPlayingCropUrl.DEV.toString()
                        } else {
                            MediastreamPlayer.NowPlayingCropUrl.PRODUCTION.toString()
                        }
                        try {
                            val poster = URL("$baseUrl/${currentSongJSON.getString("image_src")}")
                            sendingData.put("poster", poster)
                        } catch (e: MalformedURLException) {
                            e.printStackTrace()
                        }
                    } else {
                        sendingData.put("poster", msConfig?.notificationImageUrl)
                    }
                    if (updatedMediaTitle.isNullOrEmpty())
                        updatedMediaTitle = mediaTitle
                    // When image_src exists but is empty, this overwrites the crop URL built above
                    // with the notification image, or with an empty string when there is none.
                    if (updatedMediaPoster.isNullOrEmpty())
                        sendingData.put("poster", msConfig?.notificationImageUrl ?: "")
                    sendingData.put("song", updatedMediaTitle)
                    sendingData.put("song_code", currentSongCode)
                    msCallbacks.forEach { it?.onLiveAudioCurrentSongChanged(sendingData) }
                }
            }
        }
        // A failed fetch is ignored, and lastFetchedSongCode keeps its value.
        !success -> { /* error */ }
    }
}
