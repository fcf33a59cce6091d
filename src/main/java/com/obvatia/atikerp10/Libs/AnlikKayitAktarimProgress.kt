/*
 * UI-thread Runnable that completes the current progress bar, then resets it for the transfer
 * stage with totalCount steps.
 */
package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

class AnlikKayitAktarimProgress(private val totalCount: Int) : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate(complete = true)
        (appContext!! as BtAltForm).PercentProgressReset("Veriler Aktarılıyor...", totalCount)
    }
}
