package dev.calnonex.offleash.ui.player

internal class QueueItemContentType<T>(
    private val entries: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type is set; the lookup only checks the index
        entries[index]
        // Null is the lazy list default, so every row shares one content type.
        return null
    }
}
