/*
 * Prepares an invoice printout on a worker thread. It locks the print button and shows progress on
 * the UI thread, then reads the customer's balance from the local table and then from the web
 * service. Finally it hands the text built by YaziciCiktiDizayn to fatura.yaziciPopUp. The web
 * result, when found, overwrites the local one, and either ends up in fatura.carininBakiyesi,
 * which the printout reads.
 */
package com.obvatia.atikerp10

import android.widget.Button
import android.widget.ListView
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.GetCariRecID
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.YaziciDizayn
import com.obvatia.bitekmobil.getChildsForm
import java.math.BigDecimal

class FaturaYazdirRunnable(
    private val fatura: Fatura
) : Runnable {
    override fun run() {
        //Button'un tamamlanana kadar disable olması sağlandı.
        fatura.runOnUiThread(object : Runnable {
            override fun run() {
                fatura.findViewById<Button>(R.id.BtnFaturaYazdir).isEnabled = false
                fatura.ProgressStart("Lütfen Bekleyiniz..")
            }
        })
        val listeStok: ListView = fatura.findViewById(R.id.lvFatSiparis)
        // Stops before any query when the stock list is empty; the button and progress are given back.
        if (listeStok.count <= 0) {
            fatura.ToastMessage("LÜTFEN STOK GİRİNİZ!")
            fatura.ProgressStop()
            fatura.runOnUiThread { fatura.findViewById<Button>(R.id.BtnFaturaYazdir).isEnabled = true }
            return
        }
        val lokalBakiyeQuery: BtQuery = BtQuery()
        // Single quotes in the customer code are doubled so the value stays inside the SQL string
        // literal.
        lokalBakiyeQuery.getSQL().setText("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE WHERE CARI_KODU = '" + fatura.findViewById<BtEdit>(
            R.id.CARI_KODU
        ).BtDataText().replace("'", "''") + "'")
        lokalBakiyeQuery.Open()
        if (lokalBakiyeQuery.Found()) {
            // With aktarKnt set, the document total is taken off the stored balance, both rounded
            // half up to two places first; for example 150.456 and 20.004 give 150.46 - 20.00 =
            // 130.46.
            if (fatura.aktarKnt) {
                fatura.carininBakiyesi = BtFloatToStrOnd(
                    BigDecimal(lokalBakiyeQuery.FieldByName("BAKIYE")
                        .AsString()).setScale(2, BigDecimal.ROUND_HALF_UP)
                        .subtract(BigDecimal(fatura.belgeToplam).setScale(
                            2,
                            BigDecimal.ROUND_HALF_UP
                        )).toPlainString()
                )
            } else {
                fatura.carininBakiyesi = BtFloatToStrOnd(
                    BigDecimal(lokalBakiyeQuery.FieldByName("BAKIYE").AsString()).setScale(
                        2, java.math.BigDecimal.ROUND_HALF_UP
                    ).toPlainString()
                )
            }
        }

        val mWebSelectQuery: BtQuery = BtQuery()
        mWebSelectQuery.setBtUseWebServis(true)
        mWebSelectQuery.getSQL().setText(
            "SELECT * FROM dbo.PrgFn_MOBCARIFISYAZDIR(" + GetCariRecID(
                fatura.findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()
            ) + ")"
        )
        mWebSelectQuery.Open()

        //Web servis cevabı gelene kadar bekleniyor.
        while (!mWebSelectQuery.getServiceCheck()) {
            Thread.sleep(50)
        }
        // Runs only after the poll above ends; the web balance plus GENEL_TOPLAM, each rounded to
        // two places, replaces any local value, so 100.00 and 25.50 give 125.50.
        if (mWebSelectQuery.Found()) fatura.carininBakiyesi = BtFloatToStrOnd(
            BigDecimal(mWebSelectQuery.FieldByName("BAKIYE").AsString()).setScale(2, BigDecimal.ROUND_HALF_UP).add(
                BigDecimal(
                    fatura.findViewById<BtEdit>(
                        R.id.GENEL_TOPLAM
                    ).BtDataText()
                ).setScale(
                    2,
                    java.math.BigDecimal.ROUND_HALF_UP
                )
            ).toPlainString()
        )

        // Reads carininBakiyesi here, so the balance steps above must finish first; when neither
        // query finds a row it keeps whatever value fatura already held.
        val YaziciCiktisi = YaziciCiktiDizayn(
            fatura,
            fatura.carininBakiyesi,
            fatura.mobUID
        ).CiktiDizaynOlustur()
        val yazici =
            YaziciDizayn(YaziciCiktisi, getChildsForm(fatura.cl), fatura.pnlList)
        fatura.yaziciPopUp(yazici)
    }
}
