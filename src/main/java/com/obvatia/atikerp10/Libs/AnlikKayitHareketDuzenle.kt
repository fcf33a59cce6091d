/*
 * For each TBLFATSB row marked checked and transferred but not yet recorded, sends a web-service
 * UPDATE that relinks its TBLSTOKHR lines to the newest TBLFATSB row whose BELGE_KOD5 equals that
 * BELGE_NO. Results return through the Ref parameters: document numbers are appended
 * comma-separated, and size and service time are summed. An error code or exception sets the
 * shared dbEsitleErrorKontrol flag. Finally the step counter rises, a progress tick is posted if
 * withProgress is set, and the scope joins corList.
 */
package com.obvatia.atikerp10.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Doubles single quotes so a value can sit inside a SQL string literal; for example, O'K becomes
 * O''K.
 */
private fun sqlMetinDegeri(deger: String): String = deger.replace("'", "''")

suspend fun CoroutineScope.anlikKayitHareketDuzenle(fatBelgeNoStr: Ref.ObjectRef<String>, totalMB: Ref.DoubleRef, webServiceSure: Ref.LongRef, hareketDuzenleIndex: Ref.IntRef, corList: ArrayList<CoroutineScope>) {
    val query = BtQuery()
    try {
        query.SQL.text = "SELECT * FROM TBLFATSB WHERE MOBIL_FLAG = 1 AND ATIKSE_KAYIT = 0 AND IFNULL(AKTAR_KONTROL, 0) = 1 AND IFNULL(AKTARILDI, 0) = 1"
        query.Open()
        if (query.Found()) {
            for (i in 0 until query.RecordCount()) {
                val query1 = BtQuery()
                // Each number is followed by a comma, so the accumulated string always ends with
                // one.
                fatBelgeNoStr.element += query.FieldByName("BELGE_NO").AsString() + ","

                query1.btUseWebServis = true
                query1.Edit()
                val belgeNo = sqlMetinDegeri(query.FieldByName("BELGE_NO").AsString())
                val sql = "UPDATE TBLSTOKHR SET KAYIT_ACIKLAMA = 'T',BELGE_NO = (SELECT TOP 1 BELGE_NO FROM TBLFATSB WHERE BELGE_KOD5 = '${belgeNo}' ORDER BY REC_NO DESC) , BELGESB_RECNO = (SELECT TOP 1 REC_NO FROM TBLFATSB WHERE BELGE_KOD5 = '${belgeNo}' ORDER BY REC_NO DESC ) WHERE BELGE_NO = '${belgeNo}' AND BELGESB_RECNO < 20"
                query1.SQL.text = sql
                query1.Open()

                // Wait until the web service has answered the update
                while (!query1.serviceCheck) {
                    delay(50)
                }

                totalMB.element += query1.totalMB
                webServiceSure.element += query1.webServiceTime

                if (query1.errorCode != "0") {
                    dbEsitleErrorKontrol = true
                    println("hata 5")
                }
                query.Next()
            }
        }
    } catch (e: Exception) {
        Log.d("DBAktar", "Hareket Kayıtları Düzenleme Hata -> TBLFATSB")
        // telefonda tablosu olmayan belge türü (okunan kayıt yok) hata sayılmaz
        if (query.Found()) dbEsitleErrorKontrol = true
    } finally {
        query.Close()
        // Runs in finally so the counter advances even when the query fails.
        hareketDuzenleIndex.element++
    }
    if (withProgress)
        (appContext!! as Activity).runOnUiThread(AnlikKayitUiGuncelle)
    corList.add(this)
}
