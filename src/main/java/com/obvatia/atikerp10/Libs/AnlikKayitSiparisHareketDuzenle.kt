/*
 * Sends server-side corrections for the order movement rows of local order headers that are
 * flagged as transferred but not yet saved in ATIKSE_KAYIT. Each matching header adds its BELGE_NO
 * to a shared string and issues one web-service UPDATE. The code waits for that reply before
 * moving to the next row. Transfer size, service time and a completion counter go back to the
 * caller through Ref holders, and failures raise the shared dbEsitleErrorKontrol flag.
 */
package com.obvatia.atikerp10.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.anlikKayitSiparisHareketDuzenle(fatBelgeNoStr: Ref.ObjectRef<String>, totalMB: Ref.DoubleRef, webServiceSure: Ref.LongRef, hareketDuzenleIndex: Ref.IntRef, corList: ArrayList<CoroutineScope>)
{
    var duzenleQuery = BtQuery()
    try
    {
        duzenleQuery.SQL.text =
            "SELECT * FROM TBLSIPARSB WHERE MOBIL_FLAG = 1 AND ATIKSE_KAYIT = 0 AND IFNULL(AKTAR_KONTROL, 0) = 1 AND IFNULL(AKTARILDI, 0) = 1"

        duzenleQuery.Open()

        if (duzenleQuery.Found())
        {
            // Next is called at the end of each pass, so the record count fixes how many UPDATEs
            // are sent.
            for(i in 0 until duzenleQuery.RecordCount())
            {
                // Each number ends with a comma, so headers A1 and A2 add "A1,A2,".
                fatBelgeNoStr.element += duzenleQuery.FieldByName("BELGE_NO").AsString() + ","

                var brQuery = BtQuery()
                brQuery.btUseWebServis = true
                brQuery.Edit()
                // Movement rows keyed by the local number get the BELGE_NO and REC_NO of the
                // newest header whose BELGE_KOD5 holds that number; single quotes are doubled, so
                // O'K is sent as 'O''K'.
                brQuery.SQL.text =
                    "UPDATE TBLSIPARHR " +
                            "SET BELGE_NO = ((SELECT TOP 1 BELGE_NO FROM TBLSIPARSB WHERE BELGE_KOD5 = '${duzenleQuery.FieldByName("BELGE_NO").AsString().replace("'", "''")}' ORDER BY REC_NO DESC))," +
                            "BELGESB_RECNO = (SELECT TOP 1 REC_NO FROM TBLSIPARSB WHERE BELGE_KOD5 = '${duzenleQuery.FieldByName("BELGE_NO").AsString().replace("'", "''")}' ORDER BY REC_NO DESC) " +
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
                    dbEsitleErrorKontrol = true
                    System.out.println("hata 6")
                }

                duzenleQuery.Next()
            }
        }
    }

    catch (e:java.lang.Exception) {
        Log.d("DBAktar", "Hareket Kayıtları Düzenleme Hata -> TBLSIPARSB")
        // telefonda tablosu olmayan belge türü (okunan kayıt yok) hata sayılmaz
        if (duzenleQuery.Found()) dbEsitleErrorKontrol = true
    }

    finally {
        duzenleQuery.Close()
        // This counter is advanced in finally, so the caller sees this step as finished even after
        // an error.
        hareketDuzenleIndex.element++
    }

    if(withProgress)
    {
        (appContext as Activity).runOnUiThread (AnlikKayitUiGuncelle)
    }

    corList.add(this)
}
