/*
 * Holds a filter's label with params, which may be null.
 */
package dev.calnonex.offleash.core.model

data class SearchFilter(val label: String, val params: String?)
