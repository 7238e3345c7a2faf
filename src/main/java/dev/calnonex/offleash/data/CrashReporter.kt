package dev.calnonex.offleash.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Local, best-effort crash capture with NO uploads.
 *
 * This installs a global uncaught-exception handler that writes the trace to a
 * single file under app-private storage, then hands off to the previously
 * installed handler so the process still dies normally.
 *
 * The file is plain text, capped and scrubbed of anything token- or
 * URL-shaped. Nothing is transmitted from here.
 */
object CrashReporter {

    /** Private file the last crash trace is written to (see fileIn). */
    const val CRASH_FILE_NAME = "last_crash.txt"

    // Keep the persisted trace small; longer traces are truncated.
    private const val MAX_TRACE_CHARS = 12_000

    // URLs, bearer tokens and secret query pairs should never end up in a crash trace.
    private val URL_IN_TRACE = Regex("https?://\\S+")
    private val BEARER_IN_TRACE = Regex("(?i)Bearer\\s+\\S+")
    private val SECRET_PAIR_IN_TRACE =
        Regex("(?i)(access_token|refresh_token|client_secret|id_token|api_key)=[^&\\s\"']+")

    fun fileIn(context: Context): File = File(context.noBackupFilesDir, CRASH_FILE_NAME)

    /**
     * Installs the crash handler. Wraps whatever handler was already installed
     * so its behavior is preserved.
     */
    fun install(context: Context) {
        val file = fileIn(context)
        // The previous handler is read before ours replaces it. Reading it afterwards would return
        // this handler and make it call itself.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val trace = formatTrace(thread.name, throwable, System.currentTimeMillis())
                // Opening without append truncates the file, so only the most recent crash is
                // kept.
                FileOutputStream(file).use { out ->
                    out.write(trace.toByteArray(Charsets.UTF_8))
                    out.flush()
                }
            } catch (_: Throwable) {
                // Never let crash capture itself throw — we're already dying.
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                // With no earlier handler, the process is killed explicitly so it does not linger
                // after the crash. exitProcess is the fallback if the kill does not take.
                android.os.Process.killProcess(android.os.Process.myPid())
                kotlin.system.exitProcess(10)
            }
        }
    }

    /** The last captured crash trace, or null when none is available. */
    fun read(file: File): String? = try {
        // An empty or whitespace-only file counts as no crash.
        if (file.isFile) file.readText(Charsets.UTF_8).ifBlank { null } else null
    } catch (_: Exception) {
        null
    }

    /** Removes the captured trace. */
    fun clear(file: File) {
        try {
            file.delete()
        } catch (_: Exception) {
            // Best effort.
        }
    }

    /**
     * Renders a trace with a short header, capped in length and scrubbed of
     * URL/token-shaped content. Pure and deterministic for a given timestamp.
     */
    fun formatTrace(threadName: String, throwable: Throwable, epochMs: Long): String {
        // A new formatter on each call avoids sharing SimpleDateFormat across threads. The output
        // uses the device's default time zone.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(epochMs))
        val body = StringWriter().also { w ->
            PrintWriter(w).use { pw ->
                pw.println("The app stopped unexpectedly at $stamp (thread: $threadName).")
                throwable.printStackTrace(pw)
            }
        }.toString().trimEnd()

        var scrubbed = body
        // URLs are scrubbed first so a token inside a query string goes with the whole link. The
        // later passes catch tokens outside URLs.
        scrubbed = URL_IN_TRACE.replace(scrubbed, "[link removed]")
        scrubbed = BEARER_IN_TRACE.replace(scrubbed, "Bearer [removed]")
        // $1 keeps the key name, so "api_key=abc" becomes "api_key=[removed]".
        scrubbed = SECRET_PAIR_IN_TRACE.replace(scrubbed, "$1=[removed]")

        // The cap is applied after scrubbing, so no secret is cut in half before it is matched.
        // The result can exceed the cap by the marker's length.
        return if (scrubbed.length > MAX_TRACE_CHARS) {
            scrubbed.substring(0, MAX_TRACE_CHARS) + "\n… (trace truncated)"
        } else {
            scrubbed
        }
    }
}
