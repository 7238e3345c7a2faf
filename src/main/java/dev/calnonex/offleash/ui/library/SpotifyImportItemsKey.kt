/*
 * Maps a list index to the key of the item there.
 */
package dev.calnonex.offleash.ui.library

internal class SpotifyImportItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
