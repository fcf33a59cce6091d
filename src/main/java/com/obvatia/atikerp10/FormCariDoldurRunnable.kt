package com.obvatia.atikerp10

import android.content.Intent
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Opens the account list and blocks until a selection is returned, then copies it into the invoice
 * header.
 */
internal class FormCariDoldurRunnable(private val fatura: HizliFatura) : Runnable {
    override fun run() {
        val intent = Intent(fatura, CariRehberList::class.java)
        intent.putExtra("gonderilenSinif", "HizliFatCari")
        intent.putExtra("ustCari", "")
        intent.putExtra("ustCariAdi", "")
        fatura.startActivity(intent)
        runBlocking {
            // Cari rehberinden seçim yapılana kadar bekle
            while (HizliFatura.GlobalHizliFaturaCari.globalHizliCariAdi == "") {
                // An empty name means nothing has been selected yet, so the name is checked again
                // every 500 ms.
                delay(500)
            }
            // views are touched on the UI thread
            fatura.runOnUiThread {
            fatura.findViewById<BtEdit>(R.id.CARI_ADI).Clear()
            fatura.findViewById<BtEdit>(R.id.CARI_KODU).Clear()
            fatura.findViewById<BtLabel>(R.id.CARI_KODU_ADI).setText("")
            fatura.findViewById<BtEdit>(R.id.CARI_ADI).SetText(HizliFatura.GlobalHizliFaturaCari.globalHizliCariAdi)
            fatura.findViewById<BtEdit>(R.id.CARI_KODU).SetText(HizliFatura.GlobalHizliFaturaCari.globalHizliCariKodu)
            fatura.findViewById<BtLabel>(R.id.CARI_KODU_ADI).setText(HizliFatura.GlobalHizliFaturaCari.globalHizliCariAdi + "\n" + HizliFatura.GlobalHizliFaturaCari.globalHizliCariKodu)
            // Both values are emptied after use so the next run waits for a new selection instead
            // of reusing this one.
            HizliFatura.GlobalHizliFaturaCari.globalHizliCariKodu = ""
            HizliFatura.GlobalHizliFaturaCari.globalHizliCariAdi = ""
            }
        }
    }
}
