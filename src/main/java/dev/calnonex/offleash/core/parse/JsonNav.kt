package dev.calnonex.offleash.core.parse

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

private const val THUMBNAIL_FIT_WIDTH = 512

/** Recursion ceiling for [findAll]/[findFirst] so a pathological tree can't blow the stack. */
const val TREE_WALK_MAX_DEPTH = 100

fun JsonElement?.asObj(): JsonObject? = this as? JsonObject
fun JsonElement?.asArr(): JsonArray? = this as? JsonArray

fun JsonObject?.obj(key: String): JsonObject? = this?.get(key).asObj()
fun JsonObject?.arr(key: String): JsonArray? = this?.get(key).asArr()

fun JsonObject?.str(key: String): String? {
    val prim = this?.get(key) as? JsonPrimitive ?: return null
    return prim.contentOrNull
}

fun JsonObject?.int(key: String): Int? {
    val prim = this?.get(key) as? JsonPrimitive ?: return null
    // Also accepts numeric strings such as "512". A value that is neither an integer nor an
    // integer string gives null.
    return prim.intOrNull ?: prim.contentOrNull?.toIntOrNull()
}

fun JsonObject?.long(key: String): Long? {
    val prim = this?.get(key) as? JsonPrimitive ?: return null
    return prim.longOrNull ?: prim.contentOrNull?.toLongOrNull()
}

fun runsOf(node: JsonElement?): List<JsonObject> =
    node.asObj().arr("runs")?.mapNotNull { it.asObj() } ?: emptyList()

/**
 * Concatenate the `runs` of a Text node; if that yields nothing, read `simpleText`,
 * then `content`. A bare primitive yields its content. Safe on null.
 */
fun textOf(node: JsonElement?): String? {
    val obj = node.asObj() ?: return (node as? JsonPrimitive)?.contentOrNull
    obj.arr("runs")?.let { runs ->
        val joined = runs.joinToString("") { it.asObj().str("text") ?: "" }
        // When `runs` is empty or every run lacks `text`, this falls through to `simpleText`.
        if (joined.isNotEmpty()) return joined
    }
    obj.str("simpleText")?.let { return it }
    (obj["content"] as? JsonPrimitive)?.contentOrNull?.let { return it }
    return null
}

/** Recursive search for every value stored under [key] anywhere in the tree. */
fun findAll(node: JsonElement?, key: String, out: MutableList<JsonElement> = mutableListOf()): List<JsonElement> =
    findAll(node, key, out, depth = 0)

private fun findAll(node: JsonElement?, key: String, out: MutableList<JsonElement>, depth: Int): List<JsonElement> {
    // Subtrees deeper than the limit are skipped silently; the matches found so far are still
    // returned.
    if (depth > TREE_WALK_MAX_DEPTH) return out
    when (node) {
        is JsonObject -> {
            node[key]?.let { out.add(it) }
            // Children are searched even after a match, including the matched value itself. Nested
            // occurrences are collected in pre-order, the parent before its descendants.
            node.values.forEach { findAll(it, key, out, depth + 1) }
        }
        is JsonArray -> node.forEach { findAll(it, key, out, depth + 1) }
        else -> Unit
    }
    return out
}

/** Recursive search returning the first value stored under [key]. */
fun findFirst(node: JsonElement?, key: String): JsonElement? = findFirst(node, key, depth = 0)

private fun findFirst(node: JsonElement?, key: String, depth: Int): JsonElement? {
    if (depth > TREE_WALK_MAX_DEPTH) return null
    when (node) {
        is JsonObject -> {
            // The object's own key is checked before any child. The search is depth-first, though,
            // so a shallower match in a later sibling can lose.
            node[key]?.let { return it }
            for (value in node.values) findFirst(value, key, depth + 1)?.let { return it }
        }
        is JsonArray -> {
            for (value in node) findFirst(value, key, depth + 1)?.let { return it }
        }
        else -> Unit
    }
    return null
}

/**
 * Choose a cover art URL from a `thumbnails` array. Prefers the smallest rendition
 * at least [THUMBNAIL_FIT_WIDTH] wide, falling back to the widest available.
 */
fun bestThumbnailUrl(thumbnails: JsonElement?): String? {
    val arr = thumbnails.asArr() ?: return null
    var best: String? = null
    var bestWidth = -1
    var fit: String? = null
    var fitWidth = Int.MAX_VALUE
    for (t in arr) {
        val tObj = t.asObj() ?: continue
        val url = tObj.str("url") ?: continue
        val width = tObj.int("width") ?: 0
        // Ties go to the later entry. A missing width counts as 0, so such an entry is chosen only
        // when nothing wider has a URL.
        if (width >= bestWidth) { bestWidth = width; best = url }
        // Example: widths 60, 120, 544, 1200 give the 544 URL. With only 60 and 120, nothing fits
        // and the 120 URL is returned.
        if (width >= THUMBNAIL_FIT_WIDTH && width <= fitWidth) { fitWidth = width; fit = url }
    }
    return fit ?: best
}

/**
 * The LARGEST rendition in a `thumbnails` array. Picks the highest `width`.
 */
fun largestThumbnailUrl(thumbnails: JsonElement?): String? {
    val arr = thumbnails.asArr() ?: return null
    var best: String? = null
    var bestWidth = -1
    for (t in arr) {
        val tObj = t.asObj() ?: continue
        val url = tObj.str("url") ?: continue
        val width = tObj.int("width") ?: 0
        if (width >= bestWidth) { bestWidth = width; best = url }
    }
    return best
}

/**
 * Pull a usable thumbnail URL out of a YouTube Music thumbnail-bearing node by
 * checking the known container shapes (`thumbnail.thumbnails`,
 * `musicThumbnailRenderer.thumbnail.thumbnails`, …) in order.
 */
fun thumbnailUrlOf(node: JsonObject?): String? =
    thumbnailUrlOf(node, ::bestThumbnailUrl)

/** Like [thumbnailUrlOf] but returns the LARGEST rendition. */
fun headerThumbnailUrlOf(node: JsonObject?): String? =
    thumbnailUrlOf(node, ::largestThumbnailUrl)

private fun thumbnailUrlOf(node: JsonObject?, pick: (JsonElement?) -> String?): String? {
    if (node == null) return null
    // Ordered guesses at the known container shapes.
    val candidates = listOf(
        node.obj("thumbnail").obj("musicThumbnailRenderer").obj("thumbnail").arr("thumbnails"),
        node.obj("thumbnail").obj("croppedSquareThumbnailRenderer").obj("thumbnail").arr("thumbnails"),
        node.obj("thumbnail").arr("thumbnails"),
        node.obj("thumbnailRenderer").obj("musicThumbnailRenderer").obj("thumbnail").arr("thumbnails"),
        node.obj("thumbnailRenderer").obj("croppedSquareThumbnailRenderer").obj("thumbnail").arr("thumbnails"),
        node.obj("straplineThumbnail").obj("musicThumbnailRenderer").obj("thumbnail").arr("thumbnails"),
        node.obj("foregroundThumbnail").obj("musicThumbnailRenderer").obj("thumbnail").arr("thumbnails"),
    )
    // The first container that yields a URL wins. An absent container, an empty array or one whose
    // entries lack `url` falls through to the next shape.
    for (c in candidates) pick(c)?.let { return it }
    return null
}

/**
 * Parse a track/album duration like `4:05` or `1:02:03` into seconds. Returns
 * null when [text] isn't a pure `[h:]m:ss` duration.
 */
fun parseDurationSeconds(text: String?): Int? {
    val t = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Allows two or three colon-separated parts, with one or two digits after each colon. Signs,
    // decimals and text around the duration are rejected.
    if (!Regex("""\d+(:\d{1,2}){1,2}""").matches(t)) return null
    var total = 0L
    for (part in t.split(":")) {
        val n = part.toLongOrNull() ?: return null
        if (n > Int.MAX_VALUE) return null
        // Example: "1:02:03" gives (1*60 + 2)*60 + 3 = 3723. The running total is a Long, and it
        // is checked after every step, so anything above Int.MAX_VALUE returns null instead of
        // wrapping.
        total = total * 60 + n
        if (total > Int.MAX_VALUE) return null
    }
    return total.toInt()
}

/** True if [text] is a pure `[h:]m:ss` duration, e.g. "4:05" or "1:02:03". */
fun isDurationText(text: String): Boolean = parseDurationSeconds(text) != null

/**
 * Split a flattened `runs` list into bullet-delimited segments
 * ("Album • 2024" → ["Album", "2024"]), dropping segments with empty text.
 */
fun segmentsOf(runs: List<JsonObject>): List<TextSegment> {
    if (runs.isEmpty()) return emptyList()
    val segments = mutableListOf<TextSegment>()
    var current = mutableListOf<JsonObject>()
    for (run in runs) {
        val text = run.str("text") ?: ""
        // A leading or repeated bullet adds no segment, because `current` is still empty at that
        // point.
        if (text.trim() == "•") {
            if (current.isNotEmpty()) {
                segments.add(TextSegment(current.toList()))
                current = mutableListOf()
            }
        } else {
            current.add(run)
        }
    }
    if (current.isNotEmpty()) segments.add(TextSegment(current.toList()))
    // This filter runs after splitting, so segments whose combined text is empty are dropped and
    // do not leave gaps.
    return segments.filter { it.text.isNotEmpty() }
}
