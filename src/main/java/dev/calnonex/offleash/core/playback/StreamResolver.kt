package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.error.NoPlayableStream
import dev.calnonex.offleash.core.error.ParseFailure
import dev.calnonex.offleash.core.error.PlayerRefused
import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.parse.asObj
import dev.calnonex.offleash.core.parse.int
import dev.calnonex.offleash.core.parse.long
import dev.calnonex.offleash.core.parse.obj
import dev.calnonex.offleash.core.parse.str
import dev.calnonex.offleash.core.parse.textOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Extraction of a direct playable stream out of the player-response JSON.
 *
 * Every outcome other than a [StreamInfo] is thrown as one of the typed
 * failures: [ParseFailure], [ContextRejected], [PlayerRefused] or
 * [NoPlayableStream].
 */
object StreamResolver {
    /** Upper bound (bits/sec) for the `BALANCED` quality pick. */
    private const val BALANCED_CAP_BPS: Int = 160_000

    /** Upper bound (bits/sec) for the `LOW` quality pick. */
    private const val LOW_CAP_BPS: Int = 80_000

    /** Best-first ordering = bitrate desc, then an `audio/mp4` candidate ahead of any other container. */
    private val bestFirst = Comparator<JsonObject> { a, b ->
        compareValues(b.int("bitrate") ?: 0, a.int("bitrate") ?: 0)
    }.thenBy { if (it.str("mimeType")?.startsWith("audio/mp4", ignoreCase = true) == true) 0 else 1 }

    /** Lowest-first ordering = bitrate asc, then an `audio/mp4` candidate ahead of any other container. */
    private val lowestFirst = Comparator<JsonObject> { a, b ->
        compareValues(a.int("bitrate") ?: 0, b.int("bitrate") ?: 0)
    }.thenBy { if (it.str("mimeType")?.startsWith("audio/mp4", ignoreCase = true) == true) 0 else 1 }

    /**
     * Resolve the stream from the player response.
     *
     * Order of concerns: a response that is not a JSON object fails to parse;
     * an `error:` object is a server-level context rejection;
     * `playabilityStatus.status != "OK"` is a per-video refusal carrying the
     * reason; otherwise the format pool is filtered:
     *  1. drop formats without a `url` (none left → [NoPlayableStream]);
     *  2. if any `audio/` candidate remains, select from those;
     *  3. otherwise select from all url-bearing formats.
     *
     * [quality] selects among the remaining candidates:
     * [QualityPreference.HIGH] (the default) takes the highest bitrate;
     * [QualityPreference.BALANCED] prefers candidates whose `bitrate` is
     * ≤ [BALANCED_CAP_BPS] and falls back to the whole pool when none is under
     * that cap; [QualityPreference.LOW] takes the best candidate under
     * [LOW_CAP_BPS], or the lowest-bitrate one when none is under that cap.
     * Formats whose `bitrate` is null are treated as 0.
     */
    @Suppress("TooGenericExceptionCaught")
    fun resolve(
        playerResponseJson: String,
        quality: QualityPreference = QualityPreference.HIGH,
    ): StreamInfo {
        // Both JSON syntax errors and a non-object result from asObj reach the null check below,
        // so every unreadable response ends as ParseFailure.
        val root = try {
            Json.parseToJsonElement(playerResponseJson).asObj()
        } catch (e: Exception) {
            throw ParseFailure("player response was not valid JSON (${e.javaClass.simpleName})")
        } catch (t: Throwable) {
            throw ParseFailure("player response could not be read (${t.javaClass.simpleName})")
        }
        // A valid JSON array or primitive lands here rather than in the catch blocks.
        if (root == null) throw ParseFailure("player response was not a JSON object")

        // An `error:` object at the response root is a server-level rejection,
        // checked before the playability status.
        root.obj("error")?.let { err ->
            throw ContextRejected(err.str("message") ?: "unknown server error")
        }

        // A missing playabilityStatus leaves status null, which is not "OK", so the response is a
        // refusal with reason "unknown", never a stream.
        val playability = root.obj("playabilityStatus")
        val status = playability.str("status")
        if (status != "OK") {
            // The fallbacks run in order: the plain reason, then the error screen's reason text,
            // then its subreason, then the status itself.
            val reason = playability.str("reason")
                ?: playability.obj("errorScreen")
                    .obj("playerErrorMessageRenderer").obj("reason").textOf()
                ?: playability.obj("errorScreen")
                    .obj("playerErrorMessageRenderer").obj("subreason").textOf()
                ?: status
                ?: "unknown"
            // A LOGIN_REQUIRED status always shows up in the derived reason.
            val derivedReason =
                if (status == "LOGIN_REQUIRED" && !reason.contains("LOGIN_REQUIRED", ignoreCase = true)) {
                    "$reason (LOGIN_REQUIRED)"
                } else {
                    // With status "LOGIN_REQUIRED" and reason "Sign in", the result is "Sign in
                    // (LOGIN_REQUIRED)". With no reason at all, the status is the reason and no
                    // suffix is added.
                    reason
                }
            throw PlayerRefused(derivedReason)
        }

        // A status of OK without streamingData is still a NoPlayableStream, not a refusal.
        val streamingData = root.obj("streamingData")
            ?: throw NoPlayableStream()

        // formats and adaptiveFormats share a shape and are pooled together.
        val candidates = buildList {
            for (field in listOf("formats", "adaptiveFormats")) {
                // A missing or non-array field is skipped, as is any element that is not an
                // object.
                val arr = streamingData[field] as? JsonArray ?: continue
                for (el in arr) el.asObj()?.let(::add)
            }
        }
        // Blank urls are dropped along with missing ones.
        val withUrl = candidates.filter { !it.str("url").isNullOrBlank() }
        if (withUrl.isEmpty()) throw NoPlayableStream()

        // Audio-only candidates are preferred; without any, every url-bearing format is eligible.
        val audioOnly = withUrl.filter {
            it.str("mimeType")?.startsWith("audio/", ignoreCase = true) == true
        }
        val pool = audioOnly.ifEmpty { withUrl }
        val best = selectFormat(pool, quality)

        return StreamInfo(
            url = best.str("url")!!, // non-null/non-blank by the withUrl filter
            mimeType = best.str("mimeType") ?: "",
            // Negative upstream values are clamped at zero.
            bitrate = (best.int("bitrate") ?: 0).coerceAtLeast(0),
            contentLength = best.long("contentLength")?.coerceAtLeast(0L),
            approxDurationMs = best.long("approxDurationMs")?.coerceAtLeast(0L),
        )
    }

    /**
     * Pick one [pool] candidate per [quality]. The pool is non-empty by the
     * caller's checks. HIGH is the best-first pick; BALANCED filters to
     * `bitrate <= BALANCED_CAP_BPS` and falls back to the whole pool when that
     * set is empty; LOW takes the best-first pick among `bitrate <= LOW_CAP_BPS`
     * and otherwise the lowest-first pick of the whole pool.
     */
    private fun selectFormat(pool: List<JsonObject>, quality: QualityPreference): JsonObject = when (quality) {
        // The sort is stable, so equal bitrate and container keep pool order, with formats ahead
        // of adaptiveFormats.
        QualityPreference.HIGH -> pool.sortedWith(bestFirst).first()
        QualityPreference.BALANCED -> {
            // A null bitrate counts as 0 and so always passes the cap. For bitrates of 256000,
            // 128000 and 48000, this picks 128000.
            val capped = pool.filter { (it.int("bitrate") ?: 0) <= BALANCED_CAP_BPS }
            (capped.ifEmpty { pool }).sortedWith(bestFirst).first()
        }
        QualityPreference.LOW -> {
            val capped = pool.filter { (it.int("bitrate") ?: 0) <= LOW_CAP_BPS }
            if (capped.isNotEmpty()) {
                capped.sortedWith(bestFirst).first()
            } else {
                // Nothing is at or under the cap here. For bitrates of 256000 and 192000, this
                // picks 192000.
                pool.sortedWith(lowestFirst).first()
            }
        }
    }
}
