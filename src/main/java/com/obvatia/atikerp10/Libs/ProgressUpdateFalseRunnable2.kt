package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

/**
 * Identical to ProgressUpdateFalseRunnable, so keep both in step when changing either.
 */
object ProgressUpdateFalseRunnable2 : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate()
    }
}
