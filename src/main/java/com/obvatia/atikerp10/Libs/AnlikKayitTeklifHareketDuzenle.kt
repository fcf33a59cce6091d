/*
 * Updates offer movement rows on the server for local offer headers that are flagged as
 * transferred but not marked saved. For each such header, the code records BELGE_NO in a shared
 * string and sends one web-service UPDATE. It polls until the reply arrives before continuing.
 * Data size, service time and a completion counter build up in the caller's Ref holders, and any
 * error reply raises dbEsitleErrorKontrol.
 */
package com.obvatia.atikerp10.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.anlikKayitTeklifHareketDuzenle(fatBelgeNoStr: Ref.ObjectRef<String>, totalMB: Ref.DoubleRef, webServiceSure: Ref.LongRef, hareketDuzenleIndex: Ref.IntRef, corList: ArrayList<CoroutineScope>)
{
    var duzenleQuery = BtQuery()
    try
    {
        duzenleQuery.SQL.text =
            "SELECT * FROM TBLTEKLIFSB WHERE MOBIL_FLAG = 1 AND ATIKSE_KAYIT = 0 AND IFNULL(AKTAR_KONTROL, 0) = 1 AND IFNULL(AKTARILDI, 0) = 1"

        duzenleQuery.Open()

        if (duzenleQuery.Found())
        {
            for(i in 0 until duzenleQuery.RecordCount())
            {
                fatBelgeNoStr.element += duzenleQuery.FieldByName("BELGE_NO").AsString() + ","

                var brQuery = BtQuery()
                brQuery.btUseWebServis = true
                // Only BELGESB_RECNO changes here; it is set to the REC_NO of the server header
                // with the same BELGE_NO, and single quotes are doubled so O'K becomes 'O''K'.
                brQuery.SQL.text =
                    "UPDATE TBLTEKLIFHR SET BELGESB_RECNO = (SELECT REC_NO FROM TBLTEKLIFSB WHERE BELGE_NO = '${duzenleQuery.FieldByName("BELGE_NO").AsString().replace("'", "''")}') " +
                            "WHERE BELGE_NO = '${duzenleQuery.FieldByName("BELGE_NO").AsString().replace("'", "''")}'"

                brQuery.Open()

                // wait for the web service reply
                while (!brQuery.serviceCheck)
                {
                    delay(50)
                }

                totalMB.element += brQuery.totalMB
                webServiceSure.element += brQuery.webServiceTime

                if (brQuery.errorCode != "0") {
                    System.out.println("hata 7")
                    dbEsitleErrorKontrol = true
                }

                duzenleQuery.Next()
            }
        }
    }

    catch (e:java.lang.Exception) {
        Log.d("DBAktar", "Hareket Kayıtları Düzenleme Hata -> TBLTEKLIFSB")
        // telefonda tablosu olmayan belge türü (okunan kayıt yok) hata sayılmaz
        if (duzenleQuery.Found()) dbEsitleErrorKontrol = true
    }

    finally {
        duzenleQuery.Close()
        // This counter is incremented in finally, so the caller's count advances even when the
        // query fails.
        hareketDuzenleIndex.element++
    }

    if(withProgress)
    {
        (appContext as Activity).runOnUiThread {
            (appContext as BtAltForm).PercentProgressUpdate()
        }
    }

    // This line is also reached after a caught exception, since the catch block does not rethrow.
    corList.add(this)
}
