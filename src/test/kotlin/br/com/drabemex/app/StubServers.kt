/*
 * Test helper: starts the stand-ins for the app's servers (stubs/server.py, HTTPS on 127.0.0.1:443)
 * once per test JVM and drives their control endpoints. The JVM reaches them by their own names
 * through the hosts file and truststore that pom.xml hands to surefire.
 */
package br.com.drabemex.app

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

object StubServers {
    private const val CONTROL_URL = "https://streams.example/control/"
    private const val PROCESS = "stubs.process"

    /**
     * Starts python3 stubs/server.py unless stub servers already answer, and waits until they do.
     * The process is shared by every Robolectric sandbox of the JVM and ends with it; a server that
     * holds the port but does not answer with this build's certificate (another checkout's) is
     * waited out.
     */
    fun start() {
        if (answers()) return
        // System's properties are one object for all sandboxes' class loaders.
        val shared = System.getProperties()
        synchronized(shared) {
            val deadline = System.currentTimeMillis() + 600_000
            while (!answers()) {
                check(System.currentTimeMillis() < deadline) { "Servidores stub não respondem (target/stubs/server.log)" }
                if ((shared[PROCESS] as Process?)?.isAlive != true && !listening()) {
                    val process = ProcessBuilder("python3", "stubs/server.py")
                        .redirectErrorStream(true)
                        .redirectOutput(File("target/stubs/server.log"))
                        .start()
                    if (shared[PROCESS] == null) Runtime.getRuntime().addShutdownHook(Thread { (shared[PROCESS] as Process).destroy() })
                    shared[PROCESS] = process
                }
                Thread.sleep(200)
            }
        }
    }

    /**
     * POSTs to a control endpoint, e.g. control("down?stream=rec-frevo-fm"),
     * control("down?host=catalog.example"), control("catalog", json) or control("reset").
     */
    fun control(path: String, body: String = "") {
        val connection = URL(CONTROL_URL + path.removePrefix("/control/")).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
            check(connection.responseCode == 200) { "controle $path: HTTP ${connection.responseCode}" }
        } finally {
            connection.disconnect()
        }
    }

    /** The body of a GET, e.g. read("https://usage-stats.example/api/v1/app-events/summary"). */
    fun read(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            check(connection.responseCode == 200) { "$url: HTTP ${connection.responseCode}" }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun answers(): Boolean = runCatching {
        val connection = URL(CONTROL_URL + "ping").openConnection() as HttpURLConnection
        connection.connectTimeout = 1_000
        connection.readTimeout = 2_000
        try {
            connection.responseCode == 200
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)

    private fun listening(): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) }
    }.isSuccess
}
