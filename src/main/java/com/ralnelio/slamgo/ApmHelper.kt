/*
 * Keeps one crash-monitoring instance for the app. initAPM configures it with the app id, token,
 * channel and exit type, then stores it and returns it; startAPM starts it, so initAPM has to run
 * first.
 */
package com.ralnelio.slamgo

import android.app.Application
import com.apm.insight.ExitType
import com.apm.insight.MonitorCrash

object ApmHelper {
    private var monitorCrash:MonitorCrash?= null

    fun initAPM(application: Application): MonitorCrash{
        val build = MonitorCrash.Config.app("YOUR_APM_APP_ID")
            .token("YOUR_APM_TOKEN")
            .channel("goappFm")
            .exitType(ExitType.EXCEPTION)
            .enableApmPlusLog(true)
            .build()
        monitorCrash =  MonitorCrash.init(application, build)
        return monitorCrash!!
    }

    fun startAPM(){
        // If initAPM has not run yet, monitorCrash is null and the !! throws.
        monitorCrash!!.start()
    }
}
