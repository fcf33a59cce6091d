/*
 * Completes a cash invoice. With no connection it shows a warning and relaunches the Fatura
 * screen. Otherwise it clears the saved AnlıkAktarım flag, shows progress and runs belgeAktar on
 * the UI thread. A background thread then waits for the flag to turn true and prints with the
 * returned document numbers.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.content.Intent
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.belgeAktar
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import kotlinx.coroutines.runBlocking

class FaturaPesinTamamlamaAction1 : Runnable {
    private var fatura: Fatura? = null

    constructor(owner: Fatura?) {
        fatura = owner
    }

    override fun run() {
        if (!BaglantiKontrol2()) {
            fatura!!.ToastMessage(
                "Offline Durumda Belgeler Aktarılamaz.\n Lütfen Daha Sonra Güncelleme Butonuna Basınız..."
            )
            // Finishing the current screen and starting a new Fatura activity reopens a fresh
            // invoice screen.
            val intent = Intent(appContext, Fatura::class.java)
            fatura!!.finish()
            fatura!!.startActivity(intent)
        } else {
            // Cleared before the transfer so that a true value left by an earlier transfer cannot
            // end the wait below at once.
            VeriKaydetBool(false, "AnlıkAktarım")
            (appContext as Activity).runOnUiThread {
                fatura!!.ProgressStart(fatura!!.belgeMesajBul())
                val evrakVeBelgeNo =
                    belgeAktar(ASFatPrm.Rec_BelgeSB, ASFatPrm.Rec_BelgeHR, true, fatura!!.mobUID)

                // The 50 ms polling loop runs on its own thread because sleeping on the UI thread
                // would freeze the screen.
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
