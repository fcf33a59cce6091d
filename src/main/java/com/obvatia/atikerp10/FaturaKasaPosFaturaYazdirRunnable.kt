/*
 * Prepares the printed invoice for a cash or POS sale. The print button is disabled and a progress
 * message is shown via the UI thread. The output design is then built on the calling thread from
 * the cash-sale balance, mobUID and evrakVeBelgeNo, and handed to yaziciPopUp.
 */
package com.obvatia.atikerp10

import android.widget.Button
import com.obvatia.bitekmobil.YaziciDizayn
import com.obvatia.bitekmobil.getChildsForm

class FaturaKasaPosFaturaYazdirRunnable(
    private val fatura: Fatura,
    private val evrakVeBelgeNo: ArrayList<String>
) : Runnable {
    override fun run() {
        fatura.runOnUiThread(object : Runnable {
            override fun run() {
                fatura.findViewById<Button>(R.id.BtnFaturaYazdir).isEnabled = false;
                fatura.ProgressStart("Fatura Çıktı Tasarımı Oluşturuluyor..");
            }

        })
        val dizayn = YaziciCiktiDizayn(
            fatura, fatura.pesinSatisCariBakiye(),
            fatura.mobUID,
            true, evrakVeBelgeNo
        );
        val yaziciDizayn = YaziciDizayn(dizayn.CiktiDizaynOlustur(), getChildsForm(fatura.cl), fatura.pnlList);
        fatura.yaziciPopUp(yaziciDizayn, true);
    }
}
