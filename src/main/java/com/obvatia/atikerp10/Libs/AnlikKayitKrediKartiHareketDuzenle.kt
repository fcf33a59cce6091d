/*
 * For each transferred credit-card row in TBLBANKAKKHR, records its document number and runs
 * web-service statements on the server. Those statements point bank movements, and current-account
 * or ledger movements where the row's type needs it, at the newest matching TBLBANKAKKHR record,
 * then run the installment procedure. The caller reads the results through the Ref arguments: a
 * comma-terminated list of document numbers, the summed data size and service time, and a counter.
 * Every web-service statement is awaited before the next one starts. Completion is signalled by
 * raising the counter and adding the coroutine to corList.
 */
package com.obvatia.atikerp10.Libs

import android.util.Log
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.inList
import com.obvatia.bitekmobil.toArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The Ref arguments are written in place, so several instances can add to the same totals,
 * document list and counter.
 */
internal class AnlikKayitKrediKartiHareketDuzenle(
    private val muhBelgeNoStr: Ref.ObjectRef<String>,
    private val totalMB: Ref.DoubleRef,
    private val webServiceSure: Ref.LongRef,
    private val hareketDuzenleIndex: Ref.IntRef,
    private val corList: ArrayList<CoroutineScope>,
) {
    /**
     * Runs the whole pass in one call. The coroutine is added to corList only at the very end,
     * after the counter has already been raised in finally, so an empty result still counts as
     * finished.
     */
    suspend fun execute(coroutine: CoroutineScope) {
        val qBankaAkkHr = BtQuery()
        try {
            // This query does not set btUseWebServis, unlike the later ones. It selects rows
            // flagged for mobile that are not yet saved (ATIKSE_KAYIT = 0) and were both checked
            // and transferred, with NULL in AKTAR_KONTROL or AKTARILDI treated as 0.
            qBankaAkkHr.SQL.text =
                "SELECT * FROM TBLBANKAKKHR WHERE MOBIL_FLAG = 1 AND ATIKSE_KAYIT = 0 " +
                        "AND IFNULL(AKTAR_KONTROL, 0) = 1 AND IFNULL(AKTARILDI, 0) = 1"
            qBankaAkkHr.Open()
            // The Found guard skips the loop when no row matches. The loop then walks RecordCount
            // rows, and Next at its end advances the cursor.
            if (qBankaAkkHr.Found()) {
                for (i in 0 until qBankaAkkHr.RecordCount()) {
                    // The list is only appended to, and each entry carries its own trailing comma.
                    // Duplicates are therefore checked against the comma-split list, for example
                    // "A1,B2," plus A1 stays unchanged while C3 gives "A1,B2,C3,".
                    if (muhBelgeNoStr.element.length > 0) {
                        if (!GetString(
                                muhBelgeNoStr.element,
                                0,
                                muhBelgeNoStr.element.length - 1
                            ).toArrayList(',')
                                .contains(
                                    qBankaAkkHr.FieldByName("BELGE_NO").AsString()
                                )
                        )
                            muhBelgeNoStr.element += qBankaAkkHr.FieldByName("BELGE_NO").AsString() + ","
                    } else {
                        muhBelgeNoStr.element += qBankaAkkHr.FieldByName("BELGE_NO").AsString() + ","
                    }

                    val qBankHr = BtQuery()
                    qBankHr.btUseWebServis = true
                    // Every value from the row passes through sqlEsc before it goes into a
                    // literal. Only TBLBANKHR rows with this BELGE_NO and EVRAK_NO and a
                    // MODUL_RECNO below 20 change, taking BELGE_NO and REC_NO from the
                    // highest-REC_NO TBLBANKAKKHR row whose KAYIT_ACIKLAMA holds this document
                    // number.
                    qBankHr.SQL.text =
                        "UPDATE TBLBANKHR SET BELGE_NO =" + "(SELECT TOP 1 BELGE_NO FROM " +
                                "TBLBANKAKKHR WHERE KAYIT_ACIKLAMA = " +
                                "'${sqlEsc(qBankaAkkHr.FieldByName("BELGE_NO").AsString())}' AND EVRAK_NO = " +
                                "'${sqlEsc(qBankaAkkHr.FieldByName("EVRAK_NO").AsString())}' " +
                                "ORDER BY REC_NO DESC ) " +
                                ",  MODUL_RECNO = " +
                                "(SELECT TOP 1 REC_NO FROM TBLBANKAKKHR " +
                                "WHERE KAYIT_ACIKLAMA = '${sqlEsc(qBankaAkkHr.FieldByName("BELGE_NO").AsString())}' " +
                                "AND EVRAK_NO = '${sqlEsc(qBankaAkkHr.FieldByName("EVRAK_NO").AsString())}' " +
                                "ORDER BY REC_NO DESC ) " +
                                "WHERE BELGE_NO = '${sqlEsc(qBankaAkkHr.FieldByName("BELGE_NO").AsString())}' " +
                                "AND " +
                                "EVRAK_NO = " +
                                "'${sqlEsc(qBankaAkkHr.FieldByName("EVRAK_NO").AsString())}' " +
                                "AND MODUL_RECNO < 20"
                    qBankHr.Open()
                    // Open does not wait for the service, so the loop polls serviceCheck every 50
                    // ms. Reading totalMB, webServiceTime or errorCode before it is true would
                    // pick up incomplete values.
                    while (!qBankHr.serviceCheck)
                        delay(50)

                    totalMB.element += qBankHr.totalMB
                    webServiceSure.element += qBankHr.webServiceTime

                    // Any errorCode other than "0" only raises the shared error flag, and
                    // processing of this row continues.
                    if (qBankHr.errorCode != "0") {
                        println("hata 10")
                        dbEsitleErrorKontrol = true
                    }

                    // Type C targets TBLCARIHR, and every other type in the list (M) targets
                    // TBLMUHHR, with the same newest-record lookup as the bank update.
                    if (qBankaAkkHr.FieldByName("KK_KAYIT_TIPI").AsString().inList(arrayOf("C", "M"))) {
                        val qUpdateGercekBelgeNo = BtQuery()
                        qUpdateGercekBelgeNo.btUseWebServis = true
                        val tblAdi = when (qBankaAkkHr.FieldByName("KK_KAYIT_TIPI").AsString()) {
                            "C" -> "TBLCARIHR"
                            else -> "TBLMUHHR"
                        }

                        // The document number column: BELGE_NO on TBLCARIHR, BELGENO on TBLMUHHR.
                        val alanAdi = when (qBankaAkkHr.FieldByName("KK_KAYIT_TIPI").AsString()) {
                            "C" -> "BELGE_NO"
                            else -> "BELGENO"
                        }

                        // [TBLCARIHR] ya da [TBLMUHHR] dan belge_no update edilecek
                        qUpdateGercekBelgeNo.SQL.text =
                            "UPDATE $tblAdi SET $alanAdi = " +
                                    "(SELECT TOP 1 BELGE_NO FROM TBLBANKAKKHR WHERE KAYIT_ACIKLAMA = " +
                                    "'${sqlEsc(qBankaAkkHr.FieldByName("BELGE_NO").AsString())}' " +
                                    "AND EVRAK_NO = '${sqlEsc(qBankaAkkHr.FieldByName("EVRAK_NO").AsString())}' " +
                                    "ORDER BY REC_NO DESC " +
                                    "),MODUL_RECNO = " +
                                    "(SELECT TOP 1 REC_NO FROM TBLBANKAKKHR WHERE KAYIT_ACIKLAMA = " +
                                    "'${sqlEsc(qBankaAkkHr.FieldByName("BELGE_NO").AsString())}' " +
                                    "AND EVRAK_NO = " +
                                    "'${sqlEsc(qBankaAkkHr.FieldByName("EVRAK_NO").AsString())}' " +
                                    "ORDER BY REC_NO DESC ) " +
                                    "WHERE $alanAdi = '${sqlEsc(qBankaAkkHr.FieldByName("BELGE_NO").AsString())}' " +
                                    "AND EVRAK_NO = " +
                                    "'${sqlEsc(qBankaAkkHr.FieldByName("EVRAK_NO").AsString())}' " +
                                    "AND MODUL_RECNO < 20"

                        qUpdateGercekBelgeNo.Open()
                        while (!qUpdateGercekBelgeNo.serviceCheck)
                            delay(50)

                        totalMB.element += qUpdateGercekBelgeNo.totalMB
                        webServiceSure.element += qUpdateGercekBelgeNo.webServiceTime
                        if (qUpdateGercekBelgeNo.errorCode != "0") {
                            println("hata 11")
                            dbEsitleErrorKontrol = true
                        }
                    }

                    //  Taksit bilgilerini oluştur
                    val bankaParam = TBankaParam()
                    // The bank parameters are reread for every row, and they decide the
                    // procedure's flag arguments below.
                    BankaParamOku(bankaParam)
                    val qTaksit = BtQuery()
                    qTaksit.btUseWebServis = true
                    // @REC_NO is the same newest matching REC_NO used by the updates, so the
                    // procedure works on the record the movements now point to.
                    qTaksit.SQL.text =
                        "DECLARE @REC_NO INT = (SELECT TOP 1 REC_NO FROM TBLBANKAKKHR WHERE KAYIT_ACIKLAMA = " +
                                "'${sqlEsc(qBankaAkkHr.FieldByName("BELGE_NO").AsString())}' " +
                                "AND EVRAK_NO = " +
                                "'${sqlEsc(qBankaAkkHr.FieldByName("EVRAK_NO").AsString())}' ORDER BY REC_NO DESC)\n"
                    qTaksit.SQL.Add("EXEC [dbo].[PrgProc_BankaTaksitIslem] @REC_NO, 0")
                    // The bank-installment flag uses the POS parameter when ISLEM_YERI is "1" and
                    // the company credit-card parameter otherwise. For example, ISLEM_YERI "2"
                    // with that company parameter true adds ",1".
                    qTaksit.SQL.Add(
                        "," + if (qBankaAkkHr.FieldByName("ISLEM_YERI").AsString() == "1")
                            if (bankaParam.rec_POS_BANKA_TAKSIT_KADAR) "1" else "0"
                        else if (bankaParam.rec_FIRMA_KK_BANKA_TAKSIT_KADAR) "1" else "0"
                    )
                    // The current-account installment flag can be "1" only for ISLEM_YERI "1".
                    qTaksit.SQL.Add(
                        "," +
                                if (qBankaAkkHr.FieldByName("ISLEM_YERI").AsString() == "1" && bankaParam.rec_POS_CARI_TAKSIT_KADAR) "1" else "0"
                    )
                    // The result is 'E' only when ISLEM_YERI is "1" and GCKOD is "G", and 'H' in
                    // every other case.
                    qTaksit.SQL.Add("," + if (qBankaAkkHr.FieldByName("ISLEM_YERI").AsString() == "1" && qBankaAkkHr.FieldByName(
                            "GCKOD"
                        ).AsString() == "G"
                    ) "'E'" else "'H'")
                    // An empty due-date parameter is sent as 'H', and any other value is sent as
                    // an escaped quoted literal.
                    qTaksit.SQL.Add(
                        "," + if (bankaParam.rec_FIRMA_KK_HAREKET_VADE.length > 0) "'" + sqlEsc(bankaParam.rec_FIRMA_KK_HAREKET_VADE) + "'" else "'H'"
                    )
                    qTaksit.Open()
                    while (!qTaksit.serviceCheck)
                        delay(50)
                    totalMB.element += qTaksit.totalMB
                    webServiceSure.element += qTaksit.webServiceTime
                    if (qTaksit.errorCode != "0") {
                        println("hata 12")
                        dbEsitleErrorKontrol = true
                    }

                    qBankaAkkHr.Next()
                }
            }
        } catch (e: Exception) {
            // All exceptions, including coroutine cancellation from delay, are logged and, once
            // rows were read, flag the sync as failed. Later rows are then left unprocessed.
            Log.d(
                "DBAktar",
                "Hareket Kayıtları Düzenleme Hata -> TBLBANKAKKHR"
            )
            // An error raises the shared flag only if the query had rows. When nothing matched,
            // the error is logged but the flag stays unchanged.
            if (qBankaAkkHr.Found()) dbEsitleErrorKontrol = true
        } finally {
            // These run on success, failure and an empty result alike, so the caller's counter
            // rises exactly once per execute.
            qBankaAkkHr.Close()
            hareketDuzenleIndex.element += 1
        }
        corList.add(coroutine)
    }

    /**
     * Doubles each single quote so a value stays inside its SQL string literal, for example O'NEIL
     * becomes O''NEIL.
     */
    private fun sqlEsc(value: String): String = value.replace("'", "''")
}
