package dev.calnonex.offleash.core.parse

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// The other call forms of JsonNav's helpers: extensions for the plain functions and plain
// functions for the extensions. Kept in their own file so the JVM names do not clash.

fun JsonElement?.textOf(): String? = textOf(this)
fun JsonElement?.runsOf(): List<JsonObject> = runsOf(this)
fun List<JsonObject>.segmentsOf(): List<TextSegment> = segmentsOf(this)
fun JsonElement?.largestThumbnailUrl(): String? = largestThumbnailUrl(this)

fun asObj(element: JsonElement?): JsonObject? = element.asObj()
fun str(obj: JsonObject?, key: String): String? = obj.str(key)
