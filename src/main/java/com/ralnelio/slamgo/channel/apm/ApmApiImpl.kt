/*
 * Implements ApmApi by starting the monitor that ApmHelper.initAPM has set up.
 */
package com.ralnelio.slamgo.channel.apm

import com.ralnelio.slamgo.ApmHelper

class ApmApiImpl : ApmApi {
    override fun start() {
        ApmHelper.startAPM()
    }
}
