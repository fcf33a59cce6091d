/*
 * Shows the progress indicator on the UI thread, then starts a new thread so the transfer runs off
 * the UI thread.
 */
package com.obvatia.atikerp10

class FaturaPesinPosTamamUiRunnable(val tamam:FaturaPesinPosTamamRunnable): Runnable
{
    override fun run() {
        tamam.listener.fatura.ProgressStart("Belge Aktarılıyor..")
        Thread(FaturaPesinPosTamamThreadRunnable(this)).start()
    }
}
