/*
 * Runs off the UI thread: it shows progress, saves the cash entry locally, waits for the online
 * transfer to raise the shared AnlıkAktarım flag, then completes the cash-paid invoice and hides
 * progress.
 */
package com.obvatia.atikerp10

import com.obvatia.atikerp10.Libs.KasaOnlineAktarim
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.VeriKaydetBool

class KasaPesinAktarimTask(private val fatura: Fatura) : Runnable {

    override fun run() {

        fatura.runOnUiThread {
            fatura.ProgressStart("Kasa İşlemi Oluşturuluyor.")
        }

        fatura.kasaLokalKayit()
        // The flag is cleared first so a stale true cannot end the wait below early.
        VeriKaydetBool(false, "AnlıkAktarım")
        val task = KasaOnlineAktarim()

        // Wait until the online transfer sets the flag
        while (!KayitliVeriBool("AnlıkAktarım")) {
            Thread.sleep(50)
        }

        VeriKaydetBool(false, "AnlıkAktarım")
        fatura.PesinFaturaTamamla("Kasa", task)

            fatura.runOnUiThread {
            fatura.ProgressStop()
        }

    }
}
