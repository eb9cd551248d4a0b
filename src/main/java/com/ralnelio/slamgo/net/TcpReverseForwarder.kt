/*
 * Relays TCP traffic: a listening socket bound to fromAddress:fromPort accepts clients, and each
 * client is paired with a new connection to toPort on the local host, with bytes copied both ways
 * until either side ends. Instances are shared through a companion registry keyed by the three
 * settings, so start and cancel from different callers act on one server socket field. start runs
 * the accept loop in a coroutine on a shared cached thread pool and hands each client to that
 * pool. cancel closes the listening socket, which ends the loop, then cancels the job.
 */
package com.ralnelio.slamgo.net

import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Accepts TCP connections on fromAddress:fromPort and relays each one, in both directions, to
 * toPort on this host.
 */
class TcpReverseForwarder(
    private val fromPort: Int,
    private val fromAddress: String,
    private val toPort: Int
) {

    /**
     * Bound lazily in start and reused while open; once cancel closes it, the next start binds a
     * new one.
     */
    private var serverSocket: ServerSocket? = null
    private var job: Job? = null

    companion object {
        private val map = mutableMapOf<String, TcpReverseForwarder>()
        /**
         * A cached pool adds threads as needed, which suits this code because every relay
         * direction blocks a thread inside copyTo.
         */
        private val executor = Executors.newCachedThreadPool()

        /**
         * Returns one shared instance per fromPort/fromAddress/toPort triple, so every caller's
         * start and cancel act on the same server socket.
         */
        fun get(fromPort: Int, fromAddress: String, toPort: Int): TcpReverseForwarder {
            val key = "$fromPort,$fromAddress,$toPort"
            var forwarder: TcpReverseForwarder? = map[key]
            if (forwarder == null) {
                forwarder = TcpReverseForwarder(fromPort, fromAddress, toPort)
                map[key] = forwarder
            }
            return forwarder
        }
    }

    fun start() {
        val coroutineScope = CoroutineScope(executor.asCoroutineDispatcher())
        job = coroutineScope.launch {
            // Binding happens only when there is no socket yet or cancel has closed the previous
            // one, so start works again after cancel.
            if (serverSocket == null || serverSocket?.isClosed == true) {
                Log.e("TcpReverseForwarder", "serverSocket is closed")
                serverSocket = try {
                    ServerSocket(
                        fromPort,
                        50, // 设置最大连接队列长度
                        InetAddress.getByName(fromAddress)
                    )
                } catch (e: IOException) {
                    // A port in use or an address that cannot be bound ends this start; a later
                    // start tries again.
                    Log.e("TcpReverseForwarder", "Error binding $fromAddress:$fromPort: ${e.message}")
                    return@launch
                }
            }
            Log.i("TcpReverseForwarder", "serverSocket start $fromAddress:$fromPort")
            // accept blocks until a client arrives; after cancel closes the socket, accept throws,
            // the exception is printed, and this check sees the closed socket and leaves the loop.
            while (!serverSocket!!.isClosed) {
                try {
                    serverSocket?.accept()?.let { socket ->
                        executor.execute {
                            handleClient(socket)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun cancel() {
        Log.i("TcpReverseForwarder", "serverSocket close")
        serverSocket?.close()
        job?.cancel()
    }

    private fun handleClient(clientSocket: Socket): Job {
        val scope = CoroutineScope(executor.asCoroutineDispatcher())

        return scope.launch {
            // This local name shadows the listening-socket field and refers to the outgoing
            // connection to toPort.
            val serverSocket = try {
                // 连接到目标服务器
                Socket(
                    InetAddress.getLocalHost(),
                    toPort
                )
            } catch (e: Exception) {
                Log.d("TcpReverseForwarder", "Error creating serverSocket: ${e.message}")
                // If the target cannot be reached, the client is closed right away so it does not
                // wait on a connection that will carry no data.
                clientSocket.close()
                return@launch
            }

            // 从客户端到服务端
            launch {
                try {
                    val clientInput = clientSocket.getInputStream()
                    val serverOutput = serverSocket.getOutputStream()
                    clientInput.copyTo(serverOutput)
                } catch (e: IOException) {
                    // 处理异常
                    Log.e("TcpReverseForwarder", "Error copying data from client to server: ${e.message}")
                } finally {
                    // When one direction stops, closing both sockets makes the blocked read or
                    // write in the other direction fail, so both coroutines finish.
                    closeSafely(clientSocket)
                    closeSafely(serverSocket)
                }
            }

            // 从服务端到客户端
            launch {
                try {
                    val serverInput = serverSocket.getInputStream()
                    val clientOutput = clientSocket.getOutputStream()
                    serverInput.copyTo(clientOutput)
                } catch (e: IOException) {
                    // 处理异常
                    Log.e("TcpReverseForwarder", "Error copying data from server to client: ${e.message}")
                } finally {
                    closeSafely(clientSocket)
                    closeSafely(serverSocket)
                }
            }
        }
    }

    // 安全关闭连接的辅助函数
    private fun closeSafely(socket: Socket?) {
        // Both finally blocks close the same two sockets; closing a socket that is already closed
        // has no effect.
        try {
            socket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
