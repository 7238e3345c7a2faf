/*
 * Turns a key function over an index-addressed list into an index-only lookup.
 */
package dev.calnonex.offleash.ui.player

internal class QueueItemKey<T>(
    private val key: (Int, T) -> Any,
    private val entries: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, entries[index])
}
