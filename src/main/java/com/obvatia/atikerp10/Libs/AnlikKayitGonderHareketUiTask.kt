package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

/**
 * Advances the progress bar one step and holds no state, so one object serves.
 */
object AnlikKayitGonderHareketUiTask : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate()
    }
}
