/*
 * Reloads the invoice screen by finishing the current Fatura and starting a fresh one, then stops
 * its progress indicator.
 */
package com.obvatia.atikerp10

import android.content.Intent
import com.obvatia.bitekmobil.appContext

class FaturaPesinSilmeYenile(val silme:FaturaPesinSilme): Runnable {
    override fun run() {
        val intent = Intent(appContext, Fatura::class.java)
        silme.fatura.finish()
        silme.fatura.startActivity(intent)
        silme.fatura.ProgressStop()
    }

}
