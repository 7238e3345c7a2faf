/*
 * Key function that returns null for any item it is given.
 */
package dev.calnonex.offleash.ui.library

internal object SpotifyImportDefaultKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
