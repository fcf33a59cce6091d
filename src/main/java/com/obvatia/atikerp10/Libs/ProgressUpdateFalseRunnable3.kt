package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

/**
 * Same single default-argument PercentProgressUpdate call as ProgressUpdateFalseRunnable.
 */
object ProgressUpdateFalseRunnable3 : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate()
    }
}
