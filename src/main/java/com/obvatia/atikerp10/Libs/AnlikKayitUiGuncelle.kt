package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

/**
 * Single-step progress update, posted through runOnUiThread by AnlikKayitAktar and the hareket steps
 * after each table they finish.
 */
object AnlikKayitUiGuncelle : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate()
    }
}
