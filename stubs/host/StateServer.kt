// Stand-in for the ERP server's api/state.php, which can't be had here: a small HTTP server on
// 127.0.0.1 that keeps the whole state in memory, starting from a JSON file (stubs/state.json).
// GET answers {"ok":true,"data":<state>}, or ok false while it holds none; POST {"data":{...}} makes
// that the state; a POST without data is refused, and so is every save while `refusal` holds a message.
package com.teldefen.hmr.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class StateServer(private val file: File = File("stubs/state.json")) {
    @Volatile var state: JsonObject? = load()
    @Volatile var refusal: String? = null
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/state.php") { exchange ->
            val answer = JsonObject()
            if (exchange.requestMethod == "POST") {
                val data = runCatching {
                    JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject.getAsJsonObject("data")
                }.getOrNull()
                when {
                    data == null -> answer.addProperty("message", "No data sent")
                    refusal != null -> answer.addProperty("message", refusal)
                    else -> { state = data; answer.addProperty("ok", true); answer.addProperty("message", "Saved") }
                }
            } else {
                val current = state
                if (current == null) answer.addProperty("message", "No ERP state saved yet")
                else { answer.addProperty("ok", true); answer.add("data", current) }
            }
            if (!answer.has("ok")) answer.addProperty("ok", false)
            val body = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun load(): JsonObject = JsonParser.parseString(file.readText()).asJsonObject

    fun stop() = server.stop(0)
}
