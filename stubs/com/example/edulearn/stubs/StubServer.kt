// Stand-in for the app's backend, its translation service and its speech-model download site,
// which can't be had here: a small in-memory server on the JDK's HTTP server, seeded from
// stubs/content.json. Not part of the app; compiled as a test source.
package com.example.edulearn.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** Thrown by a handler to answer with an error status and message. */
class HttpError(val code: Int, message: String) : RuntimeException(message)

object StubServer {
    const val TRANSLATE_PATH = "translate_a/single"
    const val MODEL_PATH = "models/vosk-model-en-us.zip"

    val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    /**
     * Starts a server on 127.0.0.1:[port] (0 picks a free one); its address has the bound port.
     * Content comes from [contentFile]; [modelDir] is the speech model folder served as a zip.
     */
    fun start(
        port: Int,
        contentFile: File = File(System.getProperty("edulearn.stubs.content", "stubs/content.json")),
        modelDir: File? = System.getProperty("edulearn.stubs.modelDir")?.let(::File),
    ): HttpServer {
        val backend = Backend(JsonParser.parseString(contentFile.readText()).asJsonObject, modelDir)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { ex -> serve(backend, ex) }
        server.start()
        return server
    }

    private fun serve(backend: Backend, ex: HttpExchange) {
        try {
            val req = Request(
                method = ex.requestMethod,
                segments = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
                    .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") },
                query = parseQuery(ex.requestURI.rawQuery),
                token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
                    ?.takeIf { it.isNotEmpty() },
                body = ex.requestBody.readBytes().toString(Charsets.UTF_8),
            )
            val reply = try {
                backend.handle(req)
            } catch (e: HttpError) {
                Reply(e.code, error(e.message ?: "error"))
            } catch (e: Exception) {
                Reply(400, error("bad request: ${e.message}"))
            }
            ex.responseHeaders.add("Content-Type", reply.contentType)
            val bytes = reply.bytes ?: gson.toJson(reply.json).toByteArray()
            ex.sendResponseHeaders(reply.code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    fun error(message: String): JsonObject = JsonObject().apply {
        addProperty("status", "error"); addProperty("message", message)
    }

    fun success(data: Any?): JsonObject = JsonObject().apply {
        addProperty("status", "success")
        add("data", if (data is JsonElement) data else gson.toJsonTree(data))
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toInt() ?: 8080
        val bound = start(port, modelDir = args.getOrNull(1)?.let(::File)
            ?: System.getProperty("edulearn.stubs.modelDir")?.let(::File))
        println("EduLearn stand-in backend on http://127.0.0.1:${bound.address.port}/")
        Thread.currentThread().join()
    }
}

class Request(
    val method: String,
    val segments: List<String>,
    val query: Map<String, String>,
    val token: String?,
    val body: String,
) {
    fun json(): JsonObject =
        if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
}

class Reply(
    val code: Int,
    val json: JsonElement?,
    val bytes: ByteArray? = null,
    val contentType: String = "application/json; charset=utf-8",
)
