/*
 * Groups feed items under a title that may be null.
 */
package dev.calnonex.offleash.core.model

data class Section(val title: String?, val items: List<FeedItem>)
