/*
 * Blocks its thread, checking every 500 ms, until a sub-account name appears in
 * Fatura.GlobalCariBilgileri, then copies that name and code into the form.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

internal class AltCariRunnable(private val fatura: Fatura) : Runnable {
    override fun run() {
        runBlocking {
            // Poll until a sub-account has been picked
            while (Fatura.GlobalCariBilgileri.globalAltCariAdi == "") {
                delay(500)
            }
            fatura.findViewById<BtEdit>(R.id.CARI_ALTADI).SetText(Fatura.GlobalCariBilgileri.globalAltCariAdi)
            fatura.findViewById<BtEdit>(R.id.CARI_ALTKODU).SetText(Fatura.GlobalCariBilgileri.globalAltCariKodu)
            // Only the main account pair is cleared; the sub-account name stays set, so a later
            // run skips the wait at once.
            Fatura.GlobalCariBilgileri.globalCariKodu = ""
            Fatura.GlobalCariBilgileri.globalCariAdi = ""
        }
    }
}
