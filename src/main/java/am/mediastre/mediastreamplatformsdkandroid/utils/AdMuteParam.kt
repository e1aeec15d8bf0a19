package am.mediastre.mediastreamplatformsdkandroid.utils

/**
 * Builds the advertising mute parameter ([KEY] = `vpmute`) for ad tag URLs, telling whether the
 * video plays muted (`1`) or with sound (`0`).
 *
 * The parameter name depends on the ad tag host:
 *
 *  * **Direct GAM tags** (authority containing `doubleclick.net` / `googleads.`): the
 *    `vpmute` key is used directly.
 *  * **Any other tag**: `custom.vpmute` is used.
 *
 * A mute value already present in the tag is never overwritten or duplicated.
 */
internal object AdMuteParam {

    /** The mute parameter key. */
    const val KEY = "vpmute"

    /** Host fragments identifying a direct GAM ad tag. */
    private val GAM_HOSTS = listOf("doubleclick.net", "googleads.")

    /** Returns the mute flag formatted for the `vpmute` value: `1` muted, `0` with sound. */
    fun value(willPlayMuted: Boolean): String = if (willPlayMuted) "1" else "0"

    /**
     * Whether the given ad tag URL already carries a mute parameter, either raw (`vpmute=`) or
     * URL-encoded (`vpmute%3D`, i.e. `vpmute=` percent-encoded).
     */
    fun isPresentIn(adTagUrl: String): Boolean =
        adTagUrl.contains("$KEY=", ignoreCase = true) ||
            adTagUrl.contains("$KEY%3D", ignoreCase = true)

    /**
     * Whether the tag is a direct GAM ad tag. Only the URL authority is checked, so a path or query
     * containing "doubleclick.net" does not classify a tag as direct.
     */
    fun isDirectGamTag(adTagUrl: String): Boolean =
        authorityOf(adTagUrl)?.let { authority ->
            GAM_HOSTS.any { authority.contains(it, ignoreCase = true) }
        } == true

    /**
     * Extracts the host/authority segment of [adTagUrl], or null when it has no scheme separator
     * or the authority is empty.
     */
    private fun authorityOf(adTagUrl: String): String? {
        val schemeEnd = adTagUrl.indexOf("://")
        if (schemeEnd < 0) return null

        val authorityStart = schemeEnd + "://".length
        val authorityEnd = adTagUrl
            .indexOfFirst(startIndex = authorityStart) { char ->
                char == '/' || char == '?' || char == '#'
            }

        return adTagUrl.substring(authorityStart, authorityEnd).takeIf { it.isNotEmpty() }
    }

    /** Index of the first char from [startIndex] matching [predicate], or the string length if none does. */
    private inline fun String.indexOfFirst(startIndex: Int, predicate: (Char) -> Boolean): Int {
        for (i in startIndex until length) {
            if (predicate(this[i])) return i
        }
        return length
    }

    /** Returns the parameter name to use for [adTagUrl]. */
    fun paramName(adTagUrl: String): String =
        if (isDirectGamTag(adTagUrl)) KEY else "custom.$KEY"

    /**
     * Appends the mute parameter to [adTagUrl] when it is not already present. Blank URLs and
     * pre-tagged URLs are returned untouched.
     */
    fun appendTo(adTagUrl: String, willPlayMuted: Boolean): String {
        // The presence check ignores case and matches any key ending in vpmute, including
        // custom.vpmute. Neither name is ever added a second time.
        if (adTagUrl.isBlank() || isPresentIn(adTagUrl)) return adTagUrl

        // "a" becomes "a?…". "a?" and "a?b=1&" take no separator. "a?b=1" takes "&".
        val separator = when {
            !adTagUrl.contains("?") -> "?"
            adTagUrl.last() == '?' || adTagUrl.last() == '&' -> ""
            else -> "&"
        }
        return "$adTagUrl$separator${paramName(adTagUrl)}=${value(willPlayMuted)}"
    }
}
