/*
 * Runs on a worker thread after a stock code has been entered in STOK_KODU_BARKOD. Through the web
 * service it reads that stock's attached document with SIRA_NO = 1 and decodes it into a bitmap.
 * The bitmap is set on the matching HizliFaturaStok, and that stock is added to stokListeTotal
 * under the GRUP_ACIKLAMA value from stokKoduQ. Then, on the UI thread, it clears the field, calls
 * KalemGiris(0) and clicks GRUP_KODU. Because the query is polled with Thread.sleep, run blocks
 * whichever thread calls it.
 */
package com.obvatia.atikerp10

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.TextView

import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.adapters.HizliFaturaStok
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.hexStringToByteArray

/**
 * stokKoduQ is only read here, for the GRUP_ACIKLAMA field of its current record, which names the
 * group list the stock goes into.
 */
class HizliFaturaBtExitTask(private val stokListener: HizliFaturaStokKoduBarkodListener, private val stokKoduQ: BtQuery) : Runnable  {

    override fun run() {
        stokListener.fatura.ProgressStart("Lütfen Bekleyiniz...")
        val QStokListesi = BtQuery()
        QStokListesi.btUseWebServis = true
        QStokListesi.sql.text = "SELECT BAGLI_KEYVALUE, ISNULL(BELGE_DOSYA, '') AS BELGE_DOSYA FROM ATBLBELGE WHERE BAGLI_TABLO = 'TBLSTOKSB' " +
                "AND BAGLI_KEYVALUE IN (\n"
        // The inner SELECT limits BAGLI_KEYVALUE to the code typed in STOK_KODU_BARKOD, placed
        // after "=" in the form that SQLText() returns.
        QStokListesi.sql.Add("SELECT STOK_KODU FROM TBLSTOKSB WHERE 1=1 AND STOK_KODU = " + stokListener.fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).SQLText() + "\n")
        QStokListesi.sql.Add(")\n")
        QStokListesi.sql.Add(" AND SIRA_NO = 1")
        QStokListesi.Open()
        // Open does not wait for the reply. This loop checks serviceCheck every 50 ms and has no
        // time limit.
        while (!QStokListesi.serviceCheck) {
            Thread.sleep(50)
        }
        // Only the current record is read. With no rows, no bitmap is set and stokListeTotal is
        // left unchanged, but the UI steps at the end still run.
        if (QStokListesi.Found()) {
            var QStokResmi = QStokListesi
            var bitmap: Bitmap?
            if (StrHexMi(QStokResmi.FieldByName("BELGE_DOSYA").AsString())) {
                var bytes: ByteArray =
                    hexStringToByteArray(QStokResmi.FieldByName("BELGE_DOSYA").AsString())
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                val stok: HizliFaturaStok? = stokListener.fatura.GetStok(QStokResmi.FieldByName("BAGLI_KEYVALUE").AsString())
                if(stok != null){
                    stok.setBitmap(bitmap)
                    // The group's list is created on first use, so the !! in the add below cannot
                    // fail.
                    if (stokListener.fatura.stokListeTotal.get(stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()) == null) {
                        stokListener.fatura.stokListeTotal.put(stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString(), ArrayList())
                    }
                    stokListener.fatura.stokListeTotal.get(
                        stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()
                    )!!.add(stok)
                }
            } else {
                var bytes: ByteArray =
                    Base64.decode(QStokResmi.FieldByName("BELGE_DOSYA").AsString(), Base64.DEFAULT)
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                val stok: HizliFaturaStok? = stokListener.fatura.GetStok(QStokResmi.FieldByName("BAGLI_KEYVALUE").AsString())
                if(stok != null) {
                    stok.setBitmap(bitmap)

                    if (stokListener.fatura.stokListeTotal.get(stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()) == null) {
                        stokListener.fatura.stokListeTotal.put(stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString(), ArrayList())
                    }

                    stokListener.fatura.stokListeTotal.get(
                        stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()
                    )!!.add(stok)
                }

            }

        }
        stokListener.fatura.ProgressStop()


        // Views may only be changed on the UI thread, so this work is posted there. performClick
        // runs GRUP_KODU's click handler as if it had been tapped.
        stokListener.fatura.runOnUiThread(object: Runnable{
            override fun run() {
                stokListener.fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                stokListener.fatura.KalemGiris(0)
                stokListener.fatura.findViewById<TextView>(R.id.GRUP_KODU).performClick()
            }
        })
    }

}
