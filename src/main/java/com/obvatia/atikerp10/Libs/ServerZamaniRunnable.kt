/*
 * UI-thread Runnable that zeroes the host form's progress and restarts it with the server-time
 * label, passing no count, unlike its siblings.
 */
package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

object ServerZamaniRunnable : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate(0, null, true, 0)
        (appContext!! as BtAltForm).PercentProgressReset("Server Zamanı Alınıyor...")
    }
}
