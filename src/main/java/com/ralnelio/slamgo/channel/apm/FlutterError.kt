/*
 * An error in Throwable form, holding a string code, an optional message and optional details.
 */
package com.ralnelio.slamgo.channel.apm

class FlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null
) : Throwable()
