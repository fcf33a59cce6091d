/*
 * Brings a local table's columns in line with a given field list. It reads the FIELD_LIST stored
 * in TBLINFO for the table and works out which columns were added and which were removed. It asks
 * the server for one row through the web service to learn the column types. Added columns are then
 * created with ALTER TABLE, and removed columns make it rebuild the table through a backup copy.
 * Byte and time totals, the changed-table list and the step index are shared with the caller
 * through Ref cells.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

suspend fun CoroutineScope.anlikTabloKontrol(
    tName: String,
    FieldList: String, silTable: Double,
    intField: Double,
    Items: String,
    tableInfQ: BtQuery,
    totalMB: Ref.DoubleRef,
    webServiceSure: Ref.LongRef,
    degisTabloStr: Ref.ObjectRef<String>,
    TabloKontrolIndex: Ref.IntRef,
    corList : ArrayList<CoroutineScope>
) {
    try{
        (appContext!! as BtAltForm).ProgressTextChange("Belgeler Aktarılıyor...\nLütfen Çıkmayınız..")

        val Kolon_k = BtQuery()

        Kolon_k.sql.text = "SELECT * FROM TBLINFO WHERE TABLE_NAME = '" + tName + "'"

        Kolon_k.Open()
        // Nothing happens unless the stored list differs from FieldList, so a table that is
        // already current costs no web service call.
        if (Kolon_k.FieldByName("FIELD_LIST").AsString() != FieldList) {
            if (Kolon_k.FieldByName("FIELD_LIST").AsString() != FieldList) {
                val YeniList = FieldList.toList()
                val OldList = Kolon_k.FieldByName("FIELD_LIST").AsString().toList()

                val Yeni = ArrayList<String>()
                val Eski = ArrayList<String>()

                // Both lists are semicolon separated, as the replace calls below show. For
                // example, old A;B;C and new A;C;D give Yeni [D] and Eski [B].
                YeniList.asSequence().filter { i -> !OldList.contains(i) }.forEach { Yeni.add(it) }
                OldList.asSequence().filter { i -> !YeniList.contains(i) }.forEach { Eski.add(it) }
                // servis kolon tiplerini veremezse tablo değişmez; FIELD_LIST eski kalır, sonraki aktarım yeniden dener
                var yapiDegismedi = false


                // Added columns are created before the rebuild below, so its INSERT can select
                // every FieldList column from the current table.
                if (Yeni.count() > 0) {
                    val TableUz = BtQuery()
                    TableUz.btUseWebServis = true
                    if (tName == "TBLLOGINMAS")
                        TableUz.sirket = "BITEK"
                    TableUz.sql.text = "SELECT TOP 1 * FROM $tName"
                    TableUz.Open()

                    while (!TableUz.serviceCheck)
                        delay(50)

                    totalMB.element += TableUz.totalMB
                    webServiceSure.element += TableUz.webServiceTime


                    if (TableUz.errorCode == "0") {
                        for (uz in Yeni) {
                            val ty = DetayKelimeKontrol(uz, TableUz.KolonTipList())

                            val q = BtQuery()

                            // DetayKelimeKontrol returning 0 maps to REAL, and any other result
                            // maps to TEXT.
                            val Tipi = if (ty != 0) "TEXT" else "REAL"

                            q.sql.text = "ALTER TABLE $tName ADD $uz $Tipi"
                            q.ExecSQL()
                        }
                    } else yapiDegismedi = true
                }

                // Removed columns: copy the data to a backup table, recreate the table and copy it back
                if (Eski.count() > 0) {
                    val slist = ArrayList<String>()

                    // The backup keeps every column as TEXT, plus the four sync flag columns. Only
                    // the values need to survive until they are copied back.
                    var _Sql = "CREATE TEMPORARY TABLE " + tName + "_BACKUP(\n"

                    for (ab in YeniList) _Sql += ab + " TEXT, \n"
                    _Sql += "MOBIL_FLAG INTEGER, \n"
                    _Sql += "ATIKSE_KAYIT INTEGER, \n"
                    _Sql += "AKTAR_KONTROL INTEGER, \n"
                    _Sql += "AKTARILDI INTEGER, \n"

                    // The trailing comma, space and newline are cut before the list is closed.
                    _Sql = _Sql.GetString(0, _Sql.length - 3) + ")\n"

                    slist.add(_Sql)

                    var SQL1 = "INSERT INTO " + tName + "_BACKUP ("
                    SQL1 += FieldList.replace(";", ",") + ", MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) SELECT "
                    SQL1 += FieldList.replace(";", ",") + ", MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI FROM " + tName

                    slist.add(SQL1)

                    val SQL1_1 = "DROP TABLE $tName"

                    slist.add(SQL1_1)

                    // The statements gathered so far are only queued in slist. If this type lookup
                    // fails, none of them run and the table stays untouched.
                    val TableUz = BtQuery()
                    TableUz.btUseWebServis = true
                    TableUz.sql.text = "SELECT TOP 1 * FROM $tName"
                    TableUz.Open()

                    while (!TableUz.serviceCheck)
                        delay(50)

                    totalMB.element += TableUz.totalMB
                    webServiceSure.element += TableUz.webServiceTime


                    if (TableUz.errorCode == "0") {
                        var SQL2 = "CREATE TABLE IF NOT EXISTS $tName(\n"

                        for (ab in YeniList) {
                            val Tip = DetayKelimeKontrol(ab, TableUz.KolonTipList())


                            // Type 0 becomes REAL, and -1 or 1 becomes TEXT. A column with any
                            // other type result is left out of the new table.
                            if (Tip == -1 || Tip == 0 || Tip == 1) {
                                if (Tip == 0)
                                    SQL2 += "$ab REAL, \n"
                                else
                                    SQL2 += "$ab TEXT, \n"
                            }
                        }

                        SQL2 += "MOBIL_FLAG INTEGER, \n"
                        SQL2 += "ATIKSE_KAYIT INTEGER, \n"
                        SQL2 += "AKTAR_KONTROL INTEGER, \n"
                        SQL2 += "AKTARILDI INTEGER, \n"

                        SQL2 = SQL2.GetString(0, SQL2.length - 3) + ")"

                        slist.add(SQL2)

                        var SQL3 = "INSERT INTO $tName ("
                        SQL3 += FieldList.replace(";", ",") + ", MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) SELECT "
                        SQL3 += FieldList.replace(";", ",") + ", MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI FROM $tName" + "_BACKUP"

                        slist.add(SQL3)

                        val SQL4 = "DROP TABLE $tName" + "_BACKUP"
                        slist.add(SQL4)

                        // Backup, drop, recreate, copy back and drop backup run together through
                        // TransactionSQL, in the order they were added.
                        TransactionSQL(slist)
                    } else yapiDegismedi = true
                }


                // FIELD_LIST is stored only when every server type lookup succeeded, so a failed
                // step is retried on the next sync.
                if (!yapiDegismedi) {
                    Kolon_k.Edit()
                    Kolon_k.FieldByName("FIELD_LIST").setAsString(FieldList)
                    Kolon_k.Post()
                }
                // The table is reported as changed whenever the lists differed, even when the
                // structure was left as it was.
                degisTabloStr.element += "$tName;"
            }
        }
    }
    catch (ex : Exception){
        // Exceptions are only logged here. Unlike the hareket steps, they do not set
        // dbEsitleErrorKontrol.
        Log.d("DBAktar", "Tablo Kolon Kontrol Hata -> $tName")
    }
    finally {
        // The step index advances after both success and failure.
        TabloKontrolIndex.element++
    }
    corList.add(this)
}
