package dev.calnonex.offleash.ui.library

/**
 * Returns null for every item, so no item gets a key of its own.
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
