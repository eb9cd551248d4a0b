package com.ralnelio.slamgo

import com.ralnelio.slamgo.net.TcpForwarder
import com.ralnelio.slamgo.net.TcpReverseForwarder
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForwarderTest {

    /** A server on this machine that answers each line with it upper-cased. */
    private fun upperServer(address: InetAddress) = ServerSocket(0, 50, address).also { server ->
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    socket.use {
                        val out = it.getOutputStream()
                        it.getInputStream().bufferedReader().lineSequence().forEach { line ->
                            out.write((line.uppercase() + "\n").toByteArray())
                        }
                    }
                }
            }
        }
    }

    private fun exchange(host: String, port: Int, vararg lines: String) = Socket(host, port).use { socket ->
        val reader = socket.getInputStream().bufferedReader()
        lines.map { line ->
            socket.getOutputStream().write((line + "\n").toByteArray())
            reader.readLine()
        }
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun reverseForwarderRelaysBothWaysStopsOnCancelAndStartsAgain() {
        val server = upperServer(InetAddress.getLocalHost())
        val port = freePort()
        val forwarder = TcpReverseForwarder.get(port, "localhost", server.localPort)
        assertSame(forwarder, TcpReverseForwarder.get(port, "localhost", server.localPort))

        forwarder.start()
        await { listening(port) }
        assertEquals(listOf("SCAN", "DONE"), exchange("localhost", port, "scan", "done"))

        forwarder.cancel()
        await { !listening(port) }
        forwarder.start()
        await { listening(port) }
        assertEquals(listOf("AGAIN"), exchange("localhost", port, "again"))
        forwarder.cancel()
        server.close()
    }

    @Test
    fun forwarderRelaysBothWaysAndCloseStopsListening() {
        val server = upperServer(InetAddress.getLoopbackAddress())
        val port = freePort()
        val forwarder = TcpForwarder(port, "localhost", server.localPort)
        forwarder.start()

        assertEquals(listOf("POINT", "CLOUD"), exchange("localhost", port, "point", "cloud"))
        forwarder.close()
        await { !listening(port) }

        TcpForwarder(port, "localhost", server.localPort).use {
            it.start()
            assertEquals(listOf("NEW"), exchange("localhost", port, "new"))
        }
        server.close()
    }
}
