/*
 * UI-thread Runnable that zeroes the host form's progress and restarts it for record checking,
 * using the totalCount fixed at construction.
 */
package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

class RecKayitlariRunnable(private val totalCount: Int) : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate(0, null, true, 0)
        (appContext!! as BtAltForm).PercentProgressReset("Rec Kayıtları Kontrol Ediliyor...", totalCount)
    }
}
