/*
 * Loads stock pictures for one group in fatura.grupListe. Through the web service it selects the
 * SIRA_NO = 1 document of each TBLSTOKSB stock whose referansKodu column matches the group's kod.
 * Each document is decoded into a bitmap and set on the stock from GetStok, and that stock is
 * filed under the group's aciklama in stokListeTotal. The work runs on a worker thread that polls
 * the query until it answers. At the end it posts StokListeRunnable to the UI thread and stops the
 * progress display.
 */
package com.obvatia.atikerp10

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.obvatia.atikerp10.adapters.HizliFaturaStok
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.hexStringToByteArray

/**
 * index selects the group in fatura.grupListe and must be a valid index into it. The task hands
 * itself to StokListeRunnable when it finishes.
 */
class HizliFaturaStokListeTask(internal val fatura: HizliFatura, internal val index: Int) : Runnable {
    override fun run() {
        fatura.ProgressStart("Lütfen Bekleyiniz...")
        val QStokListesi = BtQuery()
        QStokListesi.btUseWebServis = true
        QStokListesi.sql.text = "SELECT BAGLI_KEYVALUE, ISNULL(BELGE_DOSYA, '') AS BELGE_DOSYA FROM ATBLBELGE WHERE BAGLI_TABLO = 'TBLSTOKSB' AND BAGLI_KEYVALUE IN (\n"
        // "WHERE 1=1" lets each later filter start with AND.
        QStokListesi.sql.Add("SELECT STOK_KODU FROM TBLSTOKSB WHERE 1=1\n")
        // DIGER selects the stocks without a group value. ISNULL(col, '') = '' matches rows where
        // referansKodu's column is NULL or empty. referansKodu is inserted as a column name, not
        // as a quoted value.
        if (fatura.grupListe[index].kod != "DIGER") {
            // Single quotes in the group code are doubled so the SQL literal stays intact
            QStokListesi.sql.Add(" AND ISNULL(" + fatura.referansKodu + ", '') = '" + fatura.grupListe[index].kod.replace("'", "''") + "'\n")
        } else {
            QStokListesi.sql.Add(" AND ISNULL(" + fatura.referansKodu + ", '') = ''\n")
        }
        QStokListesi.sql.Add(")\n")
        QStokListesi.sql.Add(" AND SIRA_NO = 1")
        QStokListesi.Open()
        // Open does not wait for the reply, so this loop checks serviceCheck every 50 ms with no
        // time limit.
        while (!QStokListesi.serviceCheck) {
            Thread.sleep(50)
        }
        // When no rows come back, the group gets no entry in stokListeTotal, but StokListeRunnable
        // is still posted.
        if (QStokListesi.Found()) {
            if (QStokListesi.Found()) {
                // First, then RecordCount iterations that each end in Next, visit every row once.
                // For example, 3 rows give j = 0, 1, 2.
                QStokListesi.First()
                for (j in 0 until QStokListesi.RecordCount()) {
                    var bitmap: Bitmap?
                    if (StrHexMi(QStokListesi.FieldByName("BELGE_DOSYA").AsString())) {
                        val bytes: ByteArray = hexStringToByteArray(QStokListesi.FieldByName("BELGE_DOSYA").AsString())
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        val stok: HizliFaturaStok? = fatura.GetStok(QStokListesi.FieldByName("BAGLI_KEYVALUE").AsString())
                        if (stok != null) {
                            stok.setBitmap(bitmap)

                            // The list for aciklama is created on first use, so the !! calls below
                            // cannot fail.
                            if (fatura.stokListeTotal.get(fatura.grupListe[index].aciklama) == null) {
                                fatura.stokListeTotal.put(
                                    fatura.grupListe[index].aciklama, ArrayList()
                                )
                            }

                            // contains, which uses HizliFaturaStok's equals, skips a stock that is
                            // already in this group's list.
                            if (!fatura.stokListeTotal.get(fatura.grupListe[index].aciklama)!!.contains(stok)) {
                                fatura.stokListeTotal.get(fatura.grupListe[index].aciklama)!!.add(stok)
                            }
                        }
                    } else {
                        val bytes: ByteArray =
                            Base64.decode(QStokListesi.FieldByName("BELGE_DOSYA").AsString(), Base64.DEFAULT)
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        val stok: HizliFaturaStok? = fatura.GetStok(QStokListesi.FieldByName("BAGLI_KEYVALUE").AsString())
                        if (stok != null) {
                            stok.setBitmap(bitmap)
                            if (fatura.stokListeTotal.get(fatura.grupListe[index].aciklama) == null) {
                                fatura.stokListeTotal.put(fatura.grupListe[index].aciklama, ArrayList())
                            }
                            if (!fatura.stokListeTotal.get(fatura.grupListe[index].aciklama)!!
                                    .contains(stok)
                            ) {
                                fatura.stokListeTotal.get(fatura.grupListe[index].aciklama)!!
                                    .add(stok)
                            }
                        }
                    }
                    // Without Next, every pass would read the same record.
                    QStokListesi.Next()
                }
            }
        }
        // StokListeRunnable is queued only after all rows are processed, and it receives this
        // task. ProgressStop is called right after it is queued.
        fatura.runOnUiThread(StokListeRunnable(this))
        fatura.ProgressStop()
    }

}
