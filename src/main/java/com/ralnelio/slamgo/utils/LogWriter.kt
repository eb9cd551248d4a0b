/*
 * Appends text or raw bytes to one log file on the IO dispatcher, so callers do not wait for the
 * disk. Each public save launches a coroutine, and a failed write is only logged as a warning. The
 * private writers lock on the instance so that the check and the append happen together.
 */
package com.ralnelio.slamgo.utils

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LogWriter(
    private val logFile: File,
    private val limitKB: Int = 0
) {

    fun save(message: String) {
        CoroutineScope(Dispatchers.IO).launch {
            saveOnBackground(message).onFailure {
                Log.w("LogWriter", "save:$it")
            }
        }
    }

    fun save(bytes: ByteArray) {
        CoroutineScope(Dispatchers.IO).launch {
            saveOnBackground(bytes).onFailure {
                Log.w("LogWriter", "save:$it")
            }
        }
    }

    fun saveFormatted(message: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(System.currentTimeMillis())
            val msg = ("$time $message").trimIndent() + "\n"
            save(msg)
        }
    }

    private fun saveOnBackground(message: String): Result<Unit> {
        return runCatching {
            synchronized(this) {
                checkFile()
                logFile.appendText(message)
            }
        }
    }

    private fun saveOnBackground(bytes: ByteArray): Result<Unit> {
        return runCatching {
            synchronized(this) {
                checkFile()
                logFile.appendBytes(bytes)
            }
        }
    }

    // Creates the log file if missing; starts it over once it reaches the size limit
    private fun checkFile() {
        if (!logFile.exists()) {
            logFile.parentFile?.mkdirs()
            logFile.createNewFile()
        } else if (limitKB > 0 && logFile.length() >= limitKB * 1024) {
            logFile.delete()
            logFile.createNewFile()
        }
    }
}
