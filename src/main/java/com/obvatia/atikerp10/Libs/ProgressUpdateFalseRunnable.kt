package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

/**
 * Calls PercentProgressUpdate with its default arguments, unlike runnables passing 0, null, true,
 * 0.
 */
object ProgressUpdateFalseRunnable : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate()
    }
}
