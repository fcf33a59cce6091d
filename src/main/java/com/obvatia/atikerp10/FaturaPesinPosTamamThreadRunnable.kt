/*
 * Runs on a worker thread and calls posPesinAktarim on the owning Fatura screen.
 */
package com.obvatia.atikerp10

class FaturaPesinPosTamamThreadRunnable(val ui:FaturaPesinPosTamamUiRunnable) : Runnable
{
    override fun run() {
        ui.tamam.listener.fatura.posPesinAktarim()
    }
}
