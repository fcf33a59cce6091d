/*
 * A query object that runs SQL with ? parameters in one of two ways. It can use a local SQLite
 * database, with one open connection kept per file path, or send an HTTP POST to a web service
 * that answers with JSON columns, types and rows. Either way, every result row is copied into
 * memory as strings, First and Next move over that copy, and fields are read through BtField. To
 * write, call Insert or Edit, set fields, then call Post, which writes to the table named after
 * FROM. Open and Close clear the copy and any pending values, so a write must be posted before the
 * next Open.
 */
package com.obvatia.bitekmobil

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

const val VARSAYILAN_CENTER_SERVICE_URL = "http://centerservice.example/WebServicesASMX/CenterService.asmx"

// merkez servisin adresi: "CenterServiceURL" ayarı, yoksa varsayılan
fun CenterServiceURL(): String = KayitliVeriString("CenterServiceURL").ifEmpty { VARSAYILAN_CENTER_SERVICE_URL }

// uygulamanın yerel veritabanı: şirket adıyla, şirket yoksa "AtikERP"
fun VeriTabaniAdi(): String = appInfo.appSirket.ifEmpty { "AtikERP" }

/**
 * The cache is keyed by full file path and shared by all threads; VeriTabani reads and fills it
 * only under the lock.
 */
private val veriTabanlari = HashMap<String, SQLiteDatabase>()

fun VeriTabani(ad: String = VeriTabaniAdi()): SQLiteDatabase {
    // Uses the application context, so the cached connection does not keep any single screen
    // alive.
    val context = appContext!!.applicationContext
    val yol = context.getDatabasePath("$ad.db").path
    synchronized(veriTabanlari) {
        // An open cached connection is returned, so every query on the same file shares it. A
        // connection that was closed is replaced by opening the file again.
        veriTabanlari[yol]?.let { if (it.isOpen) return it }
        val db = context.openOrCreateDatabase("$ad.db", Context.MODE_PRIVATE, null)
        veriTabanlari[yol] = db
        return db
    }
}

// sorgunun SQL metni
class TBtSQL {
    @JvmField var text: String = ""
    fun setText(metin: String) { text = metin }
    fun getText(): String = text
    var Text: String
        @JvmName("getTextAlias") get() = text
        @JvmName("setTextAlias") set(deger) { text = deger }
    /**
     * Joins lines with a newline. For example, Add("SELECT *") and then Add("FROM T") gives
     * "SELECT *\nFROM T".
     */
    fun Add(satir: String) { text = if (text.isEmpty()) satir else text + "\n" + satir }
    fun Clear() { text = "" }
}

// kolon adı -> kolon tipi ("int", "decimal", "varchar", "datetime" ...)
class TKolonTipList {
    /**
     * The LinkedHashMap keeps the columns in query order.
     */
    val veriler: MutableMap<String, String?> = LinkedHashMap()
}

// bir alanın değeri; ValueByParam'dan gelince parametre satırının değer kolonlarını okur
class BtField(private val query: BtQuery, private val alanAdi: String, private val satir: Int = -1) {
    /**
     * Two modes. With satir < 0 it reads the query's current field, including values set but not
     * yet posted. With a row index it reads that row's column, and if that is null or empty it
     * falls back to VALUE_FLT in the same row.
     */
    private fun deger(): String? =
            if (satir < 0) query.alanDegeri(alanAdi)
            else query.satirDegeri(satir, alanAdi).takeUnless { it.isNullOrEmpty() } ?: query.satirDegeri(satir, "VALUE_FLT")

    fun AsString(): String = deger() ?: ""
    /**
     * In row mode, AsText reads VALUE_TEXT instead of the requested column.
     */
    fun AsText(): String = (if (satir < 0) query.alanDegeri(alanAdi) else query.satirDegeri(satir, "VALUE_TEXT")) ?: ""
    /**
     * Parses the value as a double and then cuts off the fraction, so "12.9" gives 12 and "-1.5"
     * gives -1. A null or unparsable value gives 0.
     */
    fun AsInteger(): Int = deger()?.trim()?.toDoubleOrNull()?.toInt() ?: 0
    fun AsFloat(): Double = deger()?.trim()?.toDoubleOrNull() ?: 0.0
    fun AsVariant(): Any? = deger()
    /**
     * Also true when the field is not in the query at all.
     */
    fun IsNull(): Boolean = deger() == null

    /**
     * The setters only record the value; nothing is written until Post.
     */
    fun setAsString(deger: String?) = query.alanYaz(alanAdi, deger)
    fun setAsInteger(deger: Int) = query.alanYaz(alanAdi, deger)
    fun setAsFloat(deger: Double) = query.alanYaz(alanAdi, deger)

    var AsString: String
        @JvmName("getAsStringProp") get() = AsString()
        @JvmName("setAsStringProp") set(deger) = setAsString(deger)
    var AsInteger: Int
        @JvmName("getAsIntegerProp") get() = AsInteger()
        @JvmName("setAsIntegerProp") set(deger) = setAsInteger(deger)
    var AsFloat: Double
        @JvmName("getAsFloatProp") get() = AsFloat()
        @JvmName("setAsFloatProp") set(deger) = setAsFloat(deger)
}

// SQL sorgusu. Yerel biçim: uygulamanın SQLite veritabanında çalışır (Insert/Edit/Post/Delete ile kayıt yazar).
// Web servis biçimi: SQL, şirket ve kullanıcı ile servise gönderilir, dönen satırlar okunur.
class BtQuery(private val veriTabaniAdi: String = "") {
    @JvmField val SQL = TBtSQL()
    fun getSQL() = SQL
    val sql get() = SQL

    @JvmField var btUseWebServis = false
    fun setBtUseWebServis(deger: Boolean) { btUseWebServis = deger }
    /**
     * The capitalised properties are aliases of the same fields. Their setters get other JVM names
     * so they do not clash with the explicit set functions.
     */
    var BtUseWebServis: Boolean
        get() = btUseWebServis
        @JvmName("setBtUseWebServisAlias") set(deger) { btUseWebServis = deger }
    @JvmField var centerServiceDB = false
    fun setCenterServiceDB(deger: Boolean) { centerServiceDB = deger }
    @JvmField var sirket = ""
    fun setSirket(deger: String) { sirket = deger }
    var Sirket: String
        get() = sirket
        @JvmName("setSirketAlias") set(deger) { sirket = deger }
    @JvmField var kullAdi = ""
    fun setKullAdi(deger: String) { kullAdi = deger }
    @JvmField var decrypted = false
    @JvmField var SoapMethod = false
    var soapMethod: Boolean
        get() = SoapMethod
        set(deger) { SoapMethod = deger }

    /**
     * Set to false when Open starts and to true only when it finishes without an exception, so
     * another thread can poll it.
     */
    @Volatile @JvmField var serviceCheck = false
    fun getServiceCheck() = serviceCheck
    @get:JvmName("getServiceCheckAlias") val ServiceCheck get() = serviceCheck
    @JvmField var errorCode = ""
    fun getErrorCode() = errorCode
    @get:JvmName("getErrorCodeAlias") val ErrorCode get() = errorCode
    @JvmField var totalMB = 0.0
    fun getTotalMB() = totalMB
    @get:JvmName("getTotalMBAlias") val TotalMB get() = totalMB
    @JvmField var webServiceTime = 0L
    fun getWebServiceTime() = webServiceTime
    @get:JvmName("getWebServiceTimeAlias") val WebServiceTime get() = webServiceTime

    // -1 gezinme, 0 düzenleme (Edit), 1 ekleme (Insert); -2 web serviste belge tamamlama
    @JvmField var mode = -1
    // son eklenen kaydın REC_NO'su (tabloda REC_NO yoksa rowid)
    @JvmField var btTableIdentity = 0
    fun getBtTableIdentity() = btTableIdentity

    @JvmField val kolonListe = ArrayList<String>()
    private val kolonlar = ArrayList<String>()
    private val tipler = ArrayList<String?>()
    private val satirlar = ArrayList<Array<String?>>()
    /**
     * The SQLite type codes of each local row. This list stays empty for web service results.
     */
    private val satirTipleri = ArrayList<IntArray>()
    private var parametreler: Array<String?> = arrayOf()
    /**
     * Values waiting to be posted, keyed by the column name as the query spells it.
     */
    private val degisenler = LinkedHashMap<String, Any?>()
    /**
     * The index of the current row in the in-memory copy.
     */
    private var recNo = 0

    private fun db() = VeriTabani(veriTabaniAdi.ifEmpty { VeriTabaniAdi() })

    fun Open(vararg degerler: Any?) {
        serviceCheck = false
        // Close gezinmeye döner; servis formu çağıranın verdiği mode'u taşır (-2 belge tamamlama)
        val istenenMode = mode
        Close()
        // Each parameter is turned into text with toString; null stays null.
        parametreler = degerler.map { it?.toString() }.toTypedArray()
        if (btUseWebServis) {
            ServisAc(istenenMode)
        } else {
            if (Regex("^\\s*(SELECT|WITH|PRAGMA)\\b", RegexOption.IGNORE_CASE).containsMatchIn(SQL.text))
                db().rawQuery(SQL.text, parametreler).use { oku(it) }
            else
                db().execSQL(SQL.text, parametreler)
            // Set only when the statement ran without throwing.
            errorCode = "0"
        }
        serviceCheck = true
    }

    fun ExecSQL(vararg degerler: Any?) {
        // In web mode this goes through Open and replaces the copy. The local path below keeps the
        // previous rows, row index and mode.
        if (btUseWebServis) { Open(*degerler); return }
        db().execSQL(SQL.text, degerler.map { it?.toString() }.toTypedArray())
        errorCode = "0"
        serviceCheck = true
    }

    // yedek veritabanında çalıştırır; orada tablo yoksa atlanır
    fun ExecSQL2() {
        // Any exception is swallowed, and errorCode and serviceCheck keep whatever values they had
        // before.
        try { ExecSQL() } catch (e: Exception) { }
    }

    fun Close() {
        kolonListe.clear(); kolonlar.clear(); tipler.clear()
        satirlar.clear(); satirTipleri.clear(); degisenler.clear()
        recNo = 0
        // Close always ends in browsing mode; Open saves the caller's mode before calling it.
        mode = -1
    }

    private fun oku(c: Cursor) {
        kolonlar.addAll(c.columnNames)
        kolonListe.addAll(kolonlar)
        while (c.moveToNext()) {
            val tip = IntArray(kolonlar.size) { c.getType(it) }
            satirlar.add(Array(kolonlar.size) {
                when (tip[it]) {
                    Cursor.FIELD_TYPE_NULL -> null
                    // A whole double below 1e15 is printed without decimals, so 5.0 gives "5".
                    // Other values are printed as plain decimals, so 2.5 gives "2.5".
                    Cursor.FIELD_TYPE_FLOAT -> c.getDouble(it).let { d ->
                        if (d == Math.rint(d) && Math.abs(d) < 1e15) d.toLong().toString() else BigDecimal.valueOf(d).toPlainString()
                    }
                    // A blob becomes uppercase hex with two characters per byte, so the bytes 0x0A
                    // and 0xFF give "0AFF".
                    Cursor.FIELD_TYPE_BLOB -> c.getBlob(it).joinToString("") { b -> "%02X".format(b) }
                    else -> c.getString(it)
                }
            })
            satirTipleri.add(tip)
        }
    }

    /**
     * centerServiceDB wins. Otherwise the LOKAL SERVIS2 setting chooses the second local URL over
     * the first.
     */
    private fun ServisUrl(): String = when {
        centerServiceDB -> CenterServiceURL()
        KayitliVeriBool("LOKAL SERVIS2") -> KayitliVeriString("LocalServiceURL2")
        else -> KayitliVeriString("LocalServiceURL")
    }

    // servis yalnız SQL metni alır: tırnak dışındaki her ? yerine sıradaki parametre, tırnakları ikilenmiş metin olarak
    private fun ServisSQL(): String {
        var i = 0
        // The regex matches quoted literals, including doubled quotes, as well as bare ?, and
        // literals are returned unchanged. So "A = ? AND B = '?'" with the parameter O'K becomes
        // "A = 'O''K' AND B = '?'". A null parameter becomes NULL, and any ? beyond the supplied
        // parameters stays as it is.
        return Regex("'(?:[^']|'')*'|\\?").replace(SQL.text) { m ->
            if (m.value != "?" || i >= parametreler.size) m.value
            else parametreler[i++]?.let { "'" + it.replace("'", "''") + "'" } ?: "NULL"
        }
    }

    private fun ServisAc(mode: Int) {
        val baslangic = System.currentTimeMillis()
        try {
            val baglanti = URL(ServisUrl()).openConnection() as HttpURLConnection
            baglanti.requestMethod = "POST"
            baglanti.doOutput = true
            baglanti.connectTimeout = 10000
            baglanti.readTimeout = 60000
            baglanti.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            // The form fields are sent URL-encoded. mode is sent as the number the caller set, for
            // example -2 when completing a document.
            val govde = "sirket=" + URLEncoder.encode(sirket, "UTF-8") +
                    "&kullanici=" + URLEncoder.encode(kullAdi, "UTF-8") +
                    "&mode=" + mode +
                    "&sql=" + URLEncoder.encode(ServisSQL(), "UTF-8")
            baglanti.outputStream.use { it.write(govde.toByteArray(Charsets.UTF_8)) }
            // The whole response is read as UTF-8 and parsed as JSON. A failure at any step lands
            // in the catch with errorCode "-1", keeping whatever columns or rows were added before
            // it.
            val cevap = JSONObject(baglanti.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
            baglanti.disconnect()
            // A response without ErrorCode also reads as "-1".
            errorCode = cevap.optString("ErrorCode", "-1")
            totalMB = cevap.optString("totalMB", "0").toDoubleOrNull() ?: 0.0
            val json = cevap.optJSONArray("Kolonlar")
            val tipJson = cevap.optJSONArray("Tipler")
            for (i in 0 until (json?.length() ?: 0)) {
                kolonlar.add(json!!.getString(i))
                // A column's type is null when the Tipler array is missing or holds null at that
                // position.
                tipler.add(if (tipJson == null || tipJson.isNull(i)) null else tipJson.getString(i))
            }
            kolonListe.addAll(kolonlar)
            val satirJson = cevap.optJSONArray("Satirlar")
            for (i in 0 until (satirJson?.length() ?: 0)) {
                val satir = satirJson!!.getJSONArray(i)
                // Each row array is as long as its JSON row, not as the column count; a missing
                // column reads as null through satirDegeri's bounds check.
                satirlar.add(Array(satir.length()) { if (satir.isNull(it)) null else satir.getString(it) })
            }
        } catch (e: Exception) {
            errorCode = "-1"
        }
        // The elapsed time is recorded even when the call fails.
        webServiceTime = System.currentTimeMillis() - baslangic
    }

    fun Found(): Boolean = satirlar.isNotEmpty()
    fun RecordCount(): Int = satirlar.size
    /**
     * Moving to another row drops any values that were not posted and returns to browsing mode.
     */
    fun First() { recNo = 0; mode = -1; degisenler.clear() }
    fun Next() { recNo++; mode = -1; degisenler.clear() }
    fun EOF(): Boolean = recNo >= satirlar.size
    fun Fields(): ArrayList<String> = ArrayList(kolonlar)

    /**
     * Column names match without regard to case, and the first match is used; -1 means the column
     * is not in the query.
     */
    private fun kolon(alanAdi: String) = kolonlar.indexOfFirst { it.equals(alanAdi, ignoreCase = true) }

    internal fun satirDegeri(satir: Int, alanAdi: String): String? {
        val k = kolon(alanAdi)
        if (k < 0 || satir < 0 || satir >= satirlar.size) return null
        return satirlar[satir][k]
    }

    // düzenlenen kayıtta yazılan değer, yoksa geçerli satırın değeri
    internal fun alanDegeri(alanAdi: String): String? {
        val k = kolon(alanAdi)
        if (k < 0) return null
        // A pending value counts only in Edit or Insert mode. In Insert mode a field that was not
        // set reads as null instead of taking the current row's value.
        if (mode >= 0 && degisenler.containsKey(kolonlar[k])) return degisenler[kolonlar[k]]?.toString()
        if (mode == 1) return null
        return satirDegeri(recNo, alanAdi)
    }

    // sorguda olmayan alan yazılmaz
    internal fun alanYaz(alanAdi: String, deger: Any?) {
        val k = kolon(alanAdi)
        // The value is stored under the query's spelling of the column name, so setting "rec_no"
        // is stored as REC_NO when the query returns REC_NO. Post uses these keys as the column
        // names it writes.
        if (k >= 0) degisenler[kolonlar[k]] = deger
    }

    fun FieldByName(alanAdi: String) = BtField(this, alanAdi)
    fun getFieldByName(alanAdi: String): String = alanDegeri(alanAdi) ?: ""
    fun FieldIsNull(alanAdi: String): Boolean = alanDegeri(alanAdi) == null

    // PARAM kolonu verilen parametre olan satırın değeri
    fun ValueByParam(parametre: String): BtField {
        // This takes the first row whose PARAM equals the argument, ignoring case. When no row
        // matches, or the query has no PARAM column, the index is satirlar.size, which is out of
        // range, so the field reads as null and AsString gives "".
        val p = kolon("PARAM")
        // bulunamayan parametre boş okunur (geçerli satırın değeri değil)
        return BtField(this, "VALUE_STR", satirlar.indexOfFirst { p >= 0 && it[p].equals(parametre, ignoreCase = true) }.let { if (it < 0) satirlar.size else it })
    }

    fun KolonTipList(): TKolonTipList {
        val liste = TKolonTipList()
        for (i in kolonlar.indices) {
            // Web mode uses the types sent by the service. Local mode uses the first row's SQLite
            // types, naming them "int", "Float" or "string", and an empty result leaves every type
            // null.
            liste.veriler[kolonlar[i]] = if (btUseWebServis) tipler.getOrNull(i)
            else when (satirTipleri.firstOrNull()?.get(i)) { Cursor.FIELD_TYPE_INTEGER -> "int"; Cursor.FIELD_TYPE_FLOAT -> "Float"; Cursor.FIELD_TYPE_STRING -> "string"; else -> null }
        }
        return liste
    }

    // 0 yok, 1 tamsayı, 2 ondalık, 3 metin
    fun GetFieldType(alanAdi: String): Int {
        val k = kolon(alanAdi)
        if (k < 0) return 0
        // When DetayKelimeKontrol returns 0, the column's type text decides: text containing "int"
        // gives 1, anything else gives 2. Any other result gives 3.
        if (btUseWebServis) return when (DetayKelimeKontrol(kolonlar[k], KolonTipList())) {
            0 -> if (tipler[k]!!.contains("int", ignoreCase = true)) 1 else 2
            else -> 3
        }
        // Local mode returns the SQLite type code of the current row, clamped to the last row.
        // Cursor's codes 0 (null), 1 (integer), 2 (float) and 3 (string) line up with this
        // method's numbering. An empty result makes the index -1, so the method returns 0.
        return satirTipleri.getOrNull(recNo.coerceAtMost(satirTipleri.size - 1))?.get(k) ?: 0
    }

    /**
     * Both Insert and Edit start with no pending values.
     */
    fun Insert() { mode = 1; degisenler.clear() }
    fun Edit() { mode = 0; degisenler.clear() }

    private fun tablo(): String =
            Regex("\\bFROM\\s+([\\w\\[\\]\\.]+)", RegexOption.IGNORE_CASE).find(SQL.text)!!.groupValues[1]

    // sorgunun satırlarının rowid'leri, satırlarla aynı sırada
    private fun rowidler(): List<Long> {
        val m = Regex("\\bFROM\\s", RegexOption.IGNORE_CASE).find(SQL.text)!!
        val liste = ArrayList<Long>()
        // Runs the query again from its FROM onwards with the same parameters, selecting rowid.
        // For example, "SELECT A FROM T WHERE B = ?" becomes "SELECT rowid FROM T WHERE B = ?".
        // Entry i is then used as the rowid of row i in the copy.
        db().rawQuery("SELECT rowid " + SQL.text.substring(m.range.first), parametreler).use { while (it.moveToNext()) liste.add(it.getLong(0)) }
        return liste
    }

    fun Post() {
        // Does nothing in web mode or while browsing.
        if (btUseWebServis || mode < 0) return
        val cv = ContentValues()
        // Int and Double values are stored as numbers; every other value is stored as its text.
        for ((alan, deger) in degisenler) when (deger) {
            null -> cv.putNull(alan)
            is Int -> cv.put(alan, deger)
            is Double -> cv.put(alan, deger)
            else -> cv.put(alan, deger.toString())
        }
        val tablo = tablo()
        // telefonda yazılan kayıt servise gidecek (MOBIL_FLAG 1, AKTARILDI 0); yeni kayıt orada eklenir (ATIKSE_KAYIT 0)
        if (tabloKolonlari(db(), tablo).any { it.equals("MOBIL_FLAG", true) }) {
            cv.put("MOBIL_FLAG", 1)
            cv.put("AKTARILDI", 0)
            if (mode == 1) cv.put("ATIKSE_KAYIT", 0)
        }
        if (mode == 1) {
            val recNoVar = tabloKolonlari(db(), tablo).any { it.equals("REC_NO", true) }
            // A REC_NO that was not set becomes MAX + 1, so a table whose highest REC_NO is 41
            // gets 42 and an empty table gets 1. The new number is written back to the pending
            // values, so FieldByName("REC_NO") returns it after Post.
            if (recNoVar && cv.getAsString("REC_NO").isNullOrEmpty()) {
                db().rawQuery("SELECT IFNULL(MAX(REC_NO), 0) + 1 FROM $tablo", null).use { it.moveToFirst(); cv.put("REC_NO", it.getInt(0)) }
                degisenler["REC_NO"] = cv.getAsInteger("REC_NO")
            }
            // insertOrThrow throws when the insert fails, for example on a constraint, so nothing
            // below it runs.
            val rowid = db().insertOrThrow(tablo, null, cv)
            // Holds REC_NO when the table has that column, and the SQLite rowid otherwise.
            btTableIdentity = if (recNoVar) (cv.get("REC_NO").toString().toDoubleOrNull()?.toInt() ?: 0) else rowid.toInt()
        } else if (cv.size() > 0 && recNo < satirlar.size) {
            // Updates only the current row, found by its position recNo in the fresh rowid list.
            db().update(tablo, cv, "rowid = ?", arrayOf(rowidler()[recNo].toString()))
            // The copy is patched so that reads after Post show the new values. The flag columns
            // added above are not part of the pending values, so they are not patched.
            for ((alan, deger) in degisenler) satirlar[recNo][kolon(alan)] = deger?.toString()
            // Pending values are cleared but the mode stays Edit, so later setters and another
            // Post write again.
            degisenler.clear()
        }
    }

    // sorgunun seçtiği kayıtları siler
    fun Delete() {
        if (btUseWebServis || satirlar.isEmpty()) return
        val tablo = tablo()
        // Deletes every row the SQL selects, looked up fresh with the same parameters, not only
        // the current row.
        for (rowid in rowidler()) db().delete(tablo, "rowid = ?", arrayOf(rowid.toString()))
        // The row index is left as it is, so EOF is true afterwards.
        satirlar.clear(); satirTipleri.clear()
    }
}
