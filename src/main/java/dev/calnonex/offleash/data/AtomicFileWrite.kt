package dev.calnonex.offleash.data

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/**
 * Crash-safe whole-file replacement: write `<file>.tmp`, **sync it**, rename over, then
 * **sync the containing directory**.
 *
 * If the rename cannot replace the destination, the bytes are written in place instead and
 * the temp file is removed afterwards.
 */
internal fun writeFileAtomically(file: File, bytes: ByteArray) {
    val parent = file.parentFile
    parent?.mkdirs()
    val tmp = File(parent, "${file.name}.tmp")
    writeAndSync(tmp, bytes)
    // Flush the temp's directory entry before renaming over it.
    syncDirectory(parent)
    if (renameReplacing(tmp, file)) {
        syncDirectory(parent)
        return
    }
    try {
        file.writeBytes(bytes)
    } finally {
        deleteQuietly(tmp)
    }
}

private fun writeAndSync(file: File, bytes: ByteArray) {
    FileOutputStream(file).use { out ->
        out.write(bytes)
        out.flush()
        try {
            out.fd.sync()
        } catch (e: Exception) {
            // Best-effort: an unsynced file is still a complete file on most devices.
        }
    }
}

/**
 * Flush a directory entry to disk. Failure is swallowed: the caller can do nothing better
 * with it.
 */
private fun syncDirectory(dir: File?) {
    dir ?: return
    try {
        FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { it.force(true) }
    } catch (e: Exception) {
        // Best-effort.
    }
}

/** Convenience for text files: encodes [text] as UTF-8. */
fun writeTextAtomically(file: File, text: String) = writeFileAtomically(file, text.toByteArray(Charsets.UTF_8))

/**
 * Replace [to] with [from], preferring the native rename; if that fails, delete [to] and
 * rename again.
 */
private fun renameReplacing(from: File, to: File): Boolean {
    // Try the atomic rename first: no delete, no window.
    if (from.renameTo(to)) return true
    return try {
        if (to.exists()) to.delete()
        from.renameTo(to)
    } catch (e: Exception) {
        false
    }
}

private fun deleteQuietly(file: File) {
    try {
        if (file.exists()) file.delete()
    } catch (e: Exception) {
        // Best-effort cleanup.
    }
}
