package com.welmeto.tongzhougongji.testing

import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import kotlin.concurrent.thread

/**
 * Runs [block] with every connection of this JVM sent to a proxy that drops it, so the app's calls
 * fail as they do when the servers cannot be reached.
 */
fun <T> whileServersUnreachable(block: () -> T): T {
    val dropping = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) { runCatching { while (true) dropping.accept().close() } }
    val direct = ProxySelector.getDefault()
    ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, dropping.localSocketAddress))
        override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) = Unit
    })
    try {
        return block()
    } finally {
        ProxySelector.setDefault(direct)
        dropping.close()
    }
}
