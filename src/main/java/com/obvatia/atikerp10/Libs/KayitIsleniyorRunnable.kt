/*
 * UI-thread Runnable that zeroes the host form's progress and restarts it labelled "Kayıtlar
 * İşleniyor..." with count 1.
 */
package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

object KayitIsleniyorRunnable : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate(0, null, true, 0)
        (appContext!! as BtAltForm).PercentProgressReset("Kayıtlar İşleniyor...", 1)
    }
}
