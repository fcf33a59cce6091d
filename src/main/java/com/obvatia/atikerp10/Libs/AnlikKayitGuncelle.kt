package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

/**
 * Advances the progress bar by one step, with one shared stateless instance.
 */
object AnlikKayitGuncelle : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate()
    }
}
