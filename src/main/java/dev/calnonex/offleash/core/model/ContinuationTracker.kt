package dev.calnonex.offleash.core.model

/**
 * Tracks token-paginated reads and refuses to re-send a token already used in this feed.
 *
 * [current] is whatever the server last returned, but each token can be *used* once, so a
 * feed that cycles its tokens ends instead of looping the same batch forever.
 *
 * Not thread-safe.
 */
class ContinuationTracker {
    /** The current continuation token, or null when the feed is exhausted or cycling. */
    var current: String? = null
        private set

    private val seenTokens = mutableSetOf<String>()

    /**
     * Begins a feed. A non-empty [firstToken] counts as already used, so the feed cannot loop
     * back to its first page.
     */
    fun start(firstToken: String?): String? {
        seenTokens.clear()
        // An empty token counts as none, so the feed starts exhausted.
        current = firstToken?.takeIf { it.isNotEmpty() }?.also { seenTokens.add(it) }
        return current
    }

    /**
     * Records a fetched page and stores its token, or null (ending the feed) when the server
     * returned no token, repeated the one just used, or cycled back to one already seen.
     *
     * [sentToken] is passed in rather than read back from [current], so the tracker is advanced
     * with the token of the request this response belongs to.
     */
    fun advance(sentToken: String, receivedToken: String?): String? {
        // The add runs last, so null, empty or just-sent tokens are never recorded; add returning
        // false marks a token already used.
        current = if (receivedToken.isNullOrEmpty() || receivedToken == sentToken ||
            !seenTokens.add(receivedToken)
        ) {
            null
        } else {
            receivedToken
        }
        return current
    }

    /**
     * Like [advance], but only if [sentToken] is still the current token; returns whether it
     * advanced.
     */
    fun tryAdvance(sentToken: String, receivedToken: String?): Boolean {
        // A stale response, for a token replaced by reset, start or an earlier advance, is dropped
        // without changing the feed.
        if (current != sentToken) return false
        advance(sentToken, receivedToken)
        return true
    }

    /** Abandons the feed: clears the seen tokens and the current token. */
    fun reset() {
        seenTokens.clear()
        current = null
    }
}
