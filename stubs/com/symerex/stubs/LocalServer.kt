package com.symerex.stubs

// The HTTP server under both stand-in servers: the JDK's HttpServer on 127.0.0.1, on the port given
// (0 = any free one), handing every request to answer.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

abstract class LocalServer(private val port: Int) {
    private lateinit var server: HttpServer

    val address: String get() = "http://127.0.0.1:${server.address.port}"

    protected fun listen() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    protected abstract fun answer(exchange: HttpExchange)
}
