package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

/**
 * Same steps as KayitIsleniyorRunnable; both reset the progress with a total of 1.
 */
object KayitIsleniyorRunnable2 : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate(0, null, true, 0)
        (appContext!! as BtAltForm).PercentProgressReset("Kayıtlar İşleniyor...", 1)
    }
}
