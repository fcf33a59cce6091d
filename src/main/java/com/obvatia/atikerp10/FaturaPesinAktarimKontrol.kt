/*
 * Second step of the cash-invoice transfer. It calls cariRiskLimitDegistir and clears the global
 * customer fields. Only when BaglantiKontrol2 reports a connection does it schedule
 * FaturaPesinAktarimBaslat on the UI thread; otherwise it shows an offline toast.
 */
package com.obvatia.atikerp10

import android.app.Activity
import com.obvatia.atikerp10.Fatura.GlobalCariBilgileri
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext

class FaturaPesinAktarimKontrol(val onay:FaturaPesinAktarimOnay): Runnable {
    override fun run() {
        onay.fatura.cariRiskLimitDegistir()
        // These globals are cleared before the connection check, so they are blank afterwards
        // whether or not the transfer starts.
        GlobalCariBilgileri.globalCariKodu = ""
        GlobalCariBilgileri.globalCariAdi = ""
        GlobalCariBilgileri.globalAltCariKodu = ""
        GlobalCariBilgileri.globalAltCariAdi = ""
        if (!BaglantiKontrol2()) {
            onay.fatura.ToastMessage("Offline Durumda Belgeler Aktarılamaz.\n Lütfen Daha Sonra Güncelleme Butonuna Basınız...")
        } else {
            // Stores false under the AnlıkAktarım key before handing off; appContext must be an
            // Activity here or the cast throws.
            VeriKaydetBool(false,"AnlıkAktarım")
            (appContext as Activity).runOnUiThread(FaturaPesinAktarimBaslat(this))
        }
    }
}
