package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

/**
 * Runnable for runOnUiThread; appContext must be a BtAltForm or the cast throws.
 */
object FatLibAnlikKayitGonder15Progress : java.lang.Runnable{
    override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate()
    }
}
