package dev.calnonex.offleash.core.parse

import kotlinx.serialization.json.JsonObject

/** One bullet-delimited part of a `runs` list (see [segmentsOf]) and the links its runs carry. */
data class TextSegment(val runs: List<JsonObject>) {
    /** The runs' text joined and trimmed. */
    val text: String = runs.joinToString("") { it.str("text").orEmpty() }.trim()

    /** The first browse endpoint among the runs. */
    fun browseEndpoint(): JsonObject? =
        runs.firstNotNullOfOrNull { it.obj("navigationEndpoint").obj("browseEndpoint") }

    fun browseId(): String? = browseEndpoint().str("browseId")

    fun pageType(): String? = browseEndpoint().obj("browseEndpointContextSupportedConfigs")
        .obj("browseEndpointContextMusicConfig").str("pageType")
}
