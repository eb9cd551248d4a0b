/*
 * Packs call outcomes into lists for Flutter messaging: a result becomes one element, an error
 * becomes three.
 */
package com.ralnelio.bluetooth_pp

import android.util.Log

internal fun wrapResult(result: Any?): List<Any?> {
    return listOf(result)
}

internal fun wrapError(exception: Throwable): List<Any?> {
    return if (exception is FlutterError) {
        listOf(
            exception.code,
            exception.message,
            exception.details
        )
    } else {
        // Exceptions that are not a FlutterError fill the three slots with the class name, the
        // text, and the cause plus stack trace.
        listOf(
            exception.javaClass.simpleName,
            exception.toString(),
            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
        )
    }
}
