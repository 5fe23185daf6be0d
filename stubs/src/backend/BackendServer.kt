// Stand-in for the SDK's backend server (not available here): an in-memory HTTP server on
// 127.0.0.1 that serves the routes the SDK calls and computes each reply from what it is sent.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** Started by the example host and the tests: `val url = BackendServer().start()`, then stop(). */
class BackendServer {

    private var server: HttpServer? = null
    internal val state = BackendState()
    private val routes = HashMap<String, (Call) -> Reply>()

    init {
        UserRoutes(state).install(routes)
        ChargeRoutes(state).install(routes)
        MiscRoutes(state).install(routes)
    }

    /** Every request seen, oldest first: path and its parameters. */
    val requests: MutableList<Pair<String, Map<String, String>>> = java.util.concurrent.CopyOnWriteArrayList()

    /** Binds a free port on 127.0.0.1 and returns the base URL ("http://127.0.0.1:port"). */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        s.start()
        server = s
        return url()
    }

    fun url(): String = "http://127.0.0.1:${server!!.address.port}"

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val params = LinkedHashMap<String, String>()
        ex.requestURI.rawQuery?.let { params.putAll(parseForm(it)) }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        params.putAll(parseBody(body, ex.requestHeaders.getFirst("Content-Type") ?: ""))
        requests.add(path to params)
        val route = routes[path]
        val reply = try {
            // One request at a time: the state is plain in-memory data.
            synchronized(state) { route?.invoke(Call(params)) } ?: Reply.status(404, "no route $path")
        } catch (e: Throwable) {
            Reply.json(fail(0, e.message ?: e.toString()))
        }
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        ex.responseHeaders.add("Content-Type", reply.type)
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun parseBody(body: String, type: String): Map<String, String> {
        val t = body.trim()
        if (t.isEmpty()) return emptyMap()
        if (type.contains("json") || t.startsWith("{")) {
            val obj = Codec.json.parseToJsonElement(t) as? JsonObject ?: return emptyMap()
            return obj.mapValues { (_, v) -> Codec.text(v) }
        }
        return parseForm(t)
    }

    private fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        val k = if (i < 0) it else it.substring(0, i)
        val v = if (i < 0) "" else it.substring(i + 1)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
}

/** One request's flattened parameters (nested JSON kept as JSON text). */
class Call(val params: Map<String, String>) {
    operator fun get(key: String): String? = params[key]?.takeIf { it.isNotEmpty() }
    fun need(key: String): String = get(key) ?: throw IllegalArgumentException("$key empty")
    /** The "time" the client sent; data lists start with it so the client can match the reply. */
    val time: String get() = need("time")
}

class Reply(val status: Int, val body: String, val type: String, val location: String? = null) {
    companion object {
        fun json(obj: JsonObject) = Reply(200, obj.toString(), "application/json; charset=utf-8")
        fun status(code: Int, msg: String) = Reply(code, msg, "text/plain; charset=utf-8")
        fun redirect(to: String) = Reply(302, "", "text/plain", to)
    }
}

/** The reply every caller parses: ret 1 and msg "success" with [content]. */
fun ok(content: Map<String, Any?> = emptyMap()): Reply = Reply.json(buildJsonObject {
    put("ret", JsonPrimitive(1))
    put("msg", JsonPrimitive("success"))
    put("content", Codec.element(content))
})

fun fail(ret: Int, msg: String): JsonObject = buildJsonObject {
    put("ret", JsonPrimitive(ret))
    put("msg", JsonPrimitive(msg))
}

fun failReply(ret: Int, msg: String): Reply = Reply.json(fail(ret, msg))

internal fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.content
