/*
 * Stand-in for the video platform's content server (test and example use only): media configurations,
 * the event collector, DAI stream creation, VAST ads, generated media files (and stored SVGs), vertical playlists and
 * now-playing, each answer computed from platform.json and served on 127.0.0.1 with the JDK's HTTP server.
 */
package stubs.platform

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private class Reply(val status: Int, val type: String? = null, val body: ByteArray = ByteArray(0))

private class Route(methods: String, path: String, val handle: (List<String>, HttpExchange) -> Reply) {
    val methods = methods.split(' ').toSet()
    val path = Regex(path)
}

class PlatformServer(private val port: Int = 0, private val clock: () -> Long = System::currentTimeMillis) : AutoCloseable {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val data: JsonObject = PlatformServer::class.java.getResourceAsStream("/platform.json")
        ?.reader()?.use { JsonParser.parseReader(it).asJsonObject } ?: error("/platform.json is not on the class path")
    private val events = mutableListOf<JsonObject>()
    private val vastLog = mutableListOf<String>()
    private val sessions = LinkedHashMap<String, String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var startTime = 0L

    val baseUrl: String get() = "http://127.0.0.1:${(server ?: error("PlatformServer is not started")).address.port}"
    val collected: List<JsonObject> get() = synchronized(events) { events.map { it.deepCopy() } }
    val vastRequests: List<String> get() = synchronized(vastLog) { vastLog.toList() }
    val daiSessions: Map<String, String> get() = synchronized(sessions) { LinkedHashMap(sessions) }

    fun start(): PlatformServer {
        check(server == null) { "PlatformServer is already started" }
        val pool = Executors.newCachedThreadPool { Thread(it, "platform-stand-in").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> exchange.use { respond(it) } }
        http.executor = pool
        startTime = clock()
        http.start()
        server = http
        executor = pool
        return this
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private val routes = listOf(
        Route("GET", "/(vod|live)/([^/]+)\\.json") { g, ex -> mediaConfig(g[1], g[2], params(ex)) },
        Route("GET POST", "/collector") { _, ex -> collector(ex) },
        Route("POST", "/linear/v1/(hls|dash)/event/([^/]+)/stream") { g, _ -> daiStream(g[1], g[2]) },
        Route("GET", "/vast/([^/]+)\\.xml") { g, ex -> vast(g[1], ex.requestURI.rawQuery ?: "") },
        Route("GET HEAD", "/media/([^/]+)\\.(wav|mp4|png|svg)") { g, _ -> mediaFile(g[1], g[2]) },
        Route("GET", "/vertical/([^/]+)\\.json") { g, ex -> playlistPage(g[1], params(ex)) },
        Route("GET", "/nowplaying/([^/]+)\\.json") { g, _ -> nowPlaying(g[1]) },
    )

    private fun respond(ex: HttpExchange) {
        val path = ex.requestURI.path
        val route = routes.firstOrNull { it.path.matches(path) }
        val reply = when {
            route == null -> notFound()
            ex.requestMethod !in route.methods -> {
                ex.responseHeaders.set("Allow", route.methods.joinToString(", "))
                problem(405, "method not allowed")
            }
            else -> try {
                route.handle(route.path.matchEntire(path)!!.groupValues, ex)
            } catch (e: Exception) {
                problem(500, e.toString())
            }
        }
        reply.type?.let { ex.responseHeaders.set("Content-Type", it) }
        when {
            reply.status == 204 || reply.body.isEmpty() -> ex.sendResponseHeaders(reply.status, -1)
            ex.requestMethod == "HEAD" -> {
                ex.responseHeaders.set("Content-Length", reply.body.size.toString())
                ex.sendResponseHeaders(reply.status, -1)
            }
            else -> {
                ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
                ex.responseBody.write(reply.body)
            }
        }
    }

    private fun json(value: JsonElement, status: Int = 200, replaceBase: Boolean = true): Reply {
        val text = gson.toJson(value).let { if (replaceBase) it.replace("\${BASE}", baseUrl) else it }
        return Reply(status, "application/json", text.toByteArray())
    }

    private fun problem(status: Int, message: String) = json(JsonObject().apply { addProperty("error", message) }, status)

    private fun notFound() = problem(404, "not found")

    private fun stored(section: String, key: String): JsonElement? = data.getAsJsonObject(section)?.get(key)

    private fun params(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }

    private fun mediaConfig(type: String, id: String, query: Map<String, String>): Reply {
        val entry = stored("media", id)?.asJsonObject?.takeIf { it.get("type")?.asString == type } ?: return notFound()
        val token = entry.get("token")?.asString
        if (token != null && query["access_token"] != token) return problem(403, "access token required")
        return json(entry.deepCopy().apply { remove("type"); remove("token") })
    }

    private fun collector(ex: HttpExchange): Reply {
        if (ex.requestMethod == "GET") return json(JsonArray().apply { collected.forEach(::add) }, replaceBase = false)
        val event = runCatching { JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject }.getOrNull()
            ?: return problem(400, "the body must be a JSON object")
        synchronized(events) { events += event }
        return Reply(204)
    }

    private fun daiStream(format: String, assetKey: String): Reply {
        val entry = stored("dai", assetKey)?.asJsonObject?.takeIf { it.get("format")?.asString == format } ?: return notFound()
        val id = synchronized(sessions) { "s${sessions.size + 1}".also { sessions[it] = assetKey } }
        return json(JsonObject().apply {
            addProperty("stream_id", id)
            addProperty("stream_manifest", "\${BASE}/media/${entry.get("media").asString}.wav?session=$id")
        })
    }

    private fun vast(name: String, rawQuery: String): Reply {
        synchronized(vastLog) { vastLog += rawQuery }
        val ad = stored("vast", name)?.asJsonObject ?: return notFound()
        val s = ad.get("seconds").asInt
        val duration = "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        val title = ad.get("title").asString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val url = "$baseUrl/media/${ad.get("media").asString}.mp4"
        val xml = """<?xml version="1.0" encoding="UTF-8"?><VAST version="3.0"><Ad id="$name"><InLine>""" +
            "<AdSystem>stand-in</AdSystem><AdTitle>$title</AdTitle><Creatives><Creative><Linear><Duration>$duration</Duration>" +
            """<MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="640" height="360"><![CDATA[$url]]></MediaFile>""" +
            "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"
        return Reply(200, "application/xml", xml.toByteArray())
    }

    private fun mediaFile(name: String, ext: String): Reply {
        val file = stored("files", name)?.asJsonObject ?: return notFound()
        val tone = { sineTone(file.get("seconds").asDouble, file.get("hz").asDouble) }
        return when {
            file.has("png") && ext == "png" ->
                Reply(200, "image/png", pngFile(file.get("png").asString, file.get("width").asInt, file.get("height").asInt))
            file.has("hz") && ext == "wav" -> Reply(200, "audio/wav", wavFile(tone()))
            file.has("hz") && ext == "mp4" -> Reply(200, "video/mp4", mp4File(tone()))
            file.has("svg") && ext == "svg" -> Reply(200, "image/svg+xml", file.get("svg").asString.toByteArray())
            else -> notFound()
        }
    }

    private fun playlistPage(id: String, query: Map<String, String>): Reply {
        val items = stored("playlists", id)?.asJsonArray ?: return notFound()
        val limit = query["limit"]?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: return problem(400, "bad limit") } ?: 10
        val cursors = listOf("after", "before", "around", "from").filter { it in query }
        if (cursors.size > 1) return problem(400, "at most one cursor")
        val cursor = cursors.firstOrNull()
        val size = items.size()
        val index = if (cursor == null) 0 else items.indexOfFirst { it.asJsonObject.get("_id")?.asString == query[cursor] }
        if (index < 0) return notFound()
        fun upTo(start: Int, count: Int) = minOf(size.toLong(), start.toLong() + count).toInt()
        val (first, end) = when (cursor) {
            null -> 0 to upTo(0, limit)
            "after" -> index + 1 to upTo(index + 1, limit)
            "before" -> maxOf(0, index - limit) to index
            "around" -> maxOf(0, index - limit) to upTo(index + 1, limit)
            else -> index to upTo(index, limit)
        }
        return json(JsonObject().apply {
            addProperty("total", size)
            add("medias", JsonArray().apply { for (i in first until end) add(items[i]) })
            addProperty("startIndex", first)
            addProperty("hasPrevious", first > 0)
        })
    }

    private fun nowPlaying(id: String): Reply {
        val entry = stored("nowplaying", id)?.asJsonObject ?: return notFound()
        val songs = entry.getAsJsonArray("songs")?.takeIf { it.size() > 0 } ?: return notFound()
        val slot = (clock() - startTime) / entry.get("period_ms").asLong
        return json(songs[Math.floorMod(slot, songs.size().toLong()).toInt()])
    }
}

fun main(args: Array<String>) {
    val server = PlatformServer(args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Platform stand-in on ${server.baseUrl}")
    Thread.currentThread().join()
}
