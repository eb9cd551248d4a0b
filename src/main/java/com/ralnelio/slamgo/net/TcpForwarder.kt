/*
 * Forwards TCP connections accepted on a loopback port to a target host and port, relaying bytes
 * in both directions. The constructor binds the listening socket, and start runs the accept loop
 * on an IO coroutine scope. Each client gets its own coroutine, which dials the target and
 * launches one copy coroutine per direction. Every coroutine is a child of one Job, so close
 * cancels them and closes the server socket, which makes the blocking accept throw and ends the
 * loop.
 */
package com.ralnelio.slamgo.net

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlin.io.copyTo
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TcpForwarder @Throws(IOException::class) constructor(
    private val listenPort: Int,
    @Volatile var targetHost: String,
    private val targetPort: Int
) : Closeable {
    /**
     * Only logs exceptions that carry a message; an exception without one is dropped silently.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        exception.message?.let { Log.e("crx", "exception: $it") }
    }
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.IO + job)
    private var serverSocket: ServerSocket?

    init {
            serverSocket = ServerSocket(
                listenPort,
                10,
                InetAddress.getByName("127.0.0.1")
            )
        Log.d("TcpForwarder", "Listening on port: $listenPort")
    }

    fun start() = scope.launch {
        // Ordinary accept failures are logged and the loop keeps going; it stops only on
        // cancellation or once the server socket is closed.
        while (isActive && !serverSocket!!.isClosed) {
            try {
                val clientSocket = serverSocket!!.accept()
                Log.d("TcpForwarder", "Client connected ${listenPort}: ${clientSocket.inetAddress.hostAddress}")
                // Returns at once after launching, so a slow target connect never holds up the
                // next accept.
                handleConnection(clientSocket)
            } catch (e: Exception) {
                // Once close has run, accept fails on the closed socket, so that expected error is
                // not logged.
                if (!serverSocket!!.isClosed) {
                    Log.d("TcpForwarder", "Error accepting client connection: ${e.message}")
                }
            }
        }
    }

    private fun handleConnection(clientSocket: Socket) = scope.launch(exceptionHandler) {
        val targetSocket: Socket
        try {
            // The volatile targetHost is read per connection, so changing it only affects later
            // clients.
            targetSocket = Socket(targetHost, targetPort)
        } catch (e: Exception) {
            Log.d("TcpForwarder", "Error creating target socket: ${e.message}")
            clientSocket.close()
            return@launch
        }

        // Closing a socket's stream closes the socket, so when either direction ends, both sockets
        // close and the other copy fails and stops.
        launch {
            try {
                safeCopyTo(clientSocket.getInputStream(), targetSocket.getOutputStream())
            } catch (e: Exception) {
                Log.d("TcpForwarder", "Error client copy target socket: ${e.message}")
                clientSocket.close()
                targetSocket.close()
            }
        }

        launch {
            try {
                safeCopyTo(targetSocket.getInputStream(), clientSocket.getOutputStream())
            } catch (e: Exception) {
                Log.d("TcpForwarder", "Error target copy client socket: ${e.message}")
                clientSocket.close()
                targetSocket.close()
            }
        }
    }

    override fun close() {
        try {
            job.cancel()
            serverSocket?.close()
            Log.d("TcpForwarder", "Port forwarder stopped.")
        } catch (e: Exception) {
            Log.d("TcpForwarder", "Error closing serverSocket: ${e.message}")
        }

    }
    /**
     * Swallows copy errors, so it returns 0 after a failure, and it closes both streams in finally
     * on every path.
     */
    private suspend fun safeCopyTo(input: InputStream, out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long = withContext(Dispatchers.IO) {
        var bytesCopied: Long = 0
        try {
            bytesCopied = input.copyTo(out, bufferSize)
        } catch (e: SocketException) {
            // This could be due to a connection reset by peer or the connection being aborted
            Log.d("TcpForwarder", "SocketException: ${e.message}. Connection might be closed by the other side.")
        } catch (e: IOException) {
            // Handle other IO exceptions
            Log.d("TcpForwarder", "IOException while copying data: ${e.message}")
        } finally {
            try {
                input.close()
                out.close()
            } catch (e: IOException) {
                Log.d("TcpForwarder", "IOException while closing streams: ${e.message}")
            }
        }
        return@withContext bytesCopied
    }
}
