/*
 * Walks bank movement rows that came from mobile and were transferred, and for each one sends a
 * web-service UPDATE linking the matching accounting, cash, current-account or bank movement row
 * back to it. Each BELGE_NO is gathered once into the shared comma list. Data size and service
 * time from every update are summed into the caller's Ref holders. Updates run one at a time, and
 * each is awaited by polling before the next row. At the end the index counter is bumped, a UI
 * refresh is posted if enabled, and the scope is added to corList.
 */
package com.obvatia.atikerp10.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.toArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil becomes
 * O''Neil.
 */
private fun sqlStringLiteral(value: String): String = value.replace("'", "''")

suspend fun anlikKayitGonderHareket(
  scope: CoroutineScope,
  muhBelgeNoStr: kotlin.jvm.internal.Ref.ObjectRef<String>,
  totalMB: kotlin.jvm.internal.Ref.DoubleRef,
  webServiceSure: kotlin.jvm.internal.Ref.LongRef,
  hareketDuzenleIndex: kotlin.jvm.internal.Ref.IntRef,
  corList: ArrayList<CoroutineScope>,
) {
  val qHareketDuzenle = BtQuery()
  try {
    qHareketDuzenle.SQL.text = "SELECT BELGE_NO, EVRAK_NO, " +
      "(SELECT ISLEM_MODUL_KODU FROM TBLBANKISLEM WHERE ISLEM_BELGE_TIPI = TBLBANKHR.BELGE_TIPI) AS ISLEM_MODUL_KODU " +
      "FROM TBLBANKHR " +
      "WHERE MODUL_KOD IN ('bn', 'BN') AND MOBIL_FLAG = 1 AND ATIKSE_KAYIT = 0 " +
      "AND AKTAR_KONTROL = 1 AND IFNULL(AKTARILDI, 0) = 1"
    qHareketDuzenle.Open()
    if(qHareketDuzenle.Found()){
      for(j in 0 until qHareketDuzenle.RecordCount()){
        // muhBelgeNoStr holds comma-separated BELGE_NO values; add this one only if it is not listed yet
        if(muhBelgeNoStr.element.length > 0){
          // Every value is added with a trailing comma, so the stored text always ends in one.
          if(!muhBelgeNoStr.element.GetString(0, muhBelgeNoStr.element.length - 1).toArrayList(',').contains(qHareketDuzenle.FieldByName("BELGE_NO").AsString())){
            muhBelgeNoStr.element += qHareketDuzenle.FieldByName("BELGE_NO").AsString() + ","
          }
        } else {
          muhBelgeNoStr.element += qHareketDuzenle.FieldByName("BELGE_NO").AsString() + ","
        }
        var duzenleSQL = ""
        var tableName = ""
        val belgeNo = sqlStringLiteral(qHareketDuzenle.FieldByName("BELGE_NO").AsString())
        val evrakNo = sqlStringLiteral(qHareketDuzenle.FieldByName("EVRAK_NO").AsString())
        val qDuzenle = BtQuery().apply {
          Edit()
          btUseWebServis = true
        }
        // ISLEM_MODUL_KODU picks the target table: F or M goes to TBLMUHHR, whose filter column is
        // BELGENO, and K goes to TBLKASAHR. For C and B, the source row is found by
        // KAYIT_ACIKLAMA. Any other code yields an empty string, so nothing is sent.
        duzenleSQL = when(qHareketDuzenle.FieldByName("ISLEM_MODUL_KODU").AsString()){
          "F", "M" -> {
            tableName = "TBLMUHHR"
            "UPDATE TBLMUHHR SET MODUL_RECNO = (SELECT REC_NO FROM TBLBANKHR WHERE " +
              "BELGE_NO = '${belgeNo}' AND EVRAK_NO = '${evrakNo}' " +
              "AND MODUL_KOD = 'bn') WHERE BELGENO = '${belgeNo}' " +
              "AND EVRAK_NO = '${evrakNo}' AND MODUL_KOD = 'bn'"
          }
          "K" -> {
            tableName = "TBLKASAHR"
            "UPDATE TBLKASAHR SET MODUL_RECNO = (SELECT REC_NO FROM TBLBANKHR WHERE " +
              "BELGE_NO = '${belgeNo}' AND EVRAK_NO = '${evrakNo}' " +
              "AND MODUL_KOD = 'bn') WHERE BELGE_NO = '${belgeNo}' " +
              "AND EVRAK_NO = '${evrakNo}' AND MODUL_KOD = 'bn'"
          }
          "C" -> {
            tableName = "TBLCARIHR"
            "UPDATE TBLCARIHR SET BELGE_NO = (SELECT BELGE_NO FROM TBLBANKHR WHERE KAYIT_ACIKLAMA = '${belgeNo}') " +
              ",MODUL_RECNO = (SELECT REC_NO FROM TBLBANKHR WHERE KAYIT_ACIKLAMA = '${belgeNo}') " +
              "WHERE BELGE_NO = '${belgeNo}' AND MODUL_RECNO < 20"
          }
          "B" -> {
            tableName = "TBLBANKHR"
            "UPDATE TBLBANKHR SET BELGE_NO = (SELECT BELGE_NO FROM TBLBANKHR WHERE KAYIT_ACIKLAMA = '${belgeNo}') " +
              ", MODUL_RECNO = (SELECT REC_NO FROM TBLBANKHR WHERE KAYIT_ACIKLAMA = '${belgeNo}') " +
              "WHERE BELGE_NO = '${belgeNo}' " +
              " AND MODUL_RECNO < 20"
          }
          else -> ""
        }
        if(duzenleSQL.length > 0){
          qDuzenle.SQL.text = duzenleSQL
          qDuzenle.Open()

          // wait until the web service has answered
          while (!qDuzenle.serviceCheck){
            // Suspends in 50 ms steps instead of blocking the thread.
            delay(50)
          }

          totalMB.element += qDuzenle.totalMB //Toplam MB güncellendi.
          webServiceSure.element += qDuzenle.webServiceTime //Webservis toplam süresi güncellendi.

          // An error code other than "0" only sets the global flag, and the loop goes on to the
          // next row.
          if(qDuzenle.errorCode != "0"){
            println("hata 9")
            dbEsitleErrorKontrol = true
          }
        }
        // Without this call the same row would be processed on every pass.
        qHareketDuzenle.Next()
      }
    }
  } catch (e: Exception){
    // Any exception ends the remaining rows and is only logged.
    Log.d("DBAktar", "Hareket Kayıtları Düzenleme Hata -> TBLBANKHR")
  } finally {
    qHareketDuzenle.Close()

    // This runs in finally, so the counter advances even when the loop failed.
    hareketDuzenleIndex.element++
  }

  if(withProgress){
    (appContext!! as Activity).runOnUiThread(AnlikKayitUiGuncelle)
  }
  // The scope is added after all work, including the failure path.
  corList.add(scope)
}
