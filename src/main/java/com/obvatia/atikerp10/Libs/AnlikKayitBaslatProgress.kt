/*
 * UI-thread Runnable that opens the percent progress dialog for synchronization, with islemCount
 * as its maximum value.
 */
package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

class AnlikKayitBaslatProgress(private val islemCount: Int) : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressStart("DB Eşitleme Başlatılıyor...", 1, showPercent = true, maxvalue = islemCount)
    }
}
