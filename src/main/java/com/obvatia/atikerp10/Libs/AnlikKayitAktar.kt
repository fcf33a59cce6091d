/*
 * Sends a local table's pending mobile records to the server through a web-service query and then
 * marks them as transferred. run() does this in two passes. Rows with ATIKSE_KAYIT = 0 go up as
 * batched INSERT ... SELECT ... UNION ALL statements. Rows with ATIKSE_KAYIT = 1 go up as one
 * batch of UPDATE statements keyed on primaryList. The Ref parameters are shared counters and
 * buffers that the caller reads afterwards: data size, service time, error text, table index and
 * the last original BELGE_NO. The insert pass fills fieldList, and the update pass then reuses it.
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

class AnlikKayitAktar(
    private val scope: CoroutineScope,
    private val tableName: String,
    private val fieldList: ArrayList<String>,
    private val fields: ArrayList<String>,
    private val primaryList: ArrayList<String>,
    private val fatBelge: Ref.ObjectRef<String>,
    private val aktarKontrolList: ArrayList<String>,
    private val totalMB: Ref.DoubleRef,
    private val webServiceSure: Ref.LongRef,
    private val errorMsg: Ref.ObjectRef<String>,
    private val aktarIndex: Ref.IntRef,
    private val corList: ArrayList<CoroutineScope>
) {

    /**
     * Narrows a query to rows that are cleared for transfer. For the three line tables, this goes
     * through the BELGE_NO of a header table whose AKTAR_KONTROL is 1. For other tables it checks
     * the row's own AKTAR_KONTROL, but only when the table is in aktarKontrolList; otherwise it
     * adds nothing.
     */
    private fun aktarKontrolEkle(query: BtQuery){
        if (inList(tableName, arrayOf("TBLSTOKHR", "TBLSIPARHR", "TBLTEKLIFHR"))) {
            query.SQL.Add(
                " AND BELGE_NO IN (SELECT BELGE_NO FROM " +
                        when (tableName) {
                            "TBLSTOKHR" -> "TBLFATSB"
                            "TBLSIPARHR" -> "TBLSIPARSB"
                            "TBLTEKLIFHR" -> "TBLTEKLIFSB"
                            else -> ""
                        } + " WHERE IFNULL(AKTAR_KONTROL, 0) = 1)"
            )
        } else {
            // Tables outside both the three-table list and aktarKontrolList get no extra filter,
            // so all of their pending rows are taken.
            if(aktarKontrolList.contains(tableName))
                query.SQL.Add(" AND IFNULL(AKTAR_KONTROL, 0) = 1")
        }
    }

    /**
     * Turns one field of the current row into an SQL literal followed by ", ", chosen by
     * GetFieldType: 0 gives NULL, 1 an integer, 2 a float, and 3 or 4 a quoted string with single
     * quotes doubled. Any other type code returns an empty string.
     */
    private fun degerYaz(field: String, query: BtQuery): String{
        return when (query.GetFieldType(field)) {
            0 -> "NULL, "
            1 -> query.FieldByName(field).AsInteger().toString() + ", "
            2 -> query.FieldByName(field).AsFloat().toString() + ", "
            3, 4 -> "'" + query.FieldByName(field).AsString().replace("'", "''") + "', "
            else -> { "" }
        }
    }

    /**
     * Builds one "field = value AND " term for the WHERE clause of an update, using the same type
     * codes and quoting as degerYaz. The caller trims the trailing " AND ".
     */
    private fun anahtarYaz(field: String, query: BtQuery): String{
        return when (query.GetFieldType(field)) {
            0 -> "$field = NULL AND "
            1 -> field + " = " + query.FieldByName(field).AsInteger() + " AND "
            2 -> field + " = " + query.FieldByName(field).AsFloat() + " AND "
            3, 4 -> field + " = '" + query.FieldByName(field).AsString().replace("'", "''") + "' AND "
            else -> { "" }
        }
    }

    /**
     * Runs the insert pass and then the update pass. Each pass has its own try/catch, so a failure
     * in the first still lets the second run. Errors never propagate: they are appended to
     * errorMsg and set dbEsitleErrorKontrol.
     */
    suspend fun run() {
        val query = BtQuery()
        // Selects rows that are mobile-created, not yet on the server side, and not already
        // transferred.
        query.SQL.Text = "SELECT * FROM $tableName WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 0 AND IFNULL(AKTARILDI, 0) = 0"
        // Aktarım kontrolü gereken tablolarda yalnızca AKTAR_KONTROL = 1 olan kayıtları al
        aktarKontrolEkle(query)
        try {
            query.Open()
            // Audit columns are left out of the copied column list because the server values for
            // them are generated below rather than taken from the local row.
            val mobilControlFields = arrayListOf<String>()
            mobilControlFields.add("REC_NO")
            mobilControlFields.add("REC_DATE")
            mobilControlFields.add("REC_USERNAME")
            mobilControlFields.add("REC_USERID")
            mobilControlFields.add("REC_UPDATE")
            mobilControlFields.add("REC_UPUSERNAME")
            mobilControlFields.add("REC_UPUSERID")
            mobilControlFields.add("REC_CHANGED")
            mobilControlFields.add("REC_VERSION")
            // run adds to fieldList without clearing it, so the column list assumes the list
            // arrives empty. The list is filled even when no rows are found, and the update pass
            // reuses it.
            for (Field in query.Fields()) {
                if(notInList(Field, arrayOf("MOBIL_FLAG", "ATIKSE_KAYIT", "AKTAR_KONTROL", "AKTARILDI")) && !mobilControlFields.contains(Field)) {
                    fieldList.add(Field)
                }
            }
            if (query.Found()) {
                var paketQ: BtQuery
                var paketHatasi = false
                // The audit columns are appended only when the fields list names them. Each row
                // appends its values at 193-200 in this same order, so columns and values line up.
                var insertSTR = "INSERT INTO " + tableName + " (" + toStr(fieldList, ',')
                if (fields.contains("REC_DATE")) insertSTR += ",REC_DATE"
                if (fields.contains("REC_USERNAME")) insertSTR += ",REC_USERNAME"
                if (fields.contains("REC_USERID")) insertSTR += ",REC_USERID"
                if (fields.contains("REC_UPDATE")) insertSTR += ",REC_UPDATE"
                if (fields.contains("REC_UPUSERNAME")) insertSTR += ",REC_UPUSERNAME"
                if (fields.contains("REC_UPUSERID")) insertSTR += ",REC_UPUSERID"
                if (fields.contains("REC_CHANGED")) insertSTR += ",REC_CHANGED"
                if (fields.contains("REC_VERSION")) insertSTR += ",REC_VERSION"
                insertSTR += ") \n"
                var execSQL = insertSTR
                for (i in 0 until query.RecordCount()) {
                    var tmpSTR = ""
                    // Her paketin ilk satırı yeni bir INSERT başlatır, diğerleri UNION ALL ile eklenir
                    if (i != 0 && (i % 100 != 1 || i == 1)) tmpSTR += "UNION ALL\n"
                    tmpSTR += "SELECT "
                    // Reset for every row. It only becomes true if BELGE_NO comes before EVRAK_NO
                    // in fieldList, because it is set while the loop visits BELGE_NO.
                    var belgeNoUret = false
                    for(Field in fieldList) {
                        if (Field == "BELGE_NO" && (tableName == "TBLFATSB" || tableName == "TBLSIPARSB")) {
                            // Takes the two characters at positions 4 and 5 of the local BELGE_NO.
                            // A listed code means the EVRAK_NO for this row is generated on the
                            // server instead of copied.
                            val belgeTipi = query.getFieldByName("BELGE_NO").substring(4, 6)
                            if (belgeTipi in arrayOf("01", "55", "DS", "03", "04", "11", "12", "02", "21", "22"))
                                belgeNoUret = true
                        }
                        if (Field == "EVRAK_NO" && belgeNoUret) {
                            // Sunucuda yeni evrak numarası üretilir ve numaratörler güncellenir
                            val evrakQ = BtQuery()
                            evrakQ.btUseWebServis = true
                            // The server function receives the row's series, its current EVRAK_NO,
                            // the branch code and BELGE_TIPI, and returns the new number as column
                            // E.
                            evrakQ.SQL.Text = "SELECT dbo.PrgFn_MobEvrakNoOlustur2('" +
                                    query.FieldByName("EVRAK_NO_SERI").AsString().replace("'", "''") + "','" +
                                    query.FieldByName("EVRAK_NO").AsString().replace("'", "''") + "','" +
                                    appInfo.appSube_Kodu + "'," +
                                    query.FieldByName("BELGE_TIPI").AsInteger() + ") as E"
                            evrakQ.Open()
                            // Open on a web-service query does not wait for the answer, so the
                            // code polls ServiceCheck every 50 ms before reading the result.
                            while (!evrakQ.ServiceCheck)
                                Thread.sleep(50)
                            if (evrakQ.Found()) {
                                tmpSTR += "'" + evrakQ.FieldByName("E").AsString().replace("'", "''") + "', "
                                val numQ = BtQuery()
                                val yeniEvrakNo = evrakQ.FieldByName("E").AsString()
                                // The stored last number is E with the series prefix cut off. For
                                // example, series "AB" and E "AB000123" give FATIRS_SONNO
                                // "000123".
                                numQ.SQL.Text = "UPDATE TBLFATBELGENUMSB " +
                                        " SET FATIRS_SONNO = '" +
                                        yeniEvrakNo.substring(query.FieldByName("EVRAK_NO_SERI").AsString().length, evrakQ.FieldByName("E").AsString().length).replace("'", "''") + "'," +
                                        " FATIRSIP_NO = '" + evrakQ.FieldByName("E").AsString().replace("'", "''") + "'" +
                                        " WHERE FATIRS_SERI = '" + query.FieldByName("EVRAK_NO_SERI").AsString().replace("'", "''") +
                                        "' AND SUBE_KODU = '" + appInfo.appSube_Kodu + "'"
                                numQ.Open()
                                // Also reports the new number to a server procedure. Unlike numQ,
                                // this one goes through the web service and is awaited.
                                val sonNoQ = BtQuery()
                                sonNoQ.btUseWebServis = true
                                sonNoQ.SQL.Text = "EXEC PrgProc_MobSonEvrakNoGuncelle '" +
                                        evrakQ.FieldByName("E").AsString().replace("'", "''") + "','" +
                                        query.FieldByName("EVRAK_NO_SERI").AsString().replace("'", "''") + "','" +
                                        appInfo.appSube_Kodu + "'," +
                                        query.FieldByName("BELGE_TIPI").AsInteger()
                                sonNoQ.Open()
                                while (!sonNoQ.ServiceCheck)
                                    Thread.sleep(50)
                            }
                            // If the server returned no row, no value is appended for EVRAK_NO.
                            continue
                        }
                        if (Field == "BELGE_NO") {
                            // Header-type tables get a new BELGE_NO from the server. The four
                            // listed tables keep the local value, which lets their line rows still
                            // match the header.
                            if (tableName != "TBLSTOKHR" && tableName != "TBLCARIHR" && tableName != "TBLBANKHR" && tableName != "TBLSIPARHR") {
                                // Sunucuda yeni belge numarası üretilir
                                val belgeNo = query.getFieldByName("BELGE_NO")
                                // The module code is three characters (positions 3-5) when it is
                                // one of the listed codes, and otherwise two characters (positions
                                // 3-4).
                                val modul = if (belgeNo.substring(3, 6) in arrayOf("F01", "F55", "FDS", "F90", "F03", "F04", "F02", "F11", "F21", "F22", "F12"))
                                    belgeNo.substring(3, 6)
                                else
                                    belgeNo.substring(3, 5)
                                val belgeQ = BtQuery()
                                belgeQ.btUseWebServis = true
                                belgeQ.SQL.Text = "EXEC ZZ_MobBelgeNoOlustur '" + modul.replace("'", "''") + "','" +
                                        BasinaEkle(appInfo.appUserID.toString(), 3, '0') + "'"
                                belgeQ.Open()
                                while (!belgeQ.ServiceCheck)
                                    Thread.sleep(50)
                                if (belgeQ.Found()) {
                                    val yeniBelgeNo = belgeQ.FieldByName("BELGE_NO").AsString()
                                    tmpSTR += "'" + yeniBelgeNo.replace("'", "''") + "', "
                                    // Keeps the local, pre-renumbering BELGE_NO in the shared Ref.
                                    // The columns handled at 184 write this value, so the original
                                    // number travels along in those columns.
                                    fatBelge.element = query.getFieldByName("BELGE_NO")
                                    val numQ = BtQuery()
                                    numQ.SQL.Text = "UPDATE TBLNUMMAS SET MAS_SONNO = '" + yeniBelgeNo.replace("'", "''") + "' " +
                                            " WHERE MAS_MODUL = '" + modul.replace("'", "''") + "' AND MAS_SERI = '" +
                                            yeniBelgeNo.substring(0, yeniBelgeNo.length - 4).replace("'", "''") + "'"
                                    numQ.Open()
                                }
                            } else {
                                tmpSTR += "'" + query.FieldByName("BELGE_NO").AsString().replace("'", "''") + "', "
                            }
                            continue
                        }
                        // These four table/column pairs are filled from fatBelge.element rather
                        // than from the row. A null element is appended as the text null inside
                        // quotes.
                        tmpSTR += if ((Field == "BELGE_KOD5" && tableName == "TBLFATSB") ||
                            (Field == "KAYIT_ACIKLAMA" && tableName == "TBLBANKAKKHR") ||
                            (Field == "BT_STRING_1" && tableName == "TBLKASAHR") ||
                            (Field == "BELGE_KOD5" && tableName == "TBLSIPARSB"))
                            "'" + fatBelge.element?.replace("'", "''") + "', "
                        else
                            degerYaz(Field, query)
                    }
                    execSQL += GetString(tmpSTR, 0, tmpSTR.length - 2) // Son Virgülü sil
                    // The audit values are produced here, server time and the current user and
                    // version, instead of being read from the local row.
                    if (fields.contains("REC_DATE")) execSQL += ", GETDATE()"
                    if (fields.contains("REC_USERNAME")) execSQL += ", '" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "'"
                    if (fields.contains("REC_USERID")) execSQL += ", " + appInfo.appUserID
                    if (fields.contains("REC_UPDATE")) execSQL += ", GETDATE()"
                    if (fields.contains("REC_UPUSERNAME")) execSQL += ", '" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "'"
                    if (fields.contains("REC_UPUSERID")) execSQL += ", " + appInfo.appUserID
                    if (fields.contains("REC_CHANGED")) execSQL += ", 'R'"
                    if (fields.contains("REC_VERSION")) execSQL += ", '" + appInfo.versiyon + "'"
                    execSQL += "\n"

                    // son kayıt paketi döngüden sonra gider: başarısı tablonun kayıtlarını aktarıldı işaretler
                    if (i != 0 && i % 100 == 0 && i != query.RecordCount() - 1) {
                        paketQ = BtQuery()
                        paketQ.btUseWebServis = true
                        // Insert() is called on each new batch query before its SQL is set.
                        paketQ.Insert()
                        paketQ.SQL.Text = execSQL
                        paketQ.Open()

                        while (!paketQ.ServiceCheck)
                            delay(50)

                        // Data size and service time are added to the shared totals whether or not
                        // the batch succeeded.
                        totalMB.element += paketQ.TotalMB
                        webServiceSure.element += paketQ.WebServiceTime

                        if(paketQ.ErrorCode != "0") {
                            errorMsg.element += tableName + " Yeni Kayıtları Aktarılamadı...\n"
                            dbEsitleErrorKontrol = true
                            // Records that an earlier batch failed, so a later successful final
                            // batch still does not mark the table as transferred.
                            paketHatasi = true
                            println("hata 2")
                        }
                        paketQ = BtQuery()
                        paketQ.btUseWebServis = true
                        paketQ.Insert()
                        // Starts the next batch with only the INSERT header. The check at 230
                        // relies on this comparison to tell whether any rows are pending.
                        execSQL = insertSTR
                    }
                    query.Next()
                }
                if (execSQL != insertSTR) {
                    paketQ = BtQuery()
                    paketQ.btUseWebServis = true
                    paketQ.Insert()
                    paketQ.SQL.Text = execSQL
                    paketQ.Open()

                    while (!paketQ.ServiceCheck)
                        delay(50)

                    totalMB.element += paketQ.TotalMB
                    webServiceSure.element += paketQ.WebServiceTime

                    // Rows are marked only when both this final batch and every earlier batch
                    // succeeded. The mark uses the same filters as the select, both in the main
                    // database and in the company's _BAK database.
                    if (paketQ.ErrorCode == "0" && !paketHatasi) {
                        val aktarQ = BtQuery()
                        aktarQ.SQL.Text = "UPDATE " + tableName + " SET AKTARILDI = 1 WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 0"
                        aktarKontrolEkle(aktarQ)
                        aktarQ.ExecSQL()
                        val bakQuery = BtQuery(appInfo.appSirket + "_BAK")
                        bakQuery.SQL.Text = aktarQ.SQL.Text
                        bakQuery.ExecSQL2()
                    } else if (paketQ.ErrorCode != "0") {
                        errorMsg.element += tableName + " Yeni Kayıtları Aktarılamadı...\n"
                        // Hata mesajını almak için sorgu TRY/CATCH içinde tekrar çalıştırılır
                        val hataQ = BtQuery()
                        hataQ.btUseWebServis = true
                        // Sends the failed batch again inside TRY/CATCH so that the server returns
                        // ERROR_MESSAGE() as SONUC, and that text is stored in hataEx.
                        hataQ.SQL.Text = "BEGIN TRY\n" + paketQ.SQL.Text + "\nEND TRY\nBEGIN CATCH\n\tSELECT ERROR_MESSAGE() AS SONUC\nEND CATCH"
                        hataQ.Open()
                        println("Hata Mesajı --- > " + hataQ.SQL.Text)
                        while (!hataQ.ServiceCheck)
                            delay(50)
                        if (hataQ.Found()) hataEx = hataQ.FieldByName("SONUC").AsString()
                        dbEsitleErrorKontrol = true
                    }
                    paketQ = BtQuery()
                    paketQ.btUseWebServis = true
                    paketQ.Insert()
                    // The TBLCRM_KAYIT flags are set on a new query object that is not opened
                    // afterwards.
                    if (tableName == "TBLCRM_KAYIT") {
                        paketQ.decrypted = true
                        paketQ.SoapMethod = true
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("DBAktar", "Kayıt Aktarma Insert Hata -> $tableName")
            errorMsg.element += tableName + " Yeni Kayıtları Aktarılamadı...\n"
            dbEsitleErrorKontrol = true
        } finally {
            query.Close()
        }

        try {
            var execSQL = ""
            var editSQL: String
            // The update pass reuses the same query object with ATIKSE_KAYIT = 1, meaning the row
            // already exists on the server side.
            query.SQL.Text = "SELECT * FROM $tableName WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 1 AND IFNULL(AKTARILDI, 0) = 0"
            // Aktarım kontrolü gereken tablolarda yalnızca AKTAR_KONTROL = 1 olan kayıtları al
            aktarKontrolEkle(query)
            query.Open()
            // Without primary keys no WHERE clause could be built, so the update pass is skipped.
            if (query.Found() && primaryList.size > 0) {
                var duzenleQ: BtQuery
                for (i in 0 until query.RecordCount()) {
                    editSQL = "UPDATE " + tableName + " SET "
                    for(field in fieldList) {
                        val deger = degerYaz(field, query)
                        // Fields whose type gives no literal are simply left out of the SET list.
                        if (deger.isNotEmpty()) editSQL += field + " = " + deger
                    }
                    if (fields.contains("REC_UPDATE")) editSQL += "REC_UPDATE = GETDATE(), "
                    if (fields.contains("REC_UPUSERNAME")) editSQL += "REC_UPUSERNAME = '" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "', "
                    if (fields.contains("REC_UPUSERID")) editSQL += "REC_UPUSERID = " + appInfo.appUserID + ", "
                    if (fields.contains("REC_CHANGED")) editSQL += "REC_CHANGED = 'C', "
                    if (fields.contains("REC_VERSION")) editSQL += "REC_VERSION = '" + appInfo.versiyon + "', "

                    var filterSQL = ""
                    if (primaryList.size > 0) {
                        filterSQL = "WHERE "
                        for(field in primaryList) {
                            filterSQL += anahtarYaz(field, query)
                        }
                    }
                    // Cuts the trailing ", " from the SET list and the trailing " AND " from the
                    // filter. For example, "WHERE ID = 5 AND " becomes "WHERE ID = 5". All UPDATE
                    // statements are joined with newlines into one batch.
                    execSQL += GetString(editSQL, 0, editSQL.length - 2) + " " + (if (filterSQL.length > 0) GetString(filterSQL, 0, filterSQL.length - 5) else "") + "\n"
                    query.Next()
                }
                duzenleQ = BtQuery()
                // TBLLOGINMAS changes are sent with the company set to BITEK instead of the
                // default.
                if (tableName == "TBLLOGINMAS") duzenleQ.Sirket = "BITEK"
                duzenleQ.btUseWebServis = true
                duzenleQ.Edit()
                if (tableName == "TBLCRM_KAYIT") {
                    duzenleQ.decrypted = true
                    duzenleQ.SoapMethod = true
                }
                duzenleQ.SQL.Text = execSQL
                duzenleQ.Open()

                while (!duzenleQ.ServiceCheck)
                    delay(50)

                totalMB.element += duzenleQ.TotalMB
                webServiceSure.element += duzenleQ.WebServiceTime

                // On failure nothing is marked as transferred, so the rows are selected again on
                // the next run.
                if(duzenleQ.ErrorCode != "0") {
                    errorMsg.element += tableName + " Kayıt Düzenlemeleri Aktarılamadı...\n"
                    println("hata 4")
                    dbEsitleErrorKontrol = true
                } else {
                    duzenleQ = BtQuery()
                    // Marks the edited rows locally and in the _BAK database, using the same
                    // filter as the select.
                    duzenleQ.SQL.Text = "UPDATE " + tableName + " SET AKTARILDI = 1 WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 1"
                    aktarKontrolEkle(duzenleQ)
                    duzenleQ.ExecSQL()
                    val bakQuery = BtQuery(appInfo.appSirket + "_BAK")
                    bakQuery.SQL.Text = duzenleQ.SQL.Text
                    bakQuery.ExecSQL2()
                }
                duzenleQ = BtQuery()
                duzenleQ.btUseWebServis = true
                duzenleQ.Insert()
                if (tableName == "TBLCRM_KAYIT") {
                    duzenleQ.decrypted = true
                    duzenleQ.SoapMethod = true
                }
            }
        } catch (e: Exception) {
            Log.d("DBAktar", "Kayıt Aktarma Update Hata -> $tableName")
            errorMsg.element += tableName + " Kayıt Düzenlemeleri Aktarılamadı...\n"
            dbEsitleErrorKontrol = true
        } finally {
            query.Close()
            // Incremented in finally, so it counts this table whether the passes succeeded or
            // failed.
            aktarIndex.element++
        }

        // When progress display is on, the UI update is posted to the UI thread through the app
        // context cast to an Activity.
        if (withProgress) {
            (appContext!! as Activity).runOnUiThread(AnlikKayitUiGuncelle)
        }
        // Adds this instance's scope to the shared corList as the very last step, after both
        // passes and the UI update.
        corList.add(scope)
    }
}
