/*
 * Pushes one table's device rows to the server through web-service queries, then flags them
 * locally as transferred. invoke runs two passes with the same local query object. Rows with
 * ATIKSE_KAYIT 0 become INSERT … SELECT … UNION ALL statements sent in batches. Rows with
 * ATIKSE_KAYIT 1 become one block of UPDATE statements keyed by primaryList. While rows are built,
 * document numbers are replaced by numbers from server procedures and written back to local
 * counters. The Ref parameters, fieldList and corList are shared with the caller, which reads the
 * byte and time totals, error text, progress index and finished scopes from them.
 */
package com.obvatia.atikerp10.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.inList
import com.obvatia.bitekmobil.notInList
import com.obvatia.bitekmobil.toStr
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * fatBelge carries a device BELGE_NO from one row, and from one invocation, to a later
 * TBLURTFASONSB row. aktarIndex is raised once per invoke, and corList receives the scope only at
 * the very end.
 */
class UretimKayitAktar(private val tableName: String,
                               private val fieldList: ArrayList<String>,
                               private val fields: ArrayList<String>,
                               private val primaryList: ArrayList<String>,
                               private val fatBelge: Ref.ObjectRef<String?>,
                               private val tableListQ: BtQuery,
                               private val aktarKontrolList: ArrayList<String>,
                               private val totalMB: Ref.DoubleRef,
                               private val webServiceSure: Ref.LongRef,
                               private val errorMsg: Ref.ObjectRef<String>,
                               private val aktarIndex: Ref.IntRef,
                               private val corList: ArrayList<Any?>) {
    /**
     * The scope launches nothing here; it is only appended to corList after both passes have
     * finished.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val q = BtQuery()
        // Picks rows with MOBIL_FLAG 1, ATIKSE_KAYIT 0 and AKTARILDI 0, where IFNULL makes NULL
        // count as 0. The same conditions, without AKTARILDI, later choose the rows that get
        // marked as transferred.
        q.getSQL().text = "SELECT * FROM " + tableName + " WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 0 AND IFNULL(AKTARILDI, 0) = 0"
        // TBLSTOKHR rows are sent only when their BELGE_NO belongs to a TBLURTFASONSB header with
        // AKTAR_KONTROL 1. Tables listed in aktarKontrolList filter on their own AKTAR_KONTROL
        // column instead.
        if (inList(tableName, "TBLSTOKHR")) {
            q.getSQL().Add(" AND BELGE_NO IN (SELECT BELGE_NO FROM " + when(tableName) {
                "TBLSTOKHR" -> "TBLURTFASONSB"
                else -> ""
            } + " WHERE IFNULL(AKTAR_KONTROL, 0) = 1)")
        } else if (aktarKontrolList.contains(tableName)) {
            q.getSQL().Add(" AND IFNULL(AKTAR_KONTROL, 0) = 1")
        }
        try {
            q.Open()

            // These audit columns are kept out of fieldList because the INSERT adds them from
            // `fields` with values produced here (GETDATE(), user, 'R', version) rather than
            // copied from the device row.
            val exHead: ArrayList<String> = arrayListOf("REC_NO", "REC_DATE", "REC_USERNAME", "REC_USERID", "REC_UPDATE", "REC_UPUSERNAME", "REC_UPUSERID", "REC_CHANGED", "REC_VERSION")
            for (s in q.Fields()) {
                // fieldList fixes the column order for both the INSERT and the UPDATE pass. It is
                // only appended to, never cleared here.
                if (notInList(s, "MOBIL_FLAG", "ATIKSE_KAYIT", "AKTAR_KONTROL", "AKTARILDI") && !exHead.contains(s)) {
                    fieldList.add(s)
                }
            }

            // With no pending rows, nothing is sent and nothing is marked.
            if (q.Found()) {
                // Example: fieldList [A, B] with REC_DATE in fields gives the header "INSERT INTO
                // T (A,B,REC_DATE)".
                var head = "INSERT INTO $tableName (${fieldList.toStr(',')}"
                if (fields.contains("REC_DATE")) {
                    head += ",REC_DATE"
                }
                if (fields.contains("REC_USERNAME")) {
                    head += ",REC_USERNAME"
                }
                if (fields.contains("REC_USERID")) {
                    head += ",REC_USERID"
                }
                if (fields.contains("REC_UPDATE")) {
                    head += ",REC_UPDATE"
                }
                if (fields.contains("REC_UPUSERNAME")) {
                    head += ",REC_UPUSERNAME"
                }
                if (fields.contains("REC_UPUSERID")) {
                    head += ",REC_UPUSERID"
                }
                if (fields.contains("REC_CHANGED")) {
                    head += ",REC_CHANGED"
                }
                if (fields.contains("REC_VERSION")) {
                    head += ",REC_VERSION"
                }
                head += ") \n"
                // headStr keeps the bare header, so a batch can be reset to it and an unsent
                // remainder can be detected after the loop.
                val headStr = head
                // Set when an intermediate batch fails; the rows are then left unmarked even if
                // the last batch succeeds.
                var paketHatasi = false

                for (i in 0 until q.RecordCount()) {
                    var values: String = ""
                    // Row 0, and the first row after each reset (101, 201, …), follows the header
                    // directly; every other row is joined with UNION ALL. So rows 0..100 form the
                    // first statement and rows 101..200 the second.
                    if (i != 0 && (i % 100 == 1 && i != 1).not()) {
                        values += "UNION ALL\n"
                    }
                    values += "SELECT "

                    // mobFlag and seri are reset for every row and set only by the BELGE_NO branch
                    // for FSG or FSC. EVRAK_NO therefore uses them only when BELGE_NO comes
                    // earlier in fieldList.
                    var mobFlag = "0"

                    var seri = ""

                    fieldList.forEach { fl ->
                        when (fl) {
                            "EVRAK_NO" -> {
                                val qf = BtQuery()
                                qf.BtUseWebServis = true
                                // The server function builds the final EVRAK_NO from seri, the
                                // device's EVRAK_NO with quotes doubled, the branch code and
                                // mobFlag.
                                qf.getSQL().text = "SELECT dbo.PrgFn_MobEvrakNoOlustur2('" + seri + "','" + q.FieldByName("EVRAK_NO").AsString().replace("'", "''") + "','" + appInfo.appSube_Kodu + "','" + mobFlag + "') as E"
                                qf.Open()
                                // Polls serviceCheck every 50 ms until the web-service call
                                // completes; Thread.sleep blocks the thread, whereas the batch
                                // sends below suspend with delay.
                                while (!qf.serviceCheck) Thread.sleep(50)
                                if (qf.Found()) {
                                    values += "'" + qf.FieldByName("E").AsString().replace("'", "''") + "', "

                                    val qm = BtQuery()
                                    // Stores the returned number locally for the current seri and
                                    // branch: FATIRS_SONNO gets it without its first three
                                    // characters, and FATIRSIP_NO gets it in full.
                                    qm.getSQL().text = "UPDATE TBLFATBELGENUMSB " +
                                            " SET FATIRS_SONNO = '" + qf.FieldByName("E").AsString().substring(3, qf.FieldByName("E").AsString().length).replace("'", "''") + "'," +
                                            " FATIRSIP_NO = '" + qf.FieldByName("E").AsString().replace("'", "''") + "'" +
                                            " WHERE FATIRS_SERI = '$seri' AND SUBE_KODU = '${appInfo.appSube_Kodu}'"
                                    qm.Open()

                                    val qm2 = BtQuery()
                                    qm2.BtUseWebServis = true
                                    // Sends the same number and seri to the server-side procedure
                                    // and waits for it the same way.
                                    qm2.getSQL().text = "EXEC PrgProc_MobSonEvrakNoGuncelle '" + qf.FieldByName("E").AsString().replace("'", "''") + "','" + seri + "'"
                                    qm2.Open()
                                    while (!qm2.serviceCheck) Thread.sleep(50)
                                }
                            }
                            "BELGE_NO" -> {
                                if (tableName != "TBLSTOKHR" && tableName != "TBLURTFASONHR") {
                                    // Characters 3..5 of the device BELGE_NO select the module:
                                    // "FSG" and "FSC" are used whole, and any other value uses
                                    // only characters 3..4. For example, "ABCXYZ…" gives "XY". A
                                    // BELGE_NO shorter than six characters makes substring throw,
                                    // which ends this pass in the catch below.
                                    val mod: String = when {
                                        q.getFieldByName("BELGE_NO").substring(3, 6) == "FSG" -> {
                                            q.getFieldByName("BELGE_NO").substring(3, 6)
                                        }
                                        q.getFieldByName("BELGE_NO").substring(3, 6) == "FSC" -> {
                                            q.getFieldByName("BELGE_NO").substring(3, 6)
                                        }
                                        else -> {
                                            q.getFieldByName("BELGE_NO").substring(3, 5)
                                        }
                                    }

                                    if (q.getFieldByName("BELGE_NO").substring(3, 6) == "FSG") {
                                        mobFlag = "64"
                                        seri = "MFG"
                                    }
                                    if (q.getFieldByName("BELGE_NO").substring(3, 6) == "FSC") {
                                        mobFlag = "62"
                                        seri = "MFC"
                                    }

                                    val qb = BtQuery()
                                    qb.BtUseWebServis = true
                                    // Asks the server for the next BELGE_NO of module mod for this
                                    // user; the procedure's output parameter comes back as a
                                    // one-row result.
                                    qb.getSQL().text = "DECLARE @BELGE_NO AYODBKOD='' " +
                                            "EXEC PrgProcBtMasBelgeNo '$mod','','','E','MOB','${appInfo.appUserID.toString().BasinaEkle(3, '0')}',@BELGE_NO OUTPUT " +
                                            "SELECT @BELGE_NO AS BELGE_NO"
                                    qb.Open()
                                    while (!qb.serviceCheck) Thread.sleep(50)

                                    if (qb.Found()) {
                                        values += "'" + qb.FieldByName("BELGE_NO").AsString().replace("'", "''") + "', "
                                        // fatBelge keeps the device's BELGE_NO, not the new
                                        // number.
                                        fatBelge.element = q.getFieldByName("BELGE_NO")

                                        val qu = BtQuery()
                                        // The new number becomes MAS_SONNO of the local counter
                                        // whose MAS_SERI is the number without its last four
                                        // characters; for example, "XY12345678" gives the seri
                                        // "XY1234".
                                        qu.getSQL().text = "UPDATE TBLNUMMAS SET MAS_SONNO = '" + qb.FieldByName("BELGE_NO").AsString().replace("'", "''") + "' " +
                                                " WHERE MAS_MODUL = '$mod' AND MAS_SERI = '" + qb.FieldByName("BELGE_NO").AsString().let { it.substring(0, it.length - 4) }.replace("'", "''") + "'"
                                        qu.Open()
                                    }
                                } else {
                                    // Detail tables TBLSTOKHR and TBLURTFASONHR keep the device
                                    // BELGE_NO unchanged.
                                    values += "'" + q.FieldByName("BELGE_NO").AsString().replace("'", "''") + "', "
                                }
                            }
                            "MOB_BELGENO" -> {
                                // For TBLURTFASONSB, MOB_BELGENO takes the device BELGE_NO of the
                                // last row that received a new number, whether in this invocation
                                // or an earlier one sharing the same Ref.
                                if (tableName == "TBLURTFASONSB") {
                                    values += "'" + fatBelge.element + "', "
                                } else {
                                    // Type codes: 0 gives NULL, 1 an integer, 2 a float, and 3 or
                                    // 4 a quoted string with single quotes doubled. Any other code
                                    // appends nothing for that column.
                                    when (q.GetFieldType(fl)) {
                                        0 -> values += "NULL, "
                                        1 -> values += "" + q.FieldByName(fl).AsInteger() + ", "
                                        2 -> values += "" + q.FieldByName(fl).AsFloat() + ", "
                                        3, 4 -> values += "'" + q.FieldByName(fl).AsString().replace("'", "''") + "', "
                                    }
                                }

                            }
                            else -> {
                                when (q.GetFieldType(fl)) {
                                    0 -> values += "NULL, "
                                    1 -> values += "" + q.FieldByName(fl).AsInteger() + ", "
                                    2 -> values += "" + q.FieldByName(fl).AsFloat() + ", "
                                    3, 4 -> values += "'" + q.FieldByName(fl).AsString().replace("'", "''") + "', "
                                }
                            }
                        }
                    }

                    // Length minus two leaves off the ", " after the last value. The audit values
                    // then follow in the same order as the header columns.
                    head += values.GetString(0, values.length - 2)

                    if (fields.contains("REC_DATE")) {
                        head += ", GETDATE()"
                    }
                    if (fields.contains("REC_USERNAME")) {
                        // Example: user ID 7 named u gives '7_AtikERP_u'.
                        head += ", '" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "'"
                    }
                    if (fields.contains("REC_USERID")) {
                        head += ", " + appInfo.appUserID
                    }
                    if (fields.contains("REC_UPDATE")) {
                        head += ", GETDATE()"
                    }
                    if (fields.contains("REC_UPUSERNAME")) {
                        head += ", '" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "'"
                    }
                    if (fields.contains("REC_UPUSERID")) {
                        head += ", " + appInfo.appUserID
                    }
                    if (fields.contains("REC_CHANGED")) {
                        // Inserted rows get 'R' here; the update pass writes 'C'.
                        head += ", 'R'"
                    }
                    if (fields.contains("REC_VERSION")) {
                        head += ", '" + appInfo.versiyon + "'"
                    }

                    head += "\n"

                    // every 100 rows the collected INSERT is sent and a new one is started; the last batch goes after the loop
                    if (i != 0 && i % 100 == 0 && i != q.RecordCount() - 1) {
                        val qi = BtQuery()
                        qi.BtUseWebServis = true
                        // Despite the comment above, batches are cut at rows 100, 200, …, so the
                        // first batch holds 101 rows; a cut never happens on the last row, which
                        // is left for the send after the loop.
                        qi.Insert()
                        qi.getSQL().text = head
                        qi.Open()
                        while (!qi.serviceCheck) delay(50)
                        // Bytes and service time are added to the caller's totals for every batch,
                        // whether it succeeded or not.
                        totalMB.element += qi.totalMB
                        webServiceSure.element += qi.webServiceTime
                        // A failed batch only records the error; the loop carries on building and
                        // sending the next batch.
                        if (qi.errorCode != "0") {
                            errorMsg.element = errorMsg.element + tableName + " Yeni Kayıtları Aktarılamadı...\n"
                            dbEsitleErrorKontrol = true
                            paketHatasi = true
                            println("hata 2")
                        }
                        val qn = BtQuery()
                        qn.BtUseWebServis = true
                        qn.Insert()
                        // Restart from the bare header; the next row then gets no UNION ALL
                        // because i % 100 == 1.
                        head = headStr
                    }
                    // Moves q's cursor in step with i, so the FieldByName calls above read row i.
                    q.Next()
                }

                // head differs from headStr only while rows are waiting. For example, with 101
                // rows the loop sends nothing and all 101 rows go here.
                if (head != headStr) {
                    val qa = BtQuery()
                    qa.BtUseWebServis = true
                    qa.Insert()
                    qa.getSQL().text = head
                    qa.Open()
                    while (!qa.serviceCheck) delay(50)
                    totalMB.element += qa.totalMB
                    webServiceSure.element += qa.webServiceTime
                    // Rows are marked only when this last send and every earlier batch succeeded.
                    if (qa.errorCode == "0" && !paketHatasi) {
                        val qs = BtQuery()
                        println("580")
                        // Marks every local row that matches the selection filters, without the
                        // AKTARILDI condition.
                        qs.getSQL().text = "UPDATE " + tableName + " SET AKTARILDI = 1 WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 0"
                        if (inList(tableName, "TBLSTOKHR")) {
                            qs.getSQL().Add(" AND BELGE_NO IN (SELECT BELGE_NO FROM " + when(tableName) {
                                "TBLSTOKHR" -> "TBLURTFASONSB"
                                else -> ""
                            } + " WHERE IFNULL(AKTAR_KONTROL, 0) = 1)")
                        } else if (aktarKontrolList.contains(tableName)) {
                            qs.getSQL().Add(" AND IFNULL(AKTAR_KONTROL, 0) = 1")
                        }
                        qs.ExecSQL()
                        // The same marking statement runs again on the appSirket + "_BAK" database
                        // through ExecSQL2.
                        val qBak = BtQuery(appInfo.appSirket + "_BAK")
                        qBak.getSQL().text = qs.getSQL().text
                        qBak.ExecSQL2()
                    } else if (qa.errorCode != "0") {
                        errorMsg.element = errorMsg.element + tableName + " Yeni Kayıtları Aktarılamadı...\n"
                        // runs the failed batch again inside TRY/CATCH to read the server's error message
                        val qe = BtQuery()
                        qe.BtUseWebServis = true
                        qe.getSQL().text = "BEGIN TRY\n" + qa.getSQL().text + "\nEND TRY\nBEGIN CATCH\n\tSELECT ERROR_MESSAGE() AS SONUC\nEND CATCH"
                        qe.Open()
                        println("Hata Mesajı --- > " + qe.getSQL().text)
                        while (!qe.serviceCheck) delay(50)
                        if (qe.Found()) {
                            // hataEx receives the server's error text for the caller to show.
                            hataEx = qe.FieldByName("SONUC").AsString()
                            println("hataEx--->" + hataEx)
                        }
                        dbEsitleErrorKontrol = true
                    }
                    val qn = BtQuery()
                    qn.BtUseWebServis = true
                    qn.Insert()
                }
            }
        } catch (e: Exception) {
            // Any exception in the insert pass, such as a short BELGE_NO or a failed Open, adds
            // the error line and sets the flag. Rows not yet marked keep AKTARILDI 0 and match the
            // selection on a later run.
            Log.d("DBAktar", "Kayıt Aktarma Insert Hata -> $tableName")
            errorMsg.element = errorMsg.element + tableName + " Yeni Kayıtları Aktarılamadı...\n"
            dbEsitleErrorKontrol = true
        } finally {
            // Closing q here lets the same object be reused for the update pass.
            q.Close()
        }

        try {
            var updates = ""
            var setStr: String
            var whereStr = ""
            // Second pass: rows already flagged with ATIKSE_KAYIT 1 that are still untransferred
            // are sent as UPDATEs.
            q.getSQL().text = "SELECT * FROM " + tableName + " WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 1 AND IFNULL(AKTARILDI, 0) = 0"
            if (inList(tableName, "TBLSTOKHR")) {
                q.getSQL().Add(" AND BELGE_NO IN (SELECT BELGE_NO FROM " + when(tableName) {
                    "TBLSTOKHR" -> "TBLURTFASONSB"
                    else -> ""
                } + " WHERE IFNULL(AKTAR_KONTROL, 0) = 1)")
            } else if (aktarKontrolList.contains(tableName)) {
                q.getSQL().Add(" AND IFNULL(AKTAR_KONTROL, 0) = 1")
            }
            q.Open()
            // Without primary-key columns no WHERE clause can be built, so the whole pass is
            // skipped and these rows stay unmarked.
            if (q.Found() && primaryList.size > 0) {
                for (i in 0 until q.RecordCount()) {
                    setStr = "UPDATE $tableName SET "
                    // The SET columns come from fieldList as filled by the insert pass, so this
                    // pass depends on that pass having run first.
                    for (s in fieldList) {
                        when (q.GetFieldType(s)) {
                            0 -> setStr += "$s = NULL, "
                            1 -> setStr += s + " = " + q.FieldByName(s).AsInteger() + ", "
                            2 -> setStr += s + " = " + q.FieldByName(s).AsFloat() + ", "
                            3, 4 -> setStr += s + " = '" + q.FieldByName(s).AsString().replace("'", "''") + "', "
                        }
                    }
                    if (fields.contains("REC_UPDATE")) {
                        setStr += "REC_UPDATE = GETDATE(), "
                    }
                    if (fields.contains("REC_UPUSERNAME")) {
                        setStr += "REC_UPUSERNAME = '" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "', "
                    }
                    if (fields.contains("REC_UPUSERID")) {
                        setStr += "REC_UPUSERID = " + appInfo.appUserID + ", "
                    }
                    if (fields.contains("REC_CHANGED")) {
                        setStr += "REC_CHANGED = 'C', "
                    }
                    if (fields.contains("REC_VERSION")) {
                        setStr += "REC_VERSION = '" + appInfo.versiyon + "', "
                    }
                    if (primaryList.size > 0) {
                        whereStr = "WHERE "
                        for (s in primaryList) {
                            when (q.GetFieldType(s)) {
                                0 -> whereStr += "$s = NULL AND "
                                1 -> whereStr += s + " = " + q.FieldByName(s).AsInteger() + " AND "
                                2 -> whereStr += s + " = " + q.FieldByName(s).AsFloat() + " AND "
                                3, 4 -> whereStr += s + " = '" + q.FieldByName(s).AsString().replace("'", "''") + "' AND "
                            }
                        }
                    }
                    // The last ", " (two characters) and the last " AND " (five characters) are
                    // dropped, e.g. "UPDATE T SET A = 1, B = 'x' WHERE K = 5", and each statement
                    // ends with a newline.
                    updates += setStr.GetString(0, setStr.length - 2) + ' ' +
                            (if (whereStr.isNotEmpty()) whereStr.GetString(0, whereStr.length - 5) else "") + '\n'
                    q.Next()
                }

                val qd = BtQuery()
                if (tableName == "TBLLOGINMAS") {
                    // TBLLOGINMAS updates are sent with the sirket value "BITEK" instead of the
                    // default.
                    qd.sirket = "BITEK"
                }
                qd.BtUseWebServis = true
                // All the UPDATE statements go in one request, so errorCode reports on the block
                // as a whole.
                qd.Edit()
                if (tableName == "TBLCRM_KAYIT") {
                    // Only TBLCRM_KAYIT is sent with decrypted and soapMethod set.
                    qd.decrypted = true
                    qd.soapMethod = true
                }
                qd.getSQL().text = updates
                qd.Open()
                while (!qd.serviceCheck) delay(50)
                totalMB.element += qd.totalMB
                webServiceSure.element += qd.webServiceTime
                if (qd.errorCode != "0") {
                    errorMsg.element = errorMsg.element + tableName + " Kayıt Düzenlemeleri Aktarılamadı...\n"
                    dbEsitleErrorKontrol = true
                } else {
                    val qs = BtQuery()
                    println("673")
                    // Marks the ATIKSE_KAYIT 1 rows that match the filters, then repeats the
                    // statement on the _BAK database.
                    qs.getSQL().text = "UPDATE " + tableName + " SET AKTARILDI = 1 WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 1"
                    if (inList(tableName, "TBLSTOKHR")) {
                        qs.getSQL().Add(" AND BELGE_NO IN (SELECT BELGE_NO FROM " + when(tableName) {
                            "TBLSTOKHR" -> "TBLURTFASONSB"
                            "TBLURTFASONHR" -> "TBLURTFASONSB"
                            else -> ""
                        } + " WHERE IFNULL(AKTAR_KONTROL, 0) = 1)")
                    } else if (aktarKontrolList.contains(tableName)) {
                        qs.getSQL().Add(" AND IFNULL(AKTAR_KONTROL, 0) = 1")
                    }
                    qs.ExecSQL()
                    val qBak = BtQuery(appInfo.appSirket + "_BAK")
                    qBak.getSQL().text = qs.getSQL().text
                    qBak.ExecSQL2()
                }
                val qn = BtQuery()
                qn.BtUseWebServis = true
                qn.Insert()
            }
        } catch (e: Exception) {
            Log.d("DBAktar", "Kayıt Aktarma Update Hata -> $tableName")
            errorMsg.element = errorMsg.element + tableName + " Kayıt Düzenlemeleri Aktarılamadı...\n"
            dbEsitleErrorKontrol = true
        } finally {
            q.Close()
            // Incremented in finally, so it counts every invocation, including failed ones.
            aktarIndex.element++
        }

        // Updates the progress text on the UI thread; appContext must be a non-null Activity,
        // otherwise !! or the cast throws.
        if (withProgress) {
            (appContext!! as Activity).runOnUiThread {
                dlgMsg = "${appIntNullLib["aktarilip_mobil_atiklestatus"]}"
            }
        }
        // Added after both passes, including passes that reported errors, since both are wrapped
        // in catch blocks.
        corList.add(scope)
    }
}
