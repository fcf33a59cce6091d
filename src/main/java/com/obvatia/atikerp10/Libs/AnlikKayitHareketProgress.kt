/*
 * UI-thread Runnable that completes the current progress bar and resets it for the movement-record
 * stage, sized by hareketTabloCount.
 */
package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

class AnlikKayitHareketProgress(private val hareketTabloCount: Int) : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate(complete = true)
        (appContext!! as BtAltForm).PercentProgressReset("Hareket Kayıtları Düzenleniyor...", hareketTabloCount)
    }
}
