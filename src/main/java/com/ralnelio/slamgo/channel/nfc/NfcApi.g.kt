package com.ralnelio.slamgo.channel.nfc

import android.util.Log

/**
 * @return the result wrapped in a single-element list
 */
private fun wrapResult(result: Any?): List<Any?> {
    return listOf(result)
}

/**
 * @return the error as a list of code, message and details for Flutter
 */
internal fun wrapError(exception: Throwable): List<Any?> {
    // A FlutterError keeps its own code, message and details. Any other Throwable maps to its
    // class name, toString() and a cause-plus-stacktrace string.
    return if (exception is FlutterError) {
        listOf(
                exception.code,
                exception.message,
                exception.details
        )
    } else {
        listOf(
                exception.javaClass.simpleName,
                exception.toString(),
                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
        )
    }
}
