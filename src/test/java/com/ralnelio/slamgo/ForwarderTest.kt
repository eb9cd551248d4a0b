/*
 * Checks two TCP relays against a local server that upper-cases each line: a reverse forwarder
 * fetched through a shared `get`, and a forwarder built directly. Each test starts a relay on a
 * free port and sends lines through it with `exchange`, expecting them back upper-cased. It then
 * stops the relay, polls with `await` until the port refuses connections, and starts it again. The
 * reverse test also holds a port busy, to show that a failed start completes its job without
 * reaching the default uncaught-exception handler.
 */
package com.ralnelio.slamgo

import com.ralnelio.slamgo.net.TcpForwarder
import com.ralnelio.slamgo.net.TcpReverseForwarder
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ForwarderTest {

    /** A server on this machine that answers each line with it upper-cased. */
    private fun upperServer(address: InetAddress) = ServerSocket(0, 50, address).also { server ->
        thread(isDaemon = true) {
            // The loop runs until the server socket is closed: `accept` then throws, `runCatching`
            // turns that into null, and the loop breaks.
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                // Each connection gets its own thread, so a client left open does not hold up the
                // next accept.
                thread(isDaemon = true) {
                    socket.use {
                        val out = it.getOutputStream()
                        // `lineSequence` ends when the client closes its side; `socket.use` then
                        // closes the connection.
                        it.getInputStream().bufferedReader().lineSequence().forEach { line ->
                            out.write((line.uppercase() + "\n").toByteArray())
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends each line and reads its reply before sending the next, so the returned list pairs
     * replies with lines in order; `readLine` gives null if the connection closes first.
     */
    private fun exchange(host: String, port: Int, vararg lines: String) = Socket(host, port).use { socket ->
        val reader = socket.getInputStream().bufferedReader()
        lines.map { line ->
            socket.getOutputStream().write((line + "\n").toByteArray())
            reader.readLine()
        }
    }

    /**
     * Binds port 0 so the system picks an unused port, then closes it; the port is only likely to
     * stay free until the caller binds it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun reverseForwarderRelaysBothWaysStopsOnCancelAndStartsAgain() {
        val server = upperServer(InetAddress.getLocalHost())
        val port = freePort()
        val forwarder = TcpReverseForwarder.get(port, "localhost", server.localPort)
        // A repeat `get` with the same arguments must return the same instance, which is why
        // `cancel` and `start` below act on one object.
        assertSame(forwarder, TcpReverseForwarder.get(port, "localhost", server.localPort))

        forwarder.start()
        // Polls until a connection succeeds, rather than assuming the port is bound once `start`
        // returns.
        await { listening(port) }
        assertEquals(listOf("SCAN", "DONE"), exchange("localhost", port, "scan", "done"))

        // The port must stop accepting after `cancel` before the same instance is started again.
        forwarder.cancel()
        await { !listening(port) }
        forwarder.start()
        await { listening(port) }
        assertEquals(listOf("AGAIN"), exchange("localhost", port, "again"))
        forwarder.cancel()

        // A port in use fails this start without an uncaught error; once it is free, start binds.
        val uncaught = mutableListOf<Throwable>()
        // The default handler is swapped to collect errors from any thread, and restored in
        // `finally` so later tests keep the original.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        val busyPort = freePort()
        val blocked = TcpReverseForwarder.get(busyPort, "localhost", server.localPort)
        try {
            // Binding `busyPort` here first makes the forwarder's own bind fail.
            val busy = ServerSocket(busyPort, 50, InetAddress.getByName("localhost"))
            blocked.start()
            // The private `job` field is read by reflection; its completion marks the end of the
            // failed start.
            await { ReflectionHelpers.getField<Job>(blocked, "job").isCompleted }
            busy.close()
            blocked.start()
            await { listening(busyPort) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Checked after the handler is restored, so a failure here still leaves the original in
        // place.
        assertEquals(emptyList<Throwable>(), uncaught)
        blocked.cancel()
        server.close()
    }

    @Test
    fun forwarderRelaysBothWaysAndCloseStopsListening() {
        val server = upperServer(InetAddress.getLoopbackAddress())
        val port = freePort()
        // Built with its constructor, so each `TcpForwarder` is a separate object; the second one,
        // on the same port, shows `close` released the port.
        val forwarder = TcpForwarder(port, "localhost", server.localPort)
        forwarder.start()

        // There is no `await` between `start` and `exchange`, so this test needs the port bound by
        // the time `start` returns.
        assertEquals(listOf("POINT", "CLOUD"), exchange("localhost", port, "point", "cloud"))
        forwarder.close()
        await { !listening(port) }

        // `use` closes the second forwarder even if the assertion fails.
        TcpForwarder(port, "localhost", server.localPort).use {
            it.start()
            assertEquals(listOf("NEW"), exchange("localhost", port, "new"))
        }
        server.close()
    }
}
