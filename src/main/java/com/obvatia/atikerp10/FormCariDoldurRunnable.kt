package com.obvatia.atikerp10

import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Opens the account list and blocks until a selection is returned, then copies it into the invoice
 * header; a list closed without a choice ends the wait.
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
            var ayrildi = false
            while (HizliFatura.GlobalHizliFaturaCari.globalHizliCariAdi == "") {
                // An empty name means nothing has been selected yet, so the name is checked again
                // every 500 ms.
                delay(500)
                // The list covers the invoice while it is open. With the invoice in front again (or
                // gone) and still no name, the list was closed without a choice: waiting ends.
                val onde = fatura.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                if (!onde) ayrildi = true
                if ((ayrildi && onde || fatura.isDestroyed) && HizliFatura.GlobalHizliFaturaCari.globalHizliCariAdi == "") return@runBlocking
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
