package dev.calnonex.offleash.ui.library

/**
 * Returns null for every item, so no item gets a content type of its own.
 */
internal object DefaultItemContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
