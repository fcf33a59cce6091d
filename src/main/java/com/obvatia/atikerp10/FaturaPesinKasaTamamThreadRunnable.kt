/*
 * Runs on a worker thread and calls kasaPesinAktarim on the owning Fatura screen.
 */
package com.obvatia.atikerp10

class FaturaPesinKasaTamamThreadRunnable(val ui:FaturaPesinKasaTamamUiRunnable) : Runnable
{
    override fun run() {
        ui.tamam.listener.fatura.kasaPesinAktarim()
    }
}
