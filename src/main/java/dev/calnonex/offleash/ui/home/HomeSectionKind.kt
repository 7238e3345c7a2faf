package dev.calnonex.offleash.ui.home

/** The Home shelves told apart by title (see [classifyHomeSection]). */
enum class HomeSectionKind { LISTEN_AGAIN, FORGOTTEN_FAVORITES, OTHER }
