package dev.calnonex.offleash.core.spotify

/** Spotify playlist links: reading the id out of a shared link, and the embed page of an id. */
object SpotifyLink {
    /** `open.spotify.com/playlist/<id>`, with an optional `intl-xx/` segment and any query. */
    private val PLAYLIST_URL =
        Regex("""^(?:https?://)?open\.spotify\.com/(?:intl-[A-Za-z-]+/)?playlist/([A-Za-z0-9]+)(?:[/?#].*)?$""")

    private val PLAYLIST_URI = Regex("""^spotify:playlist:([A-Za-z0-9]+)$""")

    fun embedUrl(playlistId: String): String = "https://open.spotify.com/embed/playlist/$playlistId"

    /** The playlist id in [link], or null when it is not a playlist link or URI. */
    fun extractPlaylistId(link: String): String? {
        val text = link.trim()
        return (PLAYLIST_URL.matchEntire(text) ?: PLAYLIST_URI.matchEntire(text))?.groupValues?.get(1)
    }
}
