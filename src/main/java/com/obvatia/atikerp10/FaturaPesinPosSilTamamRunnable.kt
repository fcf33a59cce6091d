/*
 * Reloads the Fatura screen after a deletion by finishing the current instance and starting a
 * fresh one, then stopping the progress indicator.
 */
package com.obvatia.atikerp10

import android.content.Intent

import com.obvatia.bitekmobil.appContext

class FaturaPesinPosSilTamamRunnable(val listener:FaturaPesinPosSilListener) : Runnable
{
    override fun run() {
        val faturaIntent = Intent(appContext, Fatura::class.java)
        listener.fatura.finish()
        listener.fatura.startActivity(faturaIntent)
        listener.fatura.ProgressStop()
    }
}
