package com.welmeto.tongzhougongji.testing

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Brings up the stubs/ server (app.example and updates.example on 127.0.0.1:443) unless something
 * already accepts there; a server this JVM started is stopped when the JVM exits.
 */
object StubServer {
    fun ensureRunning() {
        // Each Robolectric sandbox loads its own copy of this object, so the lock is an interned
        // string (one per JVM) and the port check decides whether to start.
        synchronized("tongzhougongji.stub-server".intern()) {
            if (accepts()) return
            val root = File(System.getProperty("user.dir"))
            val tls = ProcessBuilder("bash", "stubs/make-tls.sh").directory(root).inheritIO().start()
            check(tls.waitFor() == 0) { "stubs/make-tls.sh failed" }
            val log = File(root, "target/stub-server.log").apply { parentFile.mkdirs() }
            val java = File(System.getProperty("java.home"), "bin/java").path
            val server = ProcessBuilder(java, "stubs/StubServer.java").directory(root)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy(); server.waitFor() })
            val deadline = System.currentTimeMillis() + 60_000
            while (!accepts()) {
                check(server.isAlive) { "stub server exited, see $log" }
                check(System.currentTimeMillis() < deadline) { "stub server not up after 60 s, see $log" }
                Thread.sleep(200)
            }
        }
    }

    private fun accepts(): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) } }.isSuccess
}
