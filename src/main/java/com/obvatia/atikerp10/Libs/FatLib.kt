package com.obvatia.atikerp10.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.toArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.hareketKayitlariniDuzenle(muhBelgeNoStr: Ref.ObjectRef<String>, totalMB: Ref.DoubleRef, webServiceSure : Ref.LongRef, hareketDuzenleIndex : Ref.IntRef, corList: ArrayList<CoroutineScope>) {
    val dbKasaHr = BtQuery()

    try {
        dbKasaHr.sql.text =
            "SELECT BELGE_NO, EVRAK_NO, (SELECT ISLEM_MODUL_KODU FROM TBLKASAISLEM WHERE ISLEM_BELGE_TIPI = TBLKASAHR.BELGE_TIPI) AS ISLEM_MODUL_KODU FROM TBLKASAHR WHERE MODUL_KOD IN ('ks', 'KS') AND MOBIL_FLAG = 1 AND ATIKSE_KAYIT = 0 AND AKTAR_KONTROL = 1 AND IFNULL(AKTARILDI, 0) = 1"
        dbKasaHr.Open()

        if (dbKasaHr.Found()) {
            for (i in 0 until dbKasaHr.RecordCount()) {
                if (muhBelgeNoStr.element.isNotEmpty()) {
                    if (!toArrayList(GetString(muhBelgeNoStr.element, 0, muhBelgeNoStr.element.length - 1), ',').contains(
                            dbKasaHr.FieldByName("BELGE_NO").AsString())) {
                        muhBelgeNoStr.element += dbKasaHr.FieldByName("BELGE_NO").AsString() + ","
                    }
                } else muhBelgeNoStr.element += dbKasaHr.FieldByName("BELGE_NO").AsString() + ","

                var strTableName = ""
                var strSQLKasaHr = ""
                val dbINSERT_TBLKASAHR = BtQuery()
                dbINSERT_TBLKASAHR.Edit()
                dbINSERT_TBLKASAHR.btUseWebServis = true

                when (dbKasaHr.FieldByName("ISLEM_MODUL_KODU").AsString()) {
                    "K" -> {
                        strTableName = "TBLKASAHR"
                        strSQLKasaHr =
                            "UPDATE TBLKASAHR SET MODUL_RECNO = (SELECT REC_NO FROM TBLKASAHR WHERE BELGE_NO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks') " + "WHERE BELGE_NO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'VR'"
                    }
                    "C" -> {
                        strTableName = "TBLCARIHR"
                        strSQLKasaHr =
                            "UPDATE TBLCARIHR SET " + " BELGE_NO = (SELECT TOP 1 BELGE_NO FROM TBLKASAHR WHERE BT_STRING_1 = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks' ORDER BY REC_NO DESC) ,MODUL_RECNO = " + "(SELECT TOP 1 REC_NO FROM TBLKASAHR WHERE BT_STRING_1 = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks' ORDER BY REC_NO DESC ) WHERE " + "BELGE_NO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks' AND MODUL_RECNO < 20"
                    }
                    "B" -> {
                        strTableName = "TBLBANKHR"
                        strSQLKasaHr =
                            "UPDATE TBLBANKHR SET BELGE_NO = (SELECT BELGE_NO FROM TBLKASAHR WHERE BT_STRING_1 = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks' ORDER BY REC_NO DESC ) ," + "MODUL_RECNO = (SELECT REC_NO FROM TBLKASAHR WHERE BELGE_NO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks' ORDER BY REC_NO DESC) WHERE " + "BELGE_NO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks'"
                    }
                    "M", "F" -> {
                        strTableName = "TBLMUHHR"
                        strSQLKasaHr =
                            "UPDATE TBLMUHHR SET MODUL_RECNO = (SELECT REC_NO FROM TBLKASAHR WHERE BELGE_NO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks') " + "WHERE BELGENO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks'"
                    }
                }

                if (strSQLKasaHr.isNotEmpty()) {
                    dbINSERT_TBLKASAHR.sql.text = strSQLKasaHr
                    dbINSERT_TBLKASAHR.Open()

                    while (!dbINSERT_TBLKASAHR.serviceCheck) {
                        delay(50)
                    }

                    // Web servis çalışma süresini topla
                    totalMB.element += dbINSERT_TBLKASAHR.totalMB
                    webServiceSure.element += dbINSERT_TBLKASAHR.webServiceTime

                    if (dbINSERT_TBLKASAHR.errorCode != "0") {
                        println("hata 8")
                        dbEsitleErrorKontrol = true
                    }
                }
                dbKasaHr.Next()
            }
        }
    } catch (e: Exception) {
        Log.d("DBAktar", "Hareket Kayıtları Düzenleme Hata -> TBLKASAHR")
    } finally {
        dbKasaHr.Close()
        hareketDuzenleIndex.element++
    }
    if (withProgress) {
        (appContext as Activity).runOnUiThread {
            (appContext as BtAltForm).PercentProgressUpdate()
        }
    }
    corList.add(this)
}
