/*
 * Runs a multi-stage sync as one suspend call. It reads parameter rows for the given tables, then
 * table info rows, and launches a coroutine on GlobalScope per row; some of these pass shared
 * counters to UretimTabloKontrol or UretimKayitAktar. Stages wait the same way: launched
 * coroutines add their own scope to a synchronized list, and the caller polls until the list
 * reaches the expected count and no scope is active, then clears it. Web-service usage and time
 * are summed into local totals, while Ref boxes carry sizes, times, error text and indexes across
 * the helper calls. Progress text goes to the UI while withProgress is set, and if
 * dbEsitleErrorKontrol stays false the run deletes transferred rows and shows the elapsed time.
 */
package com.obvatia.atikerp10.Libs

import android.app.Activity
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.toArrayList
import com.obvatia.bitekmobil.toList
import java.math.BigDecimal
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * kolonlar and tablolar are pasted into SQL IN lists as given, so each must already be a
 * comma-separated list of quoted names. corStart is the System.currentTimeMillis value that the
 * elapsed time at the end is measured from.
 */
internal class UretimKayitGonderWorker(private val kolonlar:String, private val tablolar:String, private val corStart:Long) {

    /**
     * Quotes a string for SQL by wrapping it in single quotes and doubling any quote inside, so
     * O'Neil becomes 'O''Neil'.
     */
    private fun sqlLiteral(value: String): String = "'" + value.replace("'", "''") + "'"

    suspend operator fun invoke(){
        DBThreadStop()
        // Cleared before any work, so the final cleanup block runs unless the flag becomes true
        // during this run.
        dbEsitleErrorKontrol = false

        var tables = ArrayList<String>()

        // This is a substring test on the raw list, so it matches whether the name is quoted or
        // not.
        if(kolonlar.contains("TBLURTFASONSB")){
            tables.add("TBLURTFASONSB")
            tables.add("TBLURTFASONHR")
            tables.add("TBLSTOKHR")
        }
        if(withProgress) {
            (appContext as Activity).runOnUiThread {
                (appContext as BtAltForm).ProgressStart("Kolonlar Senkronize Ediliyor...\nLütfen Bekleyiniz...", 11)
            }
        }

        var kolonAdlari = ""
        var index = 0
        var i = 0
        var usage = 0.0
        var webServicetime = 0L
        // each launched coroutine registers its own scope here so the caller can wait for it
        val workers: MutableList<CoroutineScope> = Collections.synchronizedList(ArrayList())
        // Ref boxes let the launched coroutines and the helper classes share mutable values that
        // plain locals could not pass by reference.
        val totalMB = Ref.DoubleRef()
        val webServiceSure = Ref.LongRef()
        val degisTabloStr = Ref.ObjectRef<String>().apply { element = "" }
        val errorMsg = Ref.ObjectRef<String>().apply { element = "" }
        val tabloKontrolIndex = Ref.IntRef()
        val aktarIndex = Ref.IntRef()

        val qTabloParam = BtQuery()
        qTabloParam.setBtUseWebServis(true)
        // ORDER BY VALUE_STR fixes the order in which one worker per row is launched.
        qTabloParam.SQL.text = "SELECT VALUE_STR, VALUE_TEXT, VALUE_FLT, PARAM_INPUT_TYPE, PARAM_ITEMS FROM ATBLPROGPRMS WHERE MODUL = 'MOBIL.ATIKERP' AND PARAM IN (" + tablolar + ") ORDER BY VALUE_STR"

        qTabloParam.Open()
        // Open returns before the result is ready, so this polls serviceCheck every 50 ms. It
        // waits forever if the flag never turns true.
        while (!qTabloParam.serviceCheck) {
            delay(50)
        }
        usage += qTabloParam.totalMB
        webServicetime += qTabloParam.webServiceTime

        if (qTabloParam.Found() && qTabloParam.errorCode == "0") {
            // i is the number of workers this stage launches, and the wait below compares the
            // registration count with it.
            i = qTabloParam.RecordCount()

            if(withProgress) {
                (appContext as Activity).runOnUiThread {
                    (appContext as BtAltForm).ProgressStart("Kolonlar Senkronize Ediliyor...\nLütfen Bekleyiniz...\n0 /" + i + "\nTablolar Çekiliyor.", 11)
                }
            }

            for (j in 0 until qTabloParam.RecordCount()) {
                // Fields are copied into locals before the launch because the loop moves the
                // cursor with Next right after, and the worker must keep this row's values.
                val val_str = qTabloParam.FieldByName("VALUE_STR").AsString()
                val val_text = qTabloParam.FieldByName("VALUE_TEXT").AsString()
                val val_flt = qTabloParam.FieldByName("VALUE_FLT").AsFloat()
                val val_flt_tip = qTabloParam.FieldByName("PARAM_INPUT_TYPE").AsFloat()
                val val_str_items = qTabloParam.FieldByName("PARAM_ITEMS").AsString()

                GlobalScope.launch{
                    // The worker registers first so the caller can count started workers. Without
                    // the count check, the isActive check could pass while later workers were not
                    // yet in the list.
                    workers.add(this)
                    // The helper receives the shared Ref boxes, so totals and indexes from every
                    // worker collect in the same holders.
                    UretimTabloKontrol(val_str, val_text, val_flt, val_flt_tip, val_str_items, qTabloParam,
                            totalMB, webServiceSure, degisTabloStr, tabloKontrolIndex, ArrayList()).syncTable(this)

                    // The body ends in break, so it runs once per worker.
                    while (true) {

                        usage += qTabloParam.totalMB
                        webServicetime += qTabloParam.webServiceTime

                        val qHesapKartlari = BtQuery()
                        // String values go through sqlLiteral, while the two numeric values are
                        // inserted as their Kotlin string form.
                        qHesapKartlari.SQL.text = "SELECT COL_NAME, COL_TEXT, COL_INT_1, COL_INPUT_TYPE, COL_PACK, COL_RELATED_1_COL, COL_RELATED_1_TABLE FROM ATBLPROGPRMCOLS WHERE PARAM_NAME = ${sqlLiteral(val_str)} AND VALUE_TEXT = ${sqlLiteral(val_text)} AND VALUE_FLT = $val_flt AND PARAM_INPUT_TYPE = $val_flt_tip AND PARAM_ITEMS = ${sqlLiteral(val_str_items)} ORDER BY VALUE_STR"

                        qHesapKartlari.Open()
                        while (!qHesapKartlari.serviceCheck) {
                            delay(50)
                        }
                        usage += qHesapKartlari.totalMB
                        webServicetime += qHesapKartlari.webServiceTime

                        if (qHesapKartlari.Found() && qHesapKartlari.errorCode == "0") {
                            for (f in 0 until qHesapKartlari.RecordCount()) {
                                val colName = qHesapKartlari.FieldByName("COL_NAME").AsString()
                                // Dedup is by substring, so a name that already appears inside an
                                // earlier name counts as present. Each new name is appended with a
                                // trailing comma.
                                if (!kolonAdlari.contains(colName)) {
                                    kolonAdlari += "$colName,"
                                }
                                qHesapKartlari.Next()
                            }
                        }
                        index++

                        break
                    }
                }

                delay(100)
                qTabloParam.Next()
            }
        }
        // Cutting to length - 1 drops the trailing comma, so "A,B," becomes "A,B". An empty list
        // stays empty.
        kolonAdlari = if (kolonAdlari.isNotEmpty()) kolonAdlari.GetString(0, kolonAdlari.length - 1) else ""

        // The caller first waits until all i workers have registered, then until none is active.
        // The list is then cleared so the next stage counts from zero.
        while (workers.size != i) {
            delay(50)
        }

        while (workers.any { it.isActive }) {
            delay(50)
        }

        workers.clear()

        if(withProgress) {
            (appContext as Activity).runOnUiThread {
                (appContext as BtAltForm).ProgressStart("Kolonlar Senkronize Ediliyor...\nLütfen Bekleyiniz...\nTablolar Çekiliyor.", 11)
            }
        }

        var zaman = ""
        val qgetdate = BtQuery()
        qgetdate.setBtUseWebServis(true)
        qgetdate.SQL.text = "SELECT GETDATE() AS TIME"
        qgetdate.Open()

        while (!qgetdate.serviceCheck) {
            delay(50)
        }
        if (qgetdate.Found() && qgetdate.errorCode == "0") {
            // Keeps the part of the server time before the first '+' and replaces the T separator
            // with a space.
            val saat = qgetdate.FieldByName("TIME").AsString().BtDelimitter('+')[0]
            zaman = saat.replace("T"," ")

            // Shows the time-sync message for 100 rounds of 10 ms, about one second. Thread.sleep
            // blocks the current thread during that time.
            repeat(100) {
                if(withProgress) {
                    (appContext as Activity).runOnUiThread {
                        (appContext as BtAltForm).ProgressSplashInfo("Zaman Senkronize Ediliyor...")
                    }
                }
                Thread.sleep(10)
            }
        }

        var cokluKolonIsimleri = ""

        val queryTableName = BtQuery()
        // IFNULL turns a missing INT_3 into 0 for SIL_KONTROL. The same TBLINFO cursor is walked
        // twice below, so First is called before each pass.
        queryTableName.SQL.text = "SELECT TABLE_NAME AS NAME, IFNULL(INT_3, 0) AS SIL_KONTROL, * FROM TBLINFO WHERE TABLE_NAME  IN (" + kolonlar + ") "
        queryTableName.Open()

        if (queryTableName.Found()) {
            val alans = ArrayList<Any>()
            val table_row_count = queryTableName.RecordCount()
            var index = 0
            var table_index = 0

            queryTableName.First()

            if(withProgress) {
                (appContext as Activity).runOnUiThread {
                    (appContext as BtAltForm).ProgressStart("Tablo Bilgileri Güncelleniyor...\nLütfen Bekleyiniz...\n0/$table_row_count", 0)
                }
            }

            queryTableName.First()

            for (ind in 0 until table_row_count) {
                val name = queryTableName.FieldByName("NAME").AsString()

                while (true) {
                    val STR_2 = queryTableName.FieldByName("FIELD_LIST").AsString().toList()

                    // This pass only adds the query's usage and time. Each worker still registers,
                    // so the count wait below matches table_row_count.
                    GlobalScope.launch{
                        workers.add(this)

                        while (true) {
                            usage += queryTableName.totalMB
                            webServicetime += queryTableName.webServiceTime
                            break
                        }
                    }

                    delay(100)

                    queryTableName.Next()
                    break
                }
            }

            while (workers.size != table_row_count) {
                delay(50)
            }

            while (workers.any { it.isActive }) {
                delay(50)
            }

            workers.clear()

            queryTableName.First()

            if(withProgress) {
                (appContext as Activity).runOnUiThread {
                    (appContext as BtAltForm).ProgressStart("Gerekli Alanlar Senkronize Ediliyor...\nLütfen Bekleyiniz... \n0/ $table_row_count", 10)
                }
            }

            for (ind in 0 until table_row_count) {
                while (true) {
                    val sillinecekTablo = arrayListOf<String?>()
                    val name = queryTableName.FieldByName("NAME").AsString()

                    val STR_2 = queryTableName.FieldByName("FIELD_LIST").AsString().toList()
                    // PRIMARY_LIST is split on ';' into Alanlar, while FIELD_LIST goes through
                    // toList.
                    val Alanlar = queryTableName.FieldByName("PRIMARY_LIST").AsString().toArrayList(';')

                    System.out.println("table name : $name")

                    GlobalScope.launch{
                        workers.add(this)
                        // Each table gets its own UretimKayitAktar call with fresh lists, but with
                        // the shared totalMB, webServiceSure, errorMsg and aktarIndex boxes.
                        UretimKayitAktar(name, ArrayList(), ArrayList(STR_2), Alanlar, Ref.ObjectRef(), queryTableName, arrayListOf("TBLURTFASONSB"),
                                totalMB, webServiceSure, errorMsg, aktarIndex, ArrayList())(this)

                        while (true) {
                            val cekilecekKolonIsimleri = STR_2
                            var kolonIsim = ""

                            // Joins the column names with commas, so ["A","B","C"] gives "A,B,C"
                            // and an empty list gives "".
                            for (g in cekilecekKolonIsimleri.indices) {

                                kolonIsim = if (g == 0)
                                    cekilecekKolonIsimleri.get(g)
                                else
                                    kolonIsim + "," + cekilecekKolonIsimleri.get(g)
                            }

                            // Every worker writes this shared variable, so after the wait it holds
                            // the list from whichever worker wrote last.
                            cokluKolonIsimleri = kolonIsim

                            index++

                            usage += queryTableName.totalMB
                            webServicetime += queryTableName.webServiceTime
                            break
                        }
                    }
                    break
                }

                delay(100)
                queryTableName.Next()
            }

            // Same two-step wait as before: first all table_row_count workers registered, then
            // none active.
            while (true) {
                if (workers.size == table_row_count) {
                    break
                }
                delay(50)
            }
            while (true) {
                if (workers.any { it.isActive }) {
                    delay(50)
                }else {
                    break
                }
            }

            if(withProgress) {
                (appContext as Activity).runOnUiThread {
                    (appContext as BtAltForm).ProgressStart("Gerekli Alanlar Senkronize Ediliyor...\nLütfen Bekleyiniz... \n6 / 11", 10)
                }
            }
            workers.clear()

            var tabloAdlari = ""
            GlobalScope.launch{
                workers.add(this)

                val queryRecTabloIds = BtQuery()
                // IFNULL maps a null FIELD_NAME to a single space. Only TBLSTSABITLER rows are
                // read.
                queryRecTabloIds.SQL.text = "SELECT TBL_NAME, IFNULL(FIELD_NAME, ' ') AS FIELD_NAME, SRC_ID FROM ATBLTABLES WHERE TBL_NAME = 'TBLSTSABITLER' "
                queryRecTabloIds.Open()

                while (!queryRecTabloIds.serviceCheck) {
                    delay(50)
                }
                usage += queryRecTabloIds.totalMB
                webServicetime += queryRecTabloIds.webServiceTime

                if (queryRecTabloIds.Found() && queryRecTabloIds.errorCode == "0") {
                    // table_index starts as the number of rows found here. It grows below by the
                    // row count of the listed table.
                    table_index = queryRecTabloIds.RecordCount()
                    for (r in 0 until queryRecTabloIds.RecordCount()) {
                        val TBL_NAME = queryRecTabloIds.FieldByName("TBL_NAME").AsString()
                        // The first name is stored alone, and later distinct names are joined with
                        // commas.
                        if (!tabloAdlari.contains(TBL_NAME.uppercase())) {
                            tabloAdlari = if (tabloAdlari.isNotEmpty()) tabloAdlari + "," + TBL_NAME else TBL_NAME
                        }
                        queryRecTabloIds.Next()
                    }
                }
            }

            // The pause lets the first worker register before the second launch checks for active
            // scopes. Otherwise the second worker could see an empty list and go on at once.
            delay(100)

            GlobalScope.launch{
                // only the first worker is registered, so this waits for it to finish
                while (workers.any { it.isActive }) {
                    delay(50)
                }

                // tabloAdlari is placed directly after FROM. The query above filters on a single
                // TBL_NAME, so the list holds at most that one name.
                if (tabloAdlari.isNotEmpty()) {
                    val qCWMList = BtQuery()
                    qCWMList.SQL.text = " SELECT * FROM ${tabloAdlari.uppercase()} "
                    qCWMList.Open()

                    while (!qCWMList.serviceCheck) {
                        delay(50)
                    }
                    usage += qCWMList.totalMB
                    webServicetime += qCWMList.webServiceTime

                    if (qCWMList.Found() && qCWMList.errorCode == "0") {
                        table_index += qCWMList.RecordCount()
                    }
                }
            }

            delay(100)

            while (true) {
                // Only one worker registers in this stage, so the count wait is for exactly one
                // scope.
                if (workers.size == 1) {
                    break
                }
                delay(50)
            }
            while (true) {
                if (workers.any { it.isActive }) {
                    delay(50)
                }else {
                    break
                }
            }
            workers.clear()

            if(withProgress) {
                (appContext as Activity).runOnUiThread {
                    (appContext as BtAltForm).ProgressInfo = ""
                    (appContext as BtAltForm).ProgressStart("Gerekli Alanlar Senkronize Ediliyor...\nLütfen Bekleyiniz... \n7 / 11", 10)
                }
            }

            if(withProgress) {
                (appContext as Activity).runOnUiThread {
                    (appContext as BtAltForm).ProgressStart("Tablolar Senkronize Ediliyor...\nLütfen Bekleyiniz...", 10)
                }
            }
            // Blocks the current thread for 500 ms after the progress updates have been queued for
            // the UI thread.
            Thread.sleep(500)
        }
        // Cleared after every run, whether or not the cleanup below happens.
        baslangictaCalis = false
        if(!dbEsitleErrorKontrol) {
            (appContext as BtAltForm).ProgressStop()
            VeriKaydetBool(true,"AnlıkAktarım")

            // Removes rows marked AKTARILDI = 1 from the three tables the start adds to tables.
            // These deletes are not polled for serviceCheck.
            val qtabletableDeleteSB = BtQuery()
            qtabletableDeleteSB.SQL.text = "DELETE FROM TBLURTFASONSB WHERE AKTARILDI = 1"
            qtabletableDeleteSB.Open()

            val qtabletableDeleteStok = BtQuery()
            qtabletableDeleteStok.SQL.text = "DELETE FROM TBLSTOKHR WHERE AKTARILDI = 1"
            qtabletableDeleteStok.Open()

            val qtabletableDeleteHr = BtQuery()
            qtabletableDeleteHr.SQL.text = "DELETE FROM TBLURTFASONHR WHERE AKTARILDI = 1"
            qtabletableDeleteHr.Open()

            var kontrol = System.currentTimeMillis() - corStart
            // Rounds the summed usage to four decimals, half up, so 1.23456 becomes 1.2346.
            var totalUse = BigDecimal(usage.toString()).setScale(4, BigDecimal.ROUND_HALF_UP)
            // Formats elapsed time as minutes and remaining seconds. For example, 125000 ms gives
            // 2 minutes and 125 - 120 = 5 seconds, shown as "02:05".
            val text = String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(kontrol),
                TimeUnit.MILLISECONDS.toSeconds(kontrol) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(kontrol))
            )

            val toastMesage = "Veri Gönderimi Tamamlandı...\nGeçen Süre: $text\n"
            (appContext as BtAltForm).ToastMessage(toastMesage)
        }
    }
}
