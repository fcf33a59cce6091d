/*
 * Handles the OK answer of the completion message. It calls Post on the document query, then moves
 * to the Fatura main thread. There it calls cariRiskLimitDegistir and runs the same
 * transfer-or-toast steps as TamamlaAktarimRunnable.
 */
package com.obvatia.atikerp10

import android.app.Activity
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.BelgeleriAktar
import com.obvatia.atikerp10.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp10.Libs.belgeAktar
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

class TamamlaMesListener(private val action: FisTamamlaAction) : BtMesEventListener {
    override fun BtMesTamamClick() {
        // Post runs on the calling thread before anything is queued, so every later step sees the
        // query after Post.
        action.query.Post()
        action.fatura.runOnUiThread {
            action.fatura.cariRiskLimitDegistir()
            VeriKaydetBool(true, "AnlıkAktarım")
            if (!appInfo.userSettings.onlineAktarimVarmi) {
                action.fatura.ToastMessage("Belge aktarım için hazır.")
            } else {
                if (!BaglantiKontrol2()) {
                    action.fatura.ToastMessage("""
Offline Durumda Belgeler Aktarılamaz.
 Lütfen Daha Sonra Güncelleme Butonuna Basınız...
""".trimIndent())
                } else {
                    VeriKaydetBool(false, "AnlıkAktarım")
                    (appContext as Activity).runOnUiThread {
                        action.fatura.ProgressStart(action.fatura.belgeMesajBul())
                        // Types 1, 3, 55 and 101 use BelgeleriAktar; any other type sends the two
                        // Rec_Belge tables via belgeAktar.
                        if (FATURA_BELGE_TIPI == 1 || FATURA_BELGE_TIPI == 3 || FATURA_BELGE_TIPI == 55 || FATURA_BELGE_TIPI == 101)   BelgeleriAktar()
                        else    belgeAktar(ASFatPrm.Rec_BelgeSB, ASFatPrm.Rec_BelgeHR, true)
                        action.fatura.intentAc()
                    }
                }
            }
        }
    }
}
