/*
 * Decodes store JSON while tolerating damage: a file is parsed to one keyed array, and each
 * element goes through a lenient decoder that salvages what it can or returns null.
 */
package dev.calnonex.offleash.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Lenient decode helpers for the file stores.
 *
 * Each entry decodes independently, so one entry that fails to decode is dropped
 * instead of failing the whole file.
 */
internal val storeJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

internal fun decodeTrackLenient(element: JsonElement): TrackDto? =
    runCatching { storeJson.decodeFromJsonElement(TrackDto.serializer(), element) }.getOrNull()

private fun decodeTracksLenient(element: JsonElement): List<TrackDto> {
    val array = (element as? JsonObject)?.get("tracks") as? JsonArray ?: return emptyList()
    return array.mapNotNull { decodeTrackLenient(it) }
}

/**
 * If strict decoding throws, the playlist is rebuilt by hand, and a missing or non-string id or
 * name gives null.
 */
internal fun decodePlaylistLenient(element: JsonElement): LocalPlaylistDto? =
    runCatching { storeJson.decodeFromJsonElement(LocalPlaylistDto.serializer(), element) }.getOrElse {
        val root = element as? JsonObject ?: return null
        val id = (root["id"] as? JsonPrimitive)?.takeIf { p -> p.isString }?.contentOrNull ?: return null
        val name = (root["name"] as? JsonPrimitive)?.takeIf { p -> p.isString }?.contentOrNull ?: return null
        // A missing or non-numeric timestamp becomes 0.
        val created = (root["createdAtEpochMs"] as? JsonPrimitive)?.longOrNull ?: 0L
        // Tracks are salvaged one by one, so bad ones are dropped without losing the playlist.
        LocalPlaylistDto(id, name, created, decodeTracksLenient(element))
    }

/**
 * Returns null for unparsable text, a non-object root, or a key that is absent or not an array.
 */
internal fun storeFileArray(text: String, key: String): JsonArray? =
    runCatching {
        (storeJson.parseToJsonElement(text) as? JsonObject)?.get(key) as? JsonArray
    }.getOrNull()
