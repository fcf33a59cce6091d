/*
 * Runs on the Fatura UI thread after confirmation. It updates the customer risk limit and blanks
 * the shared current-customer fields. If the connection check fails, it only shows a toast. If the
 * check passes, it saves the flag and posts FaturaPesinKasaTamamUiRunnable, which starts the
 * transfer.
 */
package com.obvatia.atikerp10

import android.app.Activity

import com.obvatia.atikerp10.Fatura.GlobalCariBilgileri
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext

class FaturaPesinKasaTamamRunnable(val listener:FaturaPesinKasaOnayListener) : Runnable
{
    override fun run() {
        listener.fatura.cariRiskLimitDegistir()
        // These fields are reached through Fatura.GlobalCariBilgileri, not through this activity
        // instance, so blanking them affects every reader.
        GlobalCariBilgileri.globalCariKodu = ""
        GlobalCariBilgileri.globalCariAdi = ""
        GlobalCariBilgileri.globalAltCariKodu = ""
        GlobalCariBilgileri.globalAltCariAdi = ""

        // Offline, no transfer starts, but the risk-limit change and the blanked fields above
        // still stand.
        if (!BaglantiKontrol2()) {
            listener.fatura.ToastMessage("Offline Durumda Belgeler Aktarılamaz.\n Lütfen Daha Sonra Güncelleme Butonuna Basınız...")
        }
        else {
            VeriKaydetBool(false,"AnlıkAktarım")
            (appContext as Activity).runOnUiThread(FaturaPesinKasaTamamUiRunnable(this))
        }
    }
}
