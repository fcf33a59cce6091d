/*
 * Brings one local table and its TBLINFO row in line with the column list, flags and item string
 * given to the constructor. syncTable first looks up the table's TBLINFO row. With no row, it asks
 * the web service for column types and primary keys, creates the table and inserts the row. With a
 * row, it adds new columns, rebuilds the table when columns are removed, and rewrites any TBLINFO
 * field that differs. Each remote query is polled until the service reports it finished, and its
 * size and time are added to counters the caller owns. tabloKontrolIndex is bumped even when an
 * exception ends the work early.
 */
package com.obvatia.atikerp10.Libs

import android.app.Activity
import android.util.Log

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.TransactionSQL
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.toList
import com.obvatia.bitekmobil.toStr

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Tek bir tablonun yerel yapısını TBLINFO kaydına göre oluşturur ya da günceller.
 * Yeni tabloyu oluşturup TBLINFO'ya ekler; var olan tabloda kolon listesini,
 * SIL_TABLE, INT_3 ve STR_2 alanlarını karşılaştırıp değişenleri yazar.
 */
class UretimTabloKontrol(
    private val tableName: String,
    private val valueText: String,
    private val valueFlt: Double,
    private val paramInputType: Double,
    private val paramItems: String,
    private val tableInfQ: BtQuery,
    private val totalMB: Ref.DoubleRef,
    private val webServiceSure: Ref.LongRef,
    private val degisTabloStr: Ref.ObjectRef<String>,
    private val tabloKontrolIndex: Ref.IntRef,
    private val corList: ArrayList<CoroutineScope>,
) {
    /**
     * Must run in a coroutine because each web-service wait suspends with delay. appContext must
     * be a BtAltForm; a null or other context throws inside the try, so the failure is only logged
     * and the table still counts as checked.
     */
    suspend fun syncTable(scope: CoroutineScope) {
        try {
                (appContext!! as BtAltForm).ProgressStart("Belgeler Aktarılıyor...\nLütfen Çıkmayınız..")

                // Local lookup. The row stays open in tabloInfoQ, and it is the one edited when
                // FIELD_LIST is rewritten further down.
                val tabloInfoQ = BtQuery()
                tabloInfoQ.SQL.text = "SELECT * FROM TBLINFO WHERE TABLE_NAME = '${sqlLiteral(tableName)}'"
                tabloInfoQ.Open()

                if (!tabloInfoQ.Found()) {
                    val masterDataTypeControlQ = BtQuery()
                    masterDataTypeControlQ.btUseWebServis = true
                    if (tableName == "TBLLOGINMAS") masterDataTypeControlQ.setSirket("BITEK")
                    // Remote T-SQL query that fetches at most one row. Only its column types
                    // (KolonTipList) are used, to choose each local column's type.
                    masterDataTypeControlQ.SQL.text = "SELECT TOP 1 * FROM ${tableName}"
                    masterDataTypeControlQ.Open()
                    // Polls every 50 ms until the service reports the call finished; delay
                    // suspends the coroutine instead of blocking the thread.
                    while (!masterDataTypeControlQ.getServiceCheck()) {
                        delay(50)
                    }
                    // The Ref counters belong to the caller, so these sums run across every table
                    // it syncs, not just this one.
                    totalMB.element += masterDataTypeControlQ.getTotalMB()
                    webServiceSure.element += masterDataTypeControlQ.getWebServiceTime()

                    var tableCreateHeadStr = "CREATE TABLE IF NOT EXISTS $tableName" + "(" + "\n"
                    val createTableQ = BtQuery()
                    // The DetayKelimeKontrol result picks the type: 0 gives REAL, 1 or -1 gives
                    // TEXT, and any other value leaves the column out of the table.
                    toList(valueText).forEach {
                        tableCreateHeadStr +=
                            when (DetayKelimeKontrol(it, masterDataTypeControlQ.KolonTipList())) {
                                0 -> "$it REAL, \n"
                                1 -> "$it TEXT, \n"
                                -1 -> "$it TEXT, \n"
                                else -> ""
                            }
                    }
                    // Four local bookkeeping columns follow the data columns. The backup and
                    // rebuilt tables below declare the same four, and their copy statements name
                    // them, so every place must change together.
                    tableCreateHeadStr += "MOBIL_FLAG INTEGER, \n"
                    tableCreateHeadStr += "ATIKSE_KAYIT INTEGER, \n"
                    tableCreateHeadStr += "AKTAR_KONTROL INTEGER, \n"
                    tableCreateHeadStr += "AKTARILDI INTEGER, \n"

                    // Drops the trailing comma, space and newline of the last column line so the
                    // list closes cleanly, e.g. '...AKTARILDI INTEGER, \n' ends as '...AKTARILDI
                    // INTEGER)'.
                    tableCreateHeadStr = tableCreateHeadStr.GetString(0, tableCreateHeadStr.length - 3) + ")"

                    createTableQ.SQL.text = tableCreateHeadStr
                    // Runs locally, so the table exists even if the key lookup below fails; IF NOT
                    // EXISTS lets a later retry run this statement again harmlessly.
                    createTableQ.ExecSQL()

                    val keyFieldsList = ArrayList<String>()
                    val keyFieldsQ = BtQuery()
                    if (tableName == "TBLLOGINMAS") keyFieldsQ.setSirket("BITEK")
                    keyFieldsQ.btUseWebServis = true
                    // sp_pkeys returns one row per primary-key column, read below through
                    // COLUMN_NAME.
                    keyFieldsQ.SQL.text = "EXEC SP_PKEYS ${tableName}"
                    keyFieldsQ.Open()
                    while (!keyFieldsQ.getServiceCheck()) {
                        delay(50)
                    }
                    totalMB.element += keyFieldsQ.getTotalMB()
                    webServiceSure.element += keyFieldsQ.getWebServiceTime()

                    // Only a successful key lookup writes the TBLINFO row. On any other error code
                    // the table stays without a row, so the next sync takes this creation path
                    // again.
                    if (keyFieldsQ.getErrorCode() == "0") {
                        // When key columns are found, they go into PRIMARY_LIST; when none are
                        // found, PRIMARY_LIST is left out of the INSERT.
                        if (keyFieldsQ.Found()) {
                            while (!keyFieldsQ.EOF()) {
                                keyFieldsList.add(keyFieldsQ.FieldByName("COLUMN_NAME").AsString())
                                keyFieldsQ.Next()
                            }
                            val insertTableInfo = BtQuery()
                            // Flags are stored as 0 or 1, and only exactly 1.0 becomes 1, so a
                            // valueFlt of 2.0 or 0.5 stores 0.
                            insertTableInfo.SQL.text = "INSERT INTO TBLINFO(TABLE_NAME, PRIMARY_LIST, SIL_TABLE, INT_3, FIELD_LIST, STR_2)"+
                                    " VALUES(" +
                                    "'" + sqlLiteral(tableName) + "', " +
                                    "'" + sqlLiteral(keyFieldsList.toStr()) + "', " +
                                    "${if (valueFlt == 1.0) 1 else 0}, " +
                                    "${if (paramInputType == 1.0) 1 else 0}, " +
                                    "'" + sqlLiteral(valueText) + "', " +
                                    "'" + sqlLiteral(paramItems) + "'" +
                                    ")"
                            insertTableInfo.ExecSQL()
                        } else {
                            val insertTableInfo = BtQuery()
                            insertTableInfo.SQL.text = "INSERT INTO TBLINFO(TABLE_NAME, SIL_TABLE, INT_3, FIELD_LIST, STR_2)"+
                                    " VALUES(" +
                                    "'" + sqlLiteral(tableName) + "', " +
                                    "${if (valueFlt == 1.0) 1 else 0}, " +
                                    "${if (paramInputType == 1.0) 1 else 0}, " +
                                    "'" + sqlLiteral(valueText) + "', " +
                                    "'" + sqlLiteral(paramItems) + "'" +
                                    ")"
                            insertTableInfo.ExecSQL()
                        }
                        // Appended as 'NAME;' to the caller's list of changed tables, and only
                        // when the TBLINFO row was written.
                        degisTabloStr.element += "$tableName;"
                    }
                } else {
                    // kolon listesi değişmiş mi kontrol et
                    if (tabloInfoQ.FieldByName("FIELD_LIST").AsString() != valueText) {
                        // Both lists come from ';'-separated text, as the copy statements below
                        // turn each ';' of valueText into ','.
                        val queryFieldList = toList(valueText)
                        val tabloInfoFieldList = toList(tabloInfoQ.FieldByName("FIELD_LIST").AsString())
                        // edit for new column
                        val newColumnCreate = ArrayList<String>()
                        val removeColumnCreate = ArrayList<String>()
                        // Set difference in both directions: stored [A, B, C] and incoming [A, C,
                        // D] give newColumnCreate [D] and removeColumnCreate [B], each in the
                        // order of its source list.
                        queryFieldList
                            .asSequence()
                            .filterNot { tabloInfoFieldList.contains(it) }
                            .forEach {
                                newColumnCreate.add(it)
                            }
                        tabloInfoFieldList
                            .asSequence()
                            .filterNot { queryFieldList.contains(it) }
                            .forEach {
                                removeColumnCreate.add(it)
                            }
                        // servis kolon tiplerini veremezse tablo değişmez; FIELD_LIST eski kalır, sonraki aktarım yeniden dener
                        var yapiDegismedi = false
                        // New columns are added with ALTER TABLE, which keeps existing rows; their
                        // types come from one more remote sample query.
                        if (newColumnCreate.isNotEmpty()) {
                            val kolonTipQ = BtQuery() // yeni kolonların tipini kontrol etmek için
                            kolonTipQ.btUseWebServis = true
                            kolonTipQ.SQL.text = "SELECT TOP 1 * FROM $tableName"
                            kolonTipQ.Open()
                            while (!kolonTipQ.getServiceCheck()) {
                                delay(50)
                            }
                            totalMB.element += kolonTipQ.getTotalMB()
                            webServiceSure.element += kolonTipQ.getWebServiceTime()

                            if(kolonTipQ.getErrorCode() == "0"){
                                newColumnCreate.forEach {
                                    // alter table with new field
                                    val alterTableQ = BtQuery()
                                    // Here any non-zero DetayKelimeKontrol result gives TEXT,
                                    // unlike the CREATE paths, where values other than 0, 1 and -1
                                    // leave the column out.
                                    alterTableQ.SQL.text = "ALTER TABLE $tableName ADD $it ${if (DetayKelimeKontrol(it, kolonTipQ.KolonTipList()) != 0) "TEXT" else "REAL"}"
                                    alterTableQ.ExecSQL()
                                }
                            } else yapiDegismedi = true
                        }
                        // Statements are only collected in queryList, and they run together after
                        // the remote type query succeeds, so the DROP queued below does nothing on
                        // its own. Only the incoming columns and the four bookkeeping columns are
                        // copied back, so values in removed columns are discarded.
                        if (removeColumnCreate.isNotEmpty()) {
                            // Eğer table içinde silinecek kolon varsa
                            // tabloyu yeniden düzenle.
                            //
                            // backup and delete table
                            // create new table with new struct
                            // insert data from backup table
                            // remove backup table
                            val queryList = arrayListOf<String>()

                            /** create backup table */
                            var queryStr =
                                "CREATE TEMPORARY TABLE ${tableName}_BACKUP" + "(\n"
                            // Backup columns are all TEXT; the rebuilt table gets its real types
                            // from checkQ.
                            queryFieldList.forEach { queryStr += "$it TEXT, \n" }
                            queryStr += "MOBIL_FLAG INTEGER, \n"
                            queryStr += "ATIKSE_KAYIT INTEGER, \n"
                            queryStr += "AKTAR_KONTROL INTEGER, \n"
                            queryStr += "AKTARILDI INTEGER, \n"
                            queryStr = queryStr.GetString(0, queryStr.length-3)
                            queryStr += ")\n"
                            queryList.add(queryStr)

                            /**copy data to backup table*/
                            queryStr = "INSERT INTO ${tableName}_BACKUP (${valueText.replace(";", ",")}, MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) "+
                                    "SELECT ${valueText.replace(";", ",")}, MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI FROM $tableName"
                            // This copy reads every incoming column from the current table, so it
                            // relies on the new columns already existing there from the ALTERs
                            // above.
                            queryList.add(queryStr)

                            /** drop table */
                            queryStr = "DROP TABLE $tableName"
                            queryList.add(queryStr)

                            val checkQ = BtQuery() // yeni kolonların tipini kontrol etmek için
                            checkQ.btUseWebServis = true
                            checkQ.SQL.text = "SELECT TOP 1 * FROM $tableName"
                            checkQ.Open()
                            while (!checkQ.getServiceCheck()) {
                                delay(50)
                            }
                            totalMB.element += checkQ.getTotalMB()
                            webServiceSure.element += checkQ.getWebServiceTime()

                            if(checkQ.getErrorCode() == "0"){
                                /** create new table */
                                queryStr = "CREATE TABLE IF NOT EXISTS $tableName" + "(" + "\n"
                                queryFieldList.forEach {
                                    queryStr +=
                                        when (DetayKelimeKontrol(it, checkQ.KolonTipList())) {
                                            0 -> "$it REAL, \n"
                                            1 -> "$it TEXT, \n"
                                            -1 -> "$it TEXT, \n"
                                            else -> ""
                                        }
                                }
                                queryStr += "MOBIL_FLAG INTEGER, \n"
                                queryStr += "ATIKSE_KAYIT INTEGER, \n"
                                queryStr += "AKTAR_KONTROL INTEGER, \n"
                                queryStr += "AKTARILDI INTEGER, \n"
                                queryStr = queryStr.GetString(0, queryStr.length-3)
                                queryStr += ")"
                                queryList.add(queryStr)

                                /** copy data from backup table */
                                queryStr = "INSERT INTO $tableName (${valueText.replace(";", ",")}, MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) " +
                                        "SELECT ${valueText.replace(";", ",")}, MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI FROM ${tableName}_BACKUP"
                                queryList.add(queryStr)

                                /** drop backup table */
                                queryStr = "DROP TABLE ${tableName}_BACKUP"
                                queryList.add(queryStr)

                                // Runs the six queued statements in order: create backup, copy,
                                // drop, recreate, copy back, drop backup.
                                TransactionSQL(queryList)
                            } else yapiDegismedi = true
                        }

                        // Writes the new list through the TBLINFO row opened at the start.
                        if (!yapiDegismedi) {
                            tabloInfoQ.Edit()
                            tabloInfoQ.FieldByName("FIELD_LIST").setAsString(valueText)
                            tabloInfoQ.Post()
                        }

                        // Appended whenever the stored list differed, even when yapiDegismedi kept
                        // the structure unchanged.
                        degisTabloStr.element += "$tableName;"
                    }
                    // Each of these three checks reopens the TBLINFO row by name and rewrites just
                    // that field. The stored flag is 0 or 1 while valueFlt is compared as given,
                    // e.g. stored 1 and 1.0 match, so nothing is written.
                    if (tabloInfoQ.FieldByName("SIL_TABLE").AsFloat() != valueFlt) {
                        val silTableQ = SQLQuery("SELECT * FROM TBLINFO WHERE TABLE_NAME = '${sqlLiteral(tableName)}'")
                        silTableQ.Edit()
                        silTableQ.FieldByName("SIL_TABLE").setAsInteger(if (valueFlt == 1.0) 1 else 0)
                        silTableQ.Post()
                        silTableQ.Close()
                    }
                    // Same pattern for INT_3, which is stored as 1 only when paramInputType is
                    // exactly 1.0.
                    if (tabloInfoQ.FieldByName("INT_3").AsFloat() != paramInputType) {
                        val int3Q = SQLQuery("SELECT * FROM TBLINFO WHERE TABLE_NAME = '${sqlLiteral(tableName)}'")
                        int3Q.Edit()
                        int3Q.FieldByName("INT_3").setAsInteger(if (paramInputType == 1.0) 1 else 0)
                        int3Q.Post()
                        int3Q.Close()
                    }
                    // STR_2 holds paramItems verbatim, so any difference in the text triggers a
                    // rewrite.
                    if (tabloInfoQ.FieldByName("STR_2").AsString() != paramItems) {
                        val str2Q = SQLQuery("SELECT * FROM TBLINFO WHERE TABLE_NAME = '${sqlLiteral(tableName)}'")
                        str2Q.Edit()
                        str2Q.FieldByName("STR_2").setAsString(paramItems)
                        str2Q.Post()
                        str2Q.Close()
                    }
                }
        } catch (ex: Exception) {
            // Only the table name is logged. The exception is not rethrown, so syncTable still
            // returns normally.
            Log.d("DBAktar", "Tablo Kolon Kontrol Hata -> " + tableName)
        } finally {
            // Counts this table as processed whether it succeeded or failed.
            tabloKontrolIndex.element++
        }
            if(withProgress) (appContext!! as Activity).runOnUiThread { (appContext as BtAltForm).ProgressDone() }
        // The caller's scope is added to corList only once this table's work is done.
        corList.add(scope)
    }

    /**
     * Doubles single quotes so a value can sit inside '...' in SQL text, e.g. a'b becomes a''b.
     * Table and column names are put into statements without it.
     */
    private fun sqlLiteral(value: String): String = value.replace("'", "''")
}
