/*
 * Completes a cash invoice after calling cariRiskLimitDegistir and emptying the shared account
 * fields in Fatura.GlobalCariBilgileri. When offline it only shows a warning and leaves the screen
 * open. When online it clears the AnlıkAktarım flag, transfers the document on the UI thread, and
 * prints from a background thread once the flag turns true.
 */
package com.obvatia.atikerp10

import android.app.Activity
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.belgeAktar
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import kotlinx.coroutines.runBlocking

class FaturaPesinTamamlamaAction3 : Runnable {
    private var fatura: Fatura? = null

    constructor(owner: Fatura?) {
        fatura = owner
    }

    override fun run() {
        fatura!!.cariRiskLimitDegistir()
        // These fields are cleared before the connection check, so the selected account is dropped
        // even when the transfer is skipped offline.
        Fatura.GlobalCariBilgileri.globalCariKodu = ""
        Fatura.GlobalCariBilgileri.globalCariAdi = ""
        Fatura.GlobalCariBilgileri.globalAltCariKodu = ""
        Fatura.GlobalCariBilgileri.globalAltCariAdi = ""
        if (!BaglantiKontrol2()) {
            fatura!!.ToastMessage(
                "Offline Durumda Belgeler Aktarılamaz.\n Lütfen Daha Sonra Güncelleme Butonuna Basınız..."
            )
        } else {
            // Resetting the flag first means the wait below ends only when the flag is set true
            // again after this point.
            VeriKaydetBool(false, "AnlıkAktarım")
            (appContext as Activity).runOnUiThread {
                fatura!!.ProgressStart(fatura!!.belgeMesajBul())
                val evrakVeBelgeNo =
                    belgeAktar(ASFatPrm.Rec_BelgeSB, ASFatPrm.Rec_BelgeHR, true, fatura!!.mobUID)

                Thread {
                    runBlocking {
                        while (!KayitliVeriBool("AnlıkAktarım")) {
                            Thread.sleep(50) // poll the transfer flag every 50 ms
                        }
                        fatura!!.FaturaKasaPosFaturaYazdir("Fatura", evrakVeBelgeNo)
                    }
                }.start()
            }
        }
    }

}
