package am.mediastre.mediastreamplatformsdkandroid.utils

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking HTTP calls for the platform's endpoints; callers run them off the main thread. A status
 * other than 2xx throws an IOException naming it.
 */
internal object Http {
    fun get(url: String): String = request(url, "GET", null)

    fun post(url: String, json: String?): String = request(url, "POST", json)

    private fun request(url: String, method: String, json: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (json != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(json.toByteArray()) }
            }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $url")
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }
}
