/*
 * Finishes a saved document's transfer. It passes true for the "AnlıkAktarım" key, then either
 * shows a toast or, when online transfer is enabled and the connection check passes, runs the
 * transfer and calls intentAc.
 */
package com.obvatia.atikerp10

import android.app.Activity
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.belgeAktar
import com.obvatia.atikerp10.Libs.BelgeleriAktar
import com.obvatia.atikerp10.Libs.FATURA_BELGE_TIPI
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

internal class TamamlaAktarimRunnable(private val action: FisTamamlaAction) : Runnable {
    override fun run() {
        VeriKaydetBool(true, "AnlıkAktarım")
        if (!appInfo.userSettings.onlineAktarimVarmi) {
            action.fatura.ToastMessage("Belge aktarım için hazır.")
        } else {
            if (!BaglantiKontrol2()) {
                action.fatura.ToastMessage(
                        """
Offline Durumda Belgeler Aktarılamaz.
 Lütfen Daha Sonra Güncelleme Butonuna Basınız...
"""
                                .trimIndent())
            } else {
                // False is passed only on this path, so in both toast branches the key keeps the
                // true value.
                VeriKaydetBool(false, "AnlıkAktarım")
                (appContext as Activity).runOnUiThread {
                    action.fatura.ProgressStart(action.fatura.belgeMesajBul())
                    // Types 1, 3, 55 and 101 use BelgeleriAktar. Any other type, e.g. 2, sends
                    // only the Rec_BelgeSB and Rec_BelgeHR tables through belgeAktar.
                    if (FATURA_BELGE_TIPI == 1 || FATURA_BELGE_TIPI == 3 || FATURA_BELGE_TIPI == 55 || FATURA_BELGE_TIPI == 101) BelgeleriAktar() else belgeAktar(ASFatPrm.Rec_BelgeSB, ASFatPrm.Rec_BelgeHR, true)
                    action.fatura.intentAc()
                }
            }
        }
    }
}
