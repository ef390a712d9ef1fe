package com.symerex.stubs

// Stands in for the OceanNet service (it can't be reached here): the directory of provider servers
// with their featured selections, and the app update answer with its package file. Every answer is
// computed from the JSON data file given (read again on each request):
// {"servers": [{"name", "address", "featured": {...}}], "update": {"version", "package", "size"}}
// GET /directory -> {"servers": [...]}; GET /update -> {"version", "url"}; GET /packages/NAME -> bytes.

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONObject

class OceanNetServer(private val dataFile: File, port: Int = 0) : LocalServer(port) {
    fun start(): OceanNetServer = apply { listen() }

    override fun answer(exchange: HttpExchange) {
        val data = JSONObject(dataFile.readText())
        val update = data.optJSONObject("update")
        val path = exchange.requestURI.path
        when {
            path == "/directory" ->
                send(exchange, 200, JSONObject().put("servers", data.optJSONArray("servers") ?: emptyList<Any>()).toString().toByteArray())
            path == "/update" && update != null ->
                send(exchange, 200, JSONObject()
                    .put("version", update.getString("version"))
                    .put("url", "$address/packages/${update.getString("package")}")
                    .toString().toByteArray())
            update != null && path == "/packages/${update.getString("package")}" ->
                send(exchange, 200, packageBytes(update))
            else -> send(exchange, 404, "not found".toByteArray())
        }
    }

    /** The package file: its name and version repeated up to the given size. */
    private fun packageBytes(update: JSONObject): ByteArray {
        val pattern = "${update.getString("package")} ${update.getString("version")}\n".toByteArray()
        return ByteArray(update.optInt("size", 1024)) { pattern[it % pattern.size] }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
