/*
 * Builds a local copy of server tables and runs a background loop that waits between refresh
 * passes. DBCreateWithCor runs on its own thread. It creates the TBLINFO catalogue, reads the
 * server time and the server's table list, then launches one coroutine per table. Each coroutine
 * derives a local schema from a sample row, records the table in TBLINFO and bulk-inserts the
 * fetched rows as batched multi-row INSERTs. An order-lines coroutine follows, plus a TBLCARIHR
 * coroutine when kayit.rec_CRM holds, and every coroutine registers in corList so the thread can
 * wait for all of them before it saves the sync time and shows a summary. dbServiceCheck is false
 * while this setup runs, and the DBThreadCreate loop pauses on that flag; errors from all
 * coroutines gather in dbEsitleErrorKontrol and hataEx.
 */
package com.obvatia.atikerp10.Libs

import android.util.Log
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.GetDBRecordCount
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SorguDuzenle
import com.obvatia.bitekmobil.TabloLokalKontrol
import com.obvatia.bitekmobil.TransactionSQL
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.getTableColumnsStr
import com.obvatia.bitekmobil.toStr
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

    /**
     * Set by DBThreadStop and polled by the loop. When it is true, DBThreadStart builds a fresh
     * Thread, because a Java Thread object can be started only once.
     */
    private var threadFinish: Boolean = false
    /**
     * False until the loop finishes its first pass, so the first pass skips the wait on
     * dbServiceCheck and goes straight to sleeping.
     */
    var baslangictaCalis = false
    var TAG = "DATABASE Thread"
    var dbThread: Thread? = null
    /**
     * False while DBCreateWithCor runs and set back to true in its finally block, so the loop's
     * wait also ends when setup fails.
     */
    var dbServiceCheck = true

    /**
     * Seconds between loop passes. The loop sleeps refreshTime * 10 steps of 100 ms, so 60 gives
     * 600 steps, about one minute.
     */
    var refreshTime: Long = 60

    /**
     * Cleared by the loop at the start of every pass after the first.
     */
    var withProgress = false
    /**
     * Set by any failing step of DBCreateWithCor. It picks the failure wording of the final toast,
     * and hataEx supplies the details.
     */
    var dbEsitleErrorKontrol = false
    /**
     * Gathers one line per failed step, for example "<table>: <message>". It is reset at the start
     * of each DBCreateWithCor run.
     */
    var hataEx = ""

    /**
     * Builds a new worker thread when none exists or the previous one was told to stop, then
     * starts it.
     */
    fun DBThreadStart() {
        if (threadFinish || dbThread == null) {
            DBThreadCreate()
        }
        // Must be cleared before start; otherwise a thread recreated after DBThreadStop would see
        // threadFinish still true and leave its loop at once.
        threadFinish = false
        dbThread?.start()
        Log.d(TAG, "Start..")
    }

    /**
     * Only raises the flag. The running loop notices it within one 100 ms sleep step, or when the
     * wait on dbServiceCheck ends and the sleep loop checks the flag.
     */
    fun DBThreadStop() {
        threadFinish = true
        Log.d(TAG, "Stop..")
    }

    /**
     * Only builds the thread; DBThreadStart starts it. Each pass after the first waits for
     * dbServiceCheck, then sleeps refreshTime seconds. Exceptions are swallowed, so the loop keeps
     * running until threadFinish becomes true.
     */
    fun DBThreadCreate() {
        dbThread = Thread {
            // Only runs for an online BtAltForm context
            if (appContext !is BtAltForm || (appContext as BtAltForm).offline)
                return@Thread
            while (!threadFinish) {
                try {
                    if (baslangictaCalis) {
                        withProgress = false
                        // Polls every 50 ms while a DBCreateWithCor run holds dbServiceCheck at
                        // false.
                        while (!dbServiceCheck)
                            Thread.sleep(50)
                    }
                    baslangictaCalis = true
                    // Sleep refreshTime seconds in 100 ms steps so a stop request is noticed quickly
                    val limit = refreshTime * 10
                    var i: Long = 0
                    while (i < limit && !threadFinish) {
                        Thread.sleep(100)
                        i++
                    }
                } catch (ex: Exception) {

                }
            }
        }
    }

    /**
     * Runs the whole table setup on a new thread and returns at once. Results arrive only through
     * progress calls, the toast and the saved timestamp.
     */
    fun DBCreateWithCor() {
        // Cleared before the thread starts, so the wait loop sees the busy state even if it checks
        // before the new thread runs.
        dbServiceCheck = false 

        Thread {
            try {

                // runBlocking turns the plain thread into a coroutine scope so delay() can be used
                // for polling. The table work itself is launched on GlobalScope, not on this
                // thread.
                runBlocking {

                    // Start time for the elapsed "mm:ss" figure in the final message.
                    val start_time = System.currentTimeMillis()
                    var serverTime = ""
                    var kullanilanMB = 0.0

                    ilkKurulum = true 
                    // Error state is reset so messages from an earlier run don't appear in this
                    // run's summary.
                    dbEsitleErrorKontrol = false
                    hataEx = ""
                    // Filled from the stored "Lisans" value. In this method only rec_CRM is read,
                    // and it decides whether the TBLCARIHR step runs.
                    val kayit: TLisansKayit = TLisansKayit()
                    LisansDoldur(kayit, KayitliVeriString("Lisans"))
                    var tableCount: Int = 0

                    if (appContext != null) {
                        (appContext as BtAltForm).ProgressStart("Lütfen Bekleyiniz...")

                    }
                    
                    // Local catalogue with one row per synced table. The inserts below use
                    // TABLE_NAME, PRIMARY_LIST, SIL_TABLE, INT_3 (holds silKontrol), FIELD_LIST
                    // and STR_2 (holds the raw table filter).
                    val createInfoQry = BtQuery()
                    createInfoQry.SQL.text = "CREATE TABLE IF NOT EXISTS TBLINFO(\n"
                    createInfoQry.SQL.Add("TABLE_NAME TEXT,\n")
                    createInfoQry.SQL.Add("PRIMARY_LIST TEXT,\n")
                    createInfoQry.SQL.Add("FOREIGN_LIST TEXT,\n")
                    createInfoQry.SQL.Add("UNIQUE_LIST TEXT,\n")
                    createInfoQry.SQL.Add("NOTNULL_LIST TEXT,\n")
                    createInfoQry.SQL.Add("FIELD_LIST TEXT,\n")
                    createInfoQry.SQL.Add("SIL_TABLE INT,\n")
                    createInfoQry.SQL.Add("STR_1 TEXT,\n")
                    createInfoQry.SQL.Add("STR_2 TEXT,\n")
                    createInfoQry.SQL.Add("STR_3 TEXT,\n")
                    createInfoQry.SQL.Add("INT_1 INTEGER,\n")
                    createInfoQry.SQL.Add("INT_2 INTEGER,\n")
                    createInfoQry.SQL.Add("INT_3 INTEGER,\n")
                    createInfoQry.SQL.Add("FLOAT_1 REAL,\n")
                    createInfoQry.SQL.Add("FLOAT_2 REAL,\n")
                    createInfoQry.SQL.Add("FLOAT_3 REAL\n")
                    createInfoQry.SQL.Add(")")
                    createInfoQry.ExecSQL()



                    if (appContext != null)
                        (appContext as BtAltForm).ProgressTextChange("Server Zamanı Alınıyor...")

                    // Open() on a web-service query returns before the answer arrives. Each such
                    // query is therefore followed by polling serviceCheck every 50 ms before its
                    // result is read.
                    val serverZamanQry = BtQuery()
                    serverZamanQry.btUseWebServis = true
                    serverZamanQry.SQL.text = "SELECT GETDATE() AS TIME"
                    serverZamanQry.Open() 
                    while (!serverZamanQry.serviceCheck)
                        delay(50)
                    // The value is cut at '+' and 'T' becomes a space, so "<date>T<time>+<offset>"
                    // is stored as "<date> <time>".
                    if (serverZamanQry.Found()) {
                        serverTime = BtDelimitter(
                            serverZamanQry.FieldByName("TIME").AsString(),
                            '+'
                        )[0].replace("T", " ")

                        delay(1000)
                    }
                    // Synchronized because the launched coroutines add themselves to this list
                    // from several threads at the same time.
                    val corList = Collections.synchronizedList(ArrayList<CoroutineScope>())

                    // Aliases map the server catalogue onto generic names. VALUE_STR is the table
                    // name, VALUE_TEXT is the ';'-separated column list, PARAM_ITEMS is the row
                    // filter, VALUE_FLT is AKTARIM and PARAM_INPUT_TYPE is SIL_KONTROL.
                    var qry = BtQuery()
                    qry.btUseWebServis = true
                    qry.SQL.text =
                        "SELECT  TABLO_ADI AS VALUE_STR ,DBO.PrgFn_MobGetTableColumn(TBLMOBTABLENAME.TABLO_ADI) AS VALUE_TEXT,TABLO_SART AS PARAM_ITEMS,AKTARIM AS VALUE_FLT,SIL_KONTROL AS PARAM_INPUT_TYPE FROM TBLMOBTABLENAME"
                    qry.Open() 
                    while (!qry.serviceCheck)
                        delay(50)
                    kullanilanMB += qry.totalMB
                    // Any errorCode other than "0" is recorded as a failure. Whether the tables
                    // are processed still depends only on Found().
                    if (qry.errorCode != "0") {
                        dbEsitleErrorKontrol = true
                        hataEx += "Tablo Listesi Alınamadı...\n"
                    }

                    if (qry.Found()) {
                        val count = qry.RecordCount()

                        // Progress steps are one per table, plus the order-lines step, plus the
                        // CRM step when it runs. For example, 20 tables with rec_CRM give 22.
                        val totalCount = if (kayit.rec_CRM) (count + 2) else (count + 1)
                        if (appContext != null) {
                            (appContext as BtAltForm).PercentProgressStart(
                                "Veriler Eşitleniyor...",
                                totalCount
                            )

                        }

                        var j: Int = 0
                        while (j < count) {
                            // All fields are read here, before the launch, because qry moves to
                            // the next row while the coroutine runs. The captured vals keep each
                            // coroutine bound to its own table.
                            val tableName: String = qry.FieldByName("VALUE_STR").AsString()
                            val arr = BtDelimitter(qry.FieldByName("VALUE_TEXT").AsString(), ';')
                            val fieldText = qry.FieldByName("VALUE_TEXT").AsString()
                            // Only an exact 1.0 turns the flag on; any other value gives 0.
                            val silTable = if (qry.FieldByName("VALUE_FLT").AsFloat() == 1.0) 1 else 0 
                            val silKontrol = if (qry.FieldByName("PARAM_INPUT_TYPE").AsFloat() == 1.0) 1 else 0 
                            val paramItems = qry.FieldByName("PARAM_ITEMS").AsString()
                            var where = qry.FieldByName("PARAM_ITEMS").AsString()
                            // An empty filter becomes " 1=1 " so the stored procedure still gets a
                            // condition, one that matches every row.
                            if (where.length == 0) {
                                where = " 1=1 "
                            }
                            where = SorguDuzenle(where)


                            // Each table is created and filled in its own coroutine
                            GlobalScope.launch {
                                try {
                                    // Registers itself first, so the outer wait on corList.size
                                    // counts coroutines that have started.
                                    corList.add(this)
                                    // önceki alımın getirdikleri gider: TBLINFO satırı yeniden yazılır; sunucunun işaretlediği tablo (AKTARIM)
                                    // aşağıda yeniden kurulup alınır, işaretsiz tablonun satırları bir kez alınır
                                    val alinmis = BtQuery().apply { SQL.text = "SELECT 1 FROM TBLINFO WHERE TABLE_NAME = ?"; Open(tableName) }.Found()
                                    BtQuery().apply { SQL.text = "DELETE FROM TBLINFO WHERE TABLE_NAME = ?" }.ExecSQL(tableName)
                                    val qry2 = BtQuery()
                                    qry2.btUseWebServis = true
                                    // TBLLOGINMAS is read with sirket set to "BITEK". This applies
                                    // to the sample query and the primary-key query, not to the
                                    // row fetch.
                                    if (tableName == "TBLLOGINMAS")
                                        qry2.sirket = "BITEK"
                                    // Only one row is fetched; its column type list (KolonTipList)
                                    // decides the local column types.
                                    val sql = "SELECT TOP 1 * FROM $tableName\n"

                                    qry2.SQL.text = sql
                                    qry2.Open() 
                                    while (!qry2.serviceCheck)
                                        delay(50)
                                    kullanilanMB += qry2.totalMB

                                    var crSql = "CREATE TABLE IF NOT EXISTS $tableName(\n"
                                    val qry3 = BtQuery()

                                    // A column found in the sample gets REAL when
                                    // DetayKelimeKontrol returns 0 and TEXT for 1 or -1; any other
                                    // result adds no definition. A column missing from the sample
                                    // becomes TEXT.
                                    for (j1 in arr) {

                                        if (qry2.KolonTipList().veriler.containsKey(j1)) {
                                            when (DetayKelimeKontrol(j1, qry2.KolonTipList())) {
                                                0 -> {
                                                    crSql += "$j1 REAL, \n"
                                                }
                                                1, -1 -> {
                                                    crSql += "$j1 TEXT, \n"
                                                }
                                            }

                                        } else {
                                            crSql += "$j1 TEXT, \n"
                                        }
                                    }

                                    // Five local bookkeeping columns are added to every synced
                                    // table after the server columns.
                                    crSql += "MOBIL_FLAG INTEGER, \n"
                                    crSql += "ATIKSE_KAYIT INTEGER, \n"
                                    crSql += "AKTAR_KONTROL INTEGER, \n"
                                    crSql += "AKTARILDI INTEGER, \n"
                                    crSql += "MOB_UID TEXT, \n"

                                    // length - 3 matches the three characters of the trailing ",
                                    // \n" after the last definition, so the closing parenthesis
                                    // follows a clean list.
                                    crSql = crSql.GetString(0, crSql.length - 3)
                                    crSql += ")"

                                    // işaretli tablo sunucunun kolonlarıyla yeniden kurulur; telefonun gönderilmemiş kayıtları geri yazılır
                                    val eski = "${tableName}_ESKI"
                                    // CREATE TABLE IF NOT EXISTS would keep an existing table
                                    // unchanged. So a flagged table that exists locally is first
                                    // renamed to <table>_ESKI, letting the create build it with
                                    // the current server columns.
                                    val yenidenKur = silTable == 1 && TabloLokalKontrol(tableName)
                                    // Any leftover _ESKI table is dropped first so the rename
                                    // cannot clash with it.
                                    if (yenidenKur) TransactionSQL(arrayListOf("DROP TABLE IF EXISTS $eski", "ALTER TABLE $tableName RENAME TO $eski"))
                                    qry3.SQL.text = crSql
                                    qry3.ExecSQL()
                                    if (yenidenKur) {
                                        // Only columns present in both tables are copied. For
                                        // example, new A;B;MOBIL_FLAG and old A;C;MOBIL_FLAG give
                                        // "A, MOBIL_FLAG". Rows qualify when MOBIL_FLAG is 1 and
                                        // AKTARILDI is 0 or null.
                                        val ortak = getTableColumnsStr(tableName, ';').split(';').intersect(getTableColumnsStr(eski, ';').split(';').toSet()).joinToString(", ")
                                        TransactionSQL(arrayListOf("INSERT INTO $tableName ($ortak) SELECT $ortak FROM $eski WHERE MOBIL_FLAG = 1 AND IFNULL(AKTARILDI, 0) = 0",
                                                "DROP TABLE $eski"))
                                    }

                                    // SP_PKEYS returns one row per key column, and COLUMN_NAME is
                                    // collected in key order.
                                    val primaryKeyList = ArrayList<String>()
                                    val pkeyQry = BtQuery()
                                    pkeyQry.btUseWebServis = true
                                    if (tableName == "TBLLOGINMAS")
                                        pkeyQry.sirket = "BITEK"


                                    pkeyQry.SQL.text = "EXEC SP_PKEYS $tableName"
                                    pkeyQry.Open()

                                    while (!pkeyQry.serviceCheck)
                                        delay(50)
                                    kullanilanMB += pkeyQry.totalMB

                                    if (pkeyQry.Found()) {
                                        while (!pkeyQry.EOF()) {
                                            primaryKeyList.add(pkeyQry.FieldByName("COLUMN_NAME").AsString())
                                            pkeyQry.Next()
                                        }

                                        val infoQry = BtQuery()
                                        // Values are built into the SQL text. Single quotes in
                                        // paramItems are doubled so the filter stays inside its
                                        // string literal.
                                        infoQry.SQL.text = "INSERT INTO TBLINFO(TABLE_NAME, PRIMARY_LIST, SIL_TABLE, INT_3, FIELD_LIST, STR_2) " +
                                                "VALUES('$tableName', '${primaryKeyList.toStr()}', $silTable, $silKontrol, '${
                                                    arr.toStr()
                                                }', '${paramItems.replace("'", "''")}')"

                                        infoQry.ExecSQL()
                                    } else {
                                        // No key rows means PRIMARY_LIST stays null for this
                                        // table.
                                        val infoQry = BtQuery()
                                        infoQry.SQL.text = "INSERT INTO TBLINFO(TABLE_NAME, SIL_TABLE, INT_3, FIELD_LIST, STR_2) " +
                                                "VALUES('$tableName', $silTable, $silKontrol, '${arr.toStr()}', '${paramItems.replace("'", "''")}')"

                                        infoQry.ExecSQL()
                                    }

                                    // TBLMOBFISRESIM never gets rows here. Other tables fetch rows
                                    // when the server flags them or when TBLINFO had no earlier
                                    // record; an unflagged table synced before keeps its local
                                    // rows.
                                    if (tableName != "TBLMOBFISRESIM" && (silTable == 1 || !alinmis)) { 
                                        

                                        val insertQry = BtQuery()
                                        insertQry.btUseWebServis = true
                                        // The procedure gets the table, the same ';' column list
                                        // used for arr, and the filter with its quotes doubled.
                                        // Each result row carries a KOLON value, which the loop
                                        // below appends after turning '|' into ','.
                                        insertQry.SQL.text =
                                                "EXEC [dbo].[PrgProc_MobInsertGen] '$tableName','$fieldText' ," +
                                                "'${where.replace(
                                                    "'",
                                                    "''"
                                                )}', NULL\n" 

                                        insertQry.Open() 
                                        while (!insertQry.serviceCheck)
                                            delay(50)
                                        kullanilanMB += insertQry.totalMB
                                        if (insertQry.errorCode != "0") {
                                            dbEsitleErrorKontrol = true
                                            hataEx += "$tableName Verileri Alınamadı...\n"
                                        }

                                        if (insertQry.Found()) {


                                            // The column list comes from arr, which was split from
                                            // the same fieldText sent to the procedure, so the
                                            // column order matches the values.
                                            var sqlLine = "INSERT INTO $tableName("
                                            
                                            for (str in arr)
                                                sqlLine += str + ","

                                            sqlLine = sqlLine.GetString(0, sqlLine.length - 1)
                                            sqlLine += ") VALUES \n"
                                            // An unchanged sqlLine (equal to defaultSql) marks an
                                            // empty batch; the tail check below relies on this.
                                            val defaultSql = sqlLine

                                            var sqlSayac: Int = 0

                                            // Rows are written as multi-row INSERTs of 100 rows each
                                            while (!insertQry.EOF()) {
                                                sqlLine += insertQry.FieldByName("KOLON").AsString()
                                                    .replace("|", ",") + ","
                                                // For example, 250 rows flush at the 100th and 200th
                                                // row, and the last 50 go through the tail code
                                                // after the loop.
                                                sqlSayac++

                                                if (sqlSayac == 100) {
                                                    var tmp =
                                                        "" + sqlLine.GetString(
                                                            0,
                                                            sqlLine.length - 1
                                                        )
                                                    // Quoted 'NULL' text becomes a real SQL NULL before
                                                    // the batch runs.
                                                    tmp = tmp.replace("'NULL'", "NULL")

                                                    val tmpQry = BtQuery()
                                                    tmpQry.SQL.text = tmp
                                                    tmpQry.ExecSQL()
                                                    sqlLine = defaultSql
                                                    sqlSayac = 0
                                                }


                                                insertQry.Next()
                                            }

                                            // When the row count is an exact multiple of 100,
                                            // sqlLine already equals defaultSql here and no tail
                                            // insert runs.
                                            if (sqlLine != defaultSql) {
                                                sqlLine = sqlLine.GetString(0, sqlLine.length - 1)
                                                sqlLine = sqlLine.replace("'NULL'", "NULL")
                                            }


                                            if (sqlLine != defaultSql) {
                                                val insertQry3 = BtQuery()
                                                insertQry3.SQL.text = sqlLine
                                                insertQry3.ExecSQL()

                                            }

                                        }
                                    }
                                    // servisten gelen satırlar serviste var: telefonda değişirse orada güncellenir (ATIKSE_KAYIT 1)
                                    BtQuery().apply { SQL.text = "UPDATE $tableName SET ATIKSE_KAYIT = 1 WHERE ATIKSE_KAYIT IS NULL" }.ExecSQL()


                                } catch (ex: Exception) {
                                    // A failure is recorded for this table only; the other
                                    // coroutines go on.
                                    dbEsitleErrorKontrol = true
                                    hataEx += "$tableName: ${ex.message}\n"
                                } finally {
                                    tableCount++

                                }
                                // Placed after the try block, so each coroutine advances the
                                // progress bar exactly once, whether it succeeded or failed.
                                if (appContext != null) {
                                    (appContext as BtAltForm).PercentProgressUpdate()
                                }
                            }
                            
                            // The 100 ms gap spaces out the launches before the cursor moves to
                            // the next table.
                            delay(100)
                            qry.Next()
                            j++

                        }

                        // Wait until every table coroutine has started and then finished
                        while (corList.size != count)
                            delay(50)

                        // A launched coroutine's scope stops being active once its body has
                        // completed, so this loop ends when every table coroutine is done.
                        while (corList.any { it.isActive })
                            delay(50)




                        // Launched only after all table coroutines have finished, so the tables it
                        // reads columns from and writes into have already been set up.
                        GlobalScope.launch {

                            try {
                                corList.add(this)


                                // Fixed local schema; it is not derived from the server like the
                                // tables above.
                                val sipKontrol =
                                        "CREATE TABLE IF NOT EXISTS TBLMOBSIPARISHAREKET (\n" +
                                        "BELGE_NO TEXT,\n" +
                                        "EVRAK_NO TEXT,\n" +
                                        "ACIKLAMA TEXT,\n" +
                                        "TESLIM_TARIHI TEXT,\n" +
                                        "STOK_KODU TEXT,\n" +
                                        "STOK_KODU_RECID INTEGER,\n" +
                                        "STOK_ADI TEXT,\n" +
                                        "STOK_YAZILAN_ISIM TEXT,\n" +
                                        "BAGLANTI_MIKTAR REAL,\n" +
                                        "TESLIM_MIKTAR REAL,\n" +
                                        "KALAN REAL,\n" +
                                        "KAYIT_MIKTAR REAL,\n" +
                                        "STOK_BAKIYE REAL,\n" +
                                        "DEPO_BAKIYE REAL,\n" +
                                        "SEVK_EMRI_MIKTAR REAL,\n" +
                                        "TARIH TEXT,\n" +
                                        "BAGLANTI_FIYAT REAL,\n" +
                                        "O_FATISK1 REAL,\n" +
                                        "O_FATISK2 REAL,\n" +
                                        "O_FATISK3 REAL,\n" +
                                        "STOK_UYGULANAN_ISKONTO REAL,\n" +
                                        "VADE_GUNU INTEGER,\n" +
                                        "VADE_TARIHI TEXT,\n" +
                                        "KAYIT_NO INTEGER,\n" +
                                        "BELGE_LIST_NO INTEGER,\n" +
                                        "CARI_KODU TEXT,\n" +
                                        "CARI_ADI TEXT,\n" +
                                        "SUBE_KODU INTEGER,\n" +
                                        "DOV_TIP INTEGER,\n" +
                                        "BELGE_TIPI INTEGER\n" +
                                        ")\n"

                                val createQry2 = BtQuery()
                                createQry2.SQL.text = sipKontrol
                                createQry2.ExecSQL()
                                // Emptied on every run so the refill does not pile up onto old
                                // rows.
                                BtQuery().apply { SQL.text = "DELETE FROM TBLMOBSIPARISHAREKET" }.ExecSQL()

                                // The local table's own columns drive both the procedure call and
                                // the INSERT column list, so values and columns line up.
                                val siparisKolonlar = getTableColumnsStr(
                                        "TBLMOBSIPARISHAREKET",
                                        ';'
                                )

                                var cols = siparisKolonlar.replace(";", ",")

                                val siparisQry = BtQuery()
                                siparisQry.btUseWebServis = true
                                // The third argument is NULL, so no row filter is passed.
                                siparisQry.SQL.text =
                                        "EXEC [PrgProc_MobInsertGen] 'PRG_VIEW_MOBSIPARISHAREKET', '${siparisKolonlar}', NULL"
                                siparisQry.Open()

                                while (!siparisQry.serviceCheck)
                                    delay(50)
                                kullanilanMB += siparisQry.totalMB


                                if (siparisQry.Found()) {

                                    var defaultSql = "INSERT INTO TBLMOBSIPARISHAREKET(${cols}) VALUES"
                                    var sqlLine = defaultSql

                                    val count = siparisQry.RecordCount()
                                    for (j in 0 until count) {

                                        sqlLine += siparisQry.FieldByName("KOLON").AsString()
                                            .replace("|", ",") + ","

                                        // A batch flushes when j is a nonzero multiple of 100. For
                                        // 250 rows, the flush at j=100 holds rows 0 to 100 (101
                                        // rows), the flush at j=200 holds 100 rows, and the tail
                                        // holds 49.
                                        if (j % 100 == 0 && j != 0) {

                                            sqlLine = sqlLine.GetString(
                                                    0,
                                                    sqlLine.length - 1
                                            )
                                            sqlLine = sqlLine.replace("'NULL'", "NULL")

                                            val tmpQry = BtQuery()
                                            tmpQry.SQL.text = sqlLine
                                            tmpQry.ExecSQL()
                                            tmpQry.Close()
                                            sqlLine = defaultSql

                                        }

                                        siparisQry.Next()
                                    }

                                    if (sqlLine != defaultSql) {
                                        sqlLine = sqlLine.GetString(
                                                0,
                                                sqlLine.length - 1
                                        )
                                        sqlLine = sqlLine.replace("'NULL'", "NULL")

                                        val tmpQry = BtQuery()
                                        tmpQry.SQL.text = sqlLine
                                        tmpQry.ExecSQL()
                                        tmpQry.Close()

                                    }



                                    // Collects the record numbers of order lines whose BELGE_TIPI
                                    // is 21 or 22.
                                    val sipNoQry = BtQuery()
                                    sipNoQry.SQL.text =
                                            "SELECT BELGE_TIPI, KAYIT_NO FROM TBLMOBSIPARISHAREKET WHERE BELGE_TIPI IN (21, 22)"
                                    sipNoQry.Open() 

                                    if (sipNoQry.Found()) {

                                        var arr = ""
                                        // Despite its name, belgeTipi holds a table name, taken
                                        // from BelgeTabloInfo(0, 21).rec_KALEMBILGI_TABLO, and it
                                        // is used directly in the SQL below.
                                        val belgeTipi = BelgeTabloInfo(
                                                0,
                                                21
                                        ).rec_KALEMBILGI_TABLO

                                        for (j in 0 until sipNoQry.RecordCount())
                                        {
                                            // Builds a list such as "5,9,12,". Each use drops the
                                            // trailing comma with GetString.
                                            arr += "${sipNoQry.FieldByName("KAYIT_NO").AsInteger()},"
                                            sipNoQry.Next()
                                        }

                                        val belgeKolonlar = getTableColumnsStr(
                                                belgeTipi,
                                                ';'
                                        )
                                        cols = belgeKolonlar.replace(";", ",")

                                        // With no matching order lines the detail refresh is
                                        // skipped.
                                        if (arr.length > 0) {
                                            // aynı sipariş satırları bir kez bulunur
                                            BtQuery().apply { SQL.text = "DELETE FROM $belgeTipi WHERE REC_NO IN (${arr.GetString(0, arr.length - 1)}) AND IFNULL(MOBIL_FLAG, 0) <> 1" }.ExecSQL()
                                            val sipArrQry = BtQuery()
                                            sipArrQry.btUseWebServis = true


                                            // The filter limits the fetch to the REC_NO values
                                            // collected above.
                                            sipArrQry.SQL.text =
                                                    "EXEC [PrgProc_MobInsertGen] '${belgeTipi}', '${
                                                        belgeKolonlar
                                                    }', 'REC_NO IN (${arr.GetString(0, arr.length - 1)})'"


                                            sipArrQry.Open()
                                            while (!sipArrQry.serviceCheck)
                                                delay(50)
                                            kullanilanMB += sipArrQry.totalMB

                                            if (sipArrQry.Found()) {

                                                defaultSql =
                                                        "INSERT INTO ${belgeTipi}(${cols}) VALUES"
                                                sqlLine = defaultSql

                                                val sipCount = sipArrQry.RecordCount()
                                                for (j in 0 until sipCount) {
                                                    sqlLine += sipArrQry.FieldByName("KOLON")
                                                        .AsString().replace("|", ",") + ","

                                                    if (j % 100 == 0 && j != 0) {

                                                        sqlLine = sqlLine.GetString(
                                                                0,
                                                                sqlLine.length - 1
                                                        )
                                                        sqlLine = sqlLine.replace(
                                                                "'NULL'",
                                                                "NULL"
                                                        )

                                                        val tmpQry = BtQuery()
                                                        tmpQry.SQL.text = sqlLine
                                                        tmpQry.ExecSQL()
                                                        tmpQry.Close()
                                                        sqlLine = defaultSql
                                                    }

                                                    sipArrQry.Next()
                                                }

                                                if (sqlLine != defaultSql) { 

                                                    var tail = ""

                                                    sqlLine = sqlLine.GetString(
                                                        0,
                                                        sqlLine.length - 1
                                                    )
                                                    tail = sqlLine.replace("'NULL'", "NULL")

                                                    val tmpQry = BtQuery()
                                                    tmpQry.SQL.text = tail
                                                    tmpQry.ExecSQL()
                                                    tmpQry.Close()
                                                }


                                            }

                                        }
                                    }

                                    sipNoQry.Close()
                                    siparisQry.Close()
                                }
                            } catch (ex: Exception) {
                                dbEsitleErrorKontrol = true
                                hataEx += "TBLMOBSIPARISHAREKET: ${ex.message}\n"
                            } finally {
                                tableCount++

                            }
                            if (appContext != null) {
                                (appContext as BtAltForm).PercentProgressUpdate()
                            }
                        }
                        
                        delay(100)


                        // Runs only when rec_CRM is set, which matches the extra step counted in
                        // totalCount.
                        if (kayit.rec_CRM)
                        {
                            GlobalScope.launch {

                                try {

                                    corList.add(this)

                                    // Columns come from the local TBLCARIHR, so its schema defines
                                    // both the fetch and the INSERT.
                                    val cariKolonlar = getTableColumnsStr("TBLCARIHR", ';')
                                    val cariCols = cariKolonlar.replace(
                                                ";",
                                                ","
                                            )
                                    val cariHrQry = BtQuery()
                                    cariHrQry.btUseWebServis = true
                                    // The filter keeps only entries whose account code, looked up
                                    // in TBLCARISB through CARI_KODU_RECID, appears in
                                    // TBLCRM_KAYIT.
                                    cariHrQry.SQL.text =
                                            "EXEC [PrgProc_MobInsertGen] 'TBLCARIHR', '${cariKolonlar}', " +
                                            "'(SELECT CARI_KODU FROM TBLCARISB WHERE REC_NO = CARI_KODU_RECID) IN (SELECT CARI_KODU FROM TBLCRM_KAYIT)'"
                                    cariHrQry.Open()

                                    while (!cariHrQry.serviceCheck)
                                        delay(50)
                                    kullanilanMB += cariHrQry.totalMB

                                    if (cariHrQry.Found()) {

                                        var defaultSql = "INSERT INTO TBLCARIHR(${cariCols}) VALUES"
                                        var sqlLine = defaultSql

                                        val count = cariHrQry.RecordCount()
                                        for (j in 0 until count) {

                                            sqlLine += cariHrQry.FieldByName("KOLON").AsString()
                                                .replace("|", ",") + ","

                                            if (j % 100 == 0 && j != 0) {

                                                var tail =
                                                    "" + sqlLine.GetString(
                                                        0,
                                                        sqlLine.length - 1
                                                    )
                                                tail = tail.replace("'NULL'", "NULL")

                                                val tmpQry = BtQuery()
                                                tmpQry.SQL.text = tail
                                                tmpQry.ExecSQL()
                                                tmpQry.Close()
                                                sqlLine = defaultSql

                                            }

                                            cariHrQry.Next()
                                        }

                                        if (sqlLine != defaultSql) {

                                            var tail = ""

                                            tail = sqlLine.GetString(
                                                0,
                                                sqlLine.length - 1
                                            )
                                            tail = tail.replace("'NULL'", "NULL")

                                            val tmpQry = BtQuery()
                                            tmpQry.SQL.text = tail
                                            tmpQry.ExecSQL()
                                            tmpQry.Close()

                                        }

                                    }
                                } catch (ex: Exception) {
                                    dbEsitleErrorKontrol = true
                                    hataEx += "TBLCARIHR: ${ex.message}\n"
                                } finally {
                                    tableCount++

                                }
                                if (appContext != null) {
                                    (appContext as BtAltForm).PercentProgressUpdate()
                                }
                            }
                            
                            delay(100)
                        }



                        // corList still holds the table coroutines, so the expected size is count
                        // plus the order step plus the optional CRM step. For example, 20 tables
                        // with CRM give 22.
                        while (corList.size != count + if (kayit.rec_CRM) 2 else 1)
                            delay(50)

                        while (corList.any { it.isActive })
                            delay(50)


                        // Cleared so nothing from this run stays registered after the waits above.
                        corList.clear()

                        // Stores the server time when it was read. Otherwise the device's local
                        // time in "yyyy-MM-dd HH:mm:ss" is used, under a key that ends with
                        // appSirket.
                        if (serverTime.length > 0)
                            VeriKaydetString(serverTime, "Son_DB_Guncelleme_${appInfo.appSirket}")
                        else {
                            val calendar = Calendar.getInstance()
                            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            val tarih = sdf.format(calendar.time)
                            VeriKaydetString(tarih, "Son_DB_Guncelleme_${appInfo.appSirket}")
                        }
                    }

                    islemLog = "Veri Tabanı Sıfırlama İşlemi"

                    // Measured across the whole run, including the table coroutines, because the
                    // waits above finish before this point.
                    val timeTaken = System.currentTimeMillis() - start_time

                    // Rounds the summed transfer size to four decimals, half up. For example,
                    // 1.23456 becomes 1.2346.
                    val bd = BigDecimal(kullanilanMB.toString()).setScale(4, BigDecimal.ROUND_HALF_UP)

                    // When any step set the error flag, the message uses the failure wording and
                    // lists the gathered hataEx lines.
                    var str = if (dbEsitleErrorKontrol) "DB Kurulumu Tamamlanamadı...\n$hataEx" else "DB Kurulumu Tamamlandı...\n"

                    // Formats the elapsed time as minutes and remaining seconds. For example,
                    // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05";
                    // minutes are not capped at 59.
                    str += "Geçen Süre: ${
                        String.format(
                            "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(timeTaken),
                            TimeUnit.MILLISECONDS.toSeconds(timeTaken) -
                                    TimeUnit.MINUTES.toSeconds(
                                        TimeUnit.MILLISECONDS.toMinutes(
                                            timeTaken
                                        )
                                    )
                        )
                    }\n"

                    str += "Kullanılan MB: ${bd} MB\n"
                    str += "${appInfo.appSirket} Toplam Kayıt Sayısı: ${GetDBRecordCount()}" 

                    if (appContext != null) {
                        (appContext as BtAltForm).ProgressStop()
                    }

                    (appContext as BtAltForm).ToastMessage(str)
                }
            } catch (ex: Exception) {
                if (appContext != null) {
                    (appContext as BtAltForm).ProgressStop()
                    (appContext as BtAltForm).ToastMessage("DB Kurulumu Tamamlanamadı...\n${ex.message}")
                }
            } finally {
                // Always runs, so a loop waiting on dbServiceCheck resumes whether setup succeeded
                // or failed.
                dbServiceCheck = true    
            }
        }.start()
    }
