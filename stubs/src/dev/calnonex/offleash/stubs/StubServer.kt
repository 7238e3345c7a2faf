// The local HTTP server that stands in for every server the app talks to (InnerTube, the stream
// host, lrclib, Spotify, Google sign-in), routed by path on 127.0.0.1; used by tests and the start
// command. Also holds the request/reply plumbing and the small JSON builders the other files use.
package dev.calnonex.offleash.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Start with `val server = StubServer().start()`, point the app at [origin] (system property
 * `offleash.origin`), and [stop] it when done. `main` serves on the port given (default 8099).
 */
class StubServer(val catalogue: Catalogue = Catalogue.load()) {
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val signIn = SignIn(this)
    private val innerTube = InnerTube(this, signIn)
    private val media = Media(this)
    private val spotify = Spotify(this)

    val port: Int get() = http?.address?.port ?: error("StubServer is not started")
    val origin: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): StubServer = apply {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { ex -> try { reply(ex, route(Call(ex))) } finally { ex.close() } }
        server.start()
        http = server
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
    }

    private fun route(call: Call): Reply {
        val p = call.path
        return try {
            when {
                p.startsWith("/youtubei/v1/") -> innerTube.handle(p.removePrefix("/youtubei/v1/"), call)
                p == "/videoplayback" -> media.stream(call)
                p.startsWith("/img/") -> media.image(call)
                p == "/api/get" -> media.lrclib(call)
                p.startsWith("/embed/playlist/") -> spotify.embed(p.removePrefix("/embed/playlist/"))
                p == "/embed/api/token" -> spotify.token()
                p == "/pathfinder/v1/query" -> spotify.query(call)
                p in SignIn.PATHS -> signIn.handle(p, call)
                else -> Reply.text(404, "no stand-in for $p")
            }
        } catch (e: Exception) {
            Reply.text(500, "stand-in failed: $e")
        }
    }

    private fun reply(ex: HttpExchange, r: Reply) {
        r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", r.type)
        val noBody = r.body.isEmpty() || ex.requestMethod == "HEAD"
        if (ex.requestMethod == "HEAD") ex.responseHeaders.add("Content-Length", r.body.size.toString())
        ex.sendResponseHeaders(r.status, if (noBody) -1 else r.body.size.toLong())
        if (!noBody) ex.responseBody.write(r.body)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer().start(args.firstOrNull()?.toInt() ?: 8099)
            println("Stand-in servers answer at ${server.origin} (set -Doffleash.origin=${server.origin})")
            Thread.currentThread().join()
        }
    }
}

/** One request: method, path, query, headers and body (as JSON or form fields on demand). */
class Call(ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path
    val query: Map<String, String> = fields(ex.requestURI.rawQuery)
    private val headers = ex.requestHeaders
    val body: String = ex.requestBody.readBytes().decodeToString()
    val json: JsonObject? by lazy { runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull() }
    val form: Map<String, String> by lazy { fields(body) }

    fun header(name: String): String? = headers.getFirst(name)
    fun bearer(): String = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ").orEmpty()

    private fun fields(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { kv -> kv.substringBefore('=').let(::decode) to kv.substringAfter('=', "").let(::decode) }

    private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
}

class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(status: Int, body: JsonElement, prefix: String = "") =
            Reply(status, (prefix + body.toString()).toByteArray(), "application/json; charset=utf-8")
        fun json(body: JsonElement) = json(200, body)
        fun text(status: Int, text: String, type: String = "text/plain; charset=utf-8") =
            Reply(status, text.toByteArray(), type)
    }
}

/** A JSON object of the non-null pairs; values may be strings, numbers, booleans, lists or JSON. */
fun j(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to el(it.second) })

/** {"a":{"b":value}} for path "a.b". */
fun at(path: String, value: Any?): JsonObject =
    path.split('.').foldRight(el(value)) { key, inner -> JsonObject(mapOf(key to inner)) } as JsonObject

fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::el))
    else -> error("not JSON: $v")
}

fun JsonObject?.s(key: String): String? = (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject?.o(key: String): JsonObject? = this?.get(key) as? JsonObject
