// Stand-in (stubs/) for the company's local service ("LOKAL SERVIS", setting LocalServiceURL): it runs each SQL text
// it is sent on H2 in its MSSQLServer mode, one schema per company (schema in stubs/lokal-sema.sql). What H2 lacks is
// done here: the T-SQL shapes the app sends (EXEC name args, DECLARE @x ... OUTPUT, db..table names, dbo. prefixes,
// BEGIN TRY ... BEGIN CATCH) and the server's own functions and procedures that the app calls.
package com.obvatia.stubs

import org.h2.tools.SimpleResultSet
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.Types
import java.util.Calendar

class LokalServisStub : ServisStub() {
    val baglanti: Connection = DriverManager.getConnection("jdbc:h2:mem:lokal${System.nanoTime()};MODE=MSSQLServer;DB_CLOSE_DELAY=-1")
    private val semalar = HashSet<String>()

    // şirketin şeması: ilk kullanımda kurulur
    fun sema(sirket: String): Connection {
        val ad = sirket.ifEmpty { "PUBLIC" }.uppercase()
        baglanti.createStatement().use { st ->
            if (semalar.add(ad)) {
                st.execute("CREATE SCHEMA IF NOT EXISTS $ad")
                st.execute("SET SCHEMA $ad")
                File("stubs/lokal-sema.sql").readText().replace(Regex("--.*"), "").split(';').filter { it.isNotBlank() }.forEach { st.execute(it) }
                for ((f, m) in listOf("PRGFN_MOBGETTABLECOLUMN" to "mobGetTableColumn", "PRGFN_MOBEVRAKNOOLUSTUR2" to "mobEvrakNoOlustur2",
                                "PRGFN_MOBCARIFISYAZDIR" to "mobCariFisYazdir"))
                    st.execute("CREATE ALIAS $f FOR 'com.obvatia.stubs.LokalServisStub.$m'")
            }
            st.execute("SET SCHEMA $ad")
        }
        return baglanti
    }

    @Synchronized
    override fun calistir(sirket: String, kullanici: String, sql: String): SorguSonucu {
        Regex("(\\w+)\\.\\.").findAll(sql).forEach { sema(it.groupValues[1]) }
        val c = sema(sirket)
        // Dropping dbo. and turning db..table into db.table maps each database name to a schema
        // inside the one H2 database, whereas SQL Server would address another database.
        val metin = sql.replace(Regex("(?i)\\[?\\bdbo\\b]?\\."), "").replace(Regex("(\\w+)\\.\\.(\\w+)"), "$1.$2")
        // Only a batch that is a single TRY/CATCH block as a whole is split into try and catch
        // parts. SQL Server also allows TRY/CATCH among other statements; such batches go to toplu
        // unchanged here.
        val tc = Regex("(?is)^\\s*BEGIN\\s+TRY(.*)END\\s+TRY\\s*BEGIN\\s+CATCH(.*)END\\s+CATCH\\s*$").find(metin)
                ?: return toplu(c, metin)
        return try {
            toplu(c, tc.groupValues[1])
        } catch (e: Exception) {
            // ERROR_MESSAGE() becomes the caught Java exception's message as a string literal, so
            // CATCH code sees H2's or this class's text rather than SQL Server's error message.
            toplu(c, tc.groupValues[2].replace(Regex("(?i)ERROR_MESSAGE\\(\\)"), literal(e.message)))
        }
    }

    // belge tamamlama (mode -2, "/*belgetamamla*/" ve telefonun belge numaraları, servisteki faturanın BELGE_KOD5'i): her fatura bir
    // kez tamamlanır, toplamı carinin hareketlerine (TBLCARIHR) işlenir; satış borç, giriş (satırlarında GC_ISLEM 1) alacak
    @Synchronized
    override fun calistir(sirket: String, kullanici: String, sql: String, mode: String): SorguSonucu {
        if (mode != "-2" || !sql.startsWith("/*belgetamamla*/")) return calistir(sirket, kullanici, sql)
        val c = sema(sirket)
        val n = sql.removePrefix("/*belgetamamla*/").split(',').filter { it.isNotBlank() }.sumOf {
            guncelle(c, "INSERT INTO TBLCARIHR (CARI_KODU_RECID, BELGE_NO, EVRAK_NO, TARIH, BORC, ALACAK, MODUL_KOD, MODUL_RECNO) " +
                    "SELECT CARI_KODU_RECID, BELGE_NO, EVRAK_NO, TARIH, CASE WHEN G = 1 THEN 0 ELSE GENEL_TOPLAM END, CASE WHEN G = 1 THEN GENEL_TOPLAM ELSE 0 END, " +
                    "'F', REC_NO FROM (SELECT F.*, (SELECT MAX(GC_ISLEM) FROM TBLSTOKHR WHERE BELGESB_RECNO = F.REC_NO) AS G FROM TBLFATSB F WHERE BELGE_KOD5 = ?) F " +
                    "WHERE NOT EXISTS (SELECT 1 FROM TBLCARIHR WHERE MODUL_KOD = 'F' AND MODUL_RECNO = F.REC_NO)", it.trim())
        }
        return SorguSonucu(listOf("TAMAMLANAN"), listOf(listOf(n)))
    }

    // T-SQL yığınını komutlarına ayırıp sırayla çalıştırır; son sonuç kümesini döner
    private fun toplu(c: Connection, metin: String): SorguSonucu {
        val degiskenler = HashMap<String, Any?>()
        var sonuc = SorguSonucu()
        for (komut in komutlar(metin)) {
            val ilk = komut.trim().substringBefore(' ').uppercase()
            when (ilk) {
                "DECLARE" -> {
                    // Only one variable per DECLARE is read. SQL Server's comma form, DECLARE @a
                    // INT, @b INT, is not handled.
                    val m = Regex("(?is)DECLARE\\s+@(\\w+)\\s+[\\w()., ]+?(?:=(.*))?$").find(komut.trim())!!
                    degiskenler[m.groupValues[1].uppercase()] = if (m.groupValues[2].isBlank()) null else deger(c, yerlestir(m.groupValues[2], degiskenler))
                }
                "EXEC", "EXECUTE" -> {
                    val govde = komut.trim().replace(Regex("(?i)^EXEC(UTE)?\\s+"), "")
                    val adMetni = govde.split(Regex("\\s+"))[0]
                    val ad = adMetni.replace("[", "").replace("]", "").uppercase()
                    val argumanlar = ayir(govde.substring(adMetni.length), ',').filter { it.isNotBlank() }
                    // Every @x OUTPUT argument is given the single value prosedur returns, whereas
                    // SQL Server sets each output parameter on its own.
                    val cikti = argumanlar.map { Regex("(?i)^\\s*@(\\w+)\\s+OUTPUT\\s*$").find(it)?.groupValues?.get(1)?.uppercase() }
                    val degerler = argumanlar.mapIndexed { i, a -> if (cikti[i] != null) degiskenler[cikti[i]] else deger(c, yerlestir(a, degiskenler)) }
                    val (s, donen) = prosedur(c, ad, degerler)
                    if (s.kolonlar.isNotEmpty()) sonuc = s
                    cikti.filterNotNull().forEach { degiskenler[it] = donen }
                }
                else -> c.createStatement().use { st ->
                    if (st.execute(yerlestir(komut, degiskenler))) sonuc = st.resultSet.use { sonucKumesi(it) }
                }
            }
        }
        return sonuc
    }

    // tırnak ve parantez dışındaki komut başlarından böler
    private fun komutlar(metin: String): List<String> {
        val liste = ArrayList<String>()
        val b = StringBuilder()
        var i = 0
        var derinlik = 0
        var onceki = ""
        while (i < metin.length) {
            val ch = metin[i]
            when {
                ch == '\'' -> { val son = tirnakSonu(metin, i); b.append(metin, i, son); i = son; continue }
                ch == '(' -> derinlik++
                ch == ')' -> derinlik--
                ch == ';' && derinlik == 0 -> { liste.add(b.toString()); b.clear(); i++; continue }
                ch.isLetter() && (i == 0 || !(metin[i - 1].isLetterOrDigit() || metin[i - 1] == '_' || metin[i - 1] == '@')) -> {
                    var j = i
                    while (j < metin.length && (metin[j].isLetterOrDigit() || metin[j] == '_')) j++
                    val kelime = metin.substring(i, j).uppercase()
                    val bas = b.trim().toString().substringBefore(' ').uppercase()
                    val bol = derinlik == 0 && b.isNotBlank() && when (kelime) {
                        "INSERT", "UPDATE", "DELETE", "EXEC", "EXECUTE", "DECLARE" -> true
                        "SELECT" -> onceki != "UNION" && onceki != "ALL" &&
                                !(bas == "INSERT" && !Regex("(?i)\\b(SELECT|VALUES)\\b").containsMatchIn(b))
                        else -> false
                    }
                    if (bol) { liste.add(b.toString()); b.clear() }
                    b.append(metin, i, j); onceki = kelime; i = j; continue
                }
            }
            b.append(ch); i++
        }
        liste.add(b.toString())
        return liste.filter { it.isNotBlank() }
    }

    private fun tirnakSonu(s: String, bas: Int): Int {
        var i = bas + 1
        while (i < s.length) {
            if (s[i] == '\'') { if (i + 1 < s.length && s[i + 1] == '\'') i += 2 else return i + 1 } else i++
        }
        return i
    }

    // tırnak ve parantez dışındaki ayraçlardan böler
    private fun ayir(s: String, ayrac: Char): List<String> {
        val liste = ArrayList<String>()
        var derinlik = 0
        var bas = 0
        var i = 0
        while (i < s.length) {
            when (s[i]) {
                '\'' -> { i = tirnakSonu(s, i); continue }
                '(' -> derinlik++
                ')' -> derinlik--
                ayrac -> if (derinlik == 0) { liste.add(s.substring(bas, i).trim()); bas = i + 1 }
            }
            i++
        }
        liste.add(s.substring(bas).trim())
        return liste
    }

    private fun yerlestir(s: String, degiskenler: Map<String, Any?>): String =
            Regex("@(\\w+)").replace(s) { m -> if (degiskenler.containsKey(m.groupValues[1].uppercase())) literal(degiskenler[m.groupValues[1].uppercase()]) else m.value }

    // argümanın değeri; tırnaksız tek kelime (EXEC SP_PKEYS TABLO) metindir
    private fun deger(c: Connection, ifade: String): Any? = if (Regex("(?i)^\\s*(?!NULL\\b)[A-Z_]\\w*\\s*$").matches(ifade)) ifade.trim()
    else c.createStatement().use { st ->
        st.executeQuery("SELECT " + ifade).use { if (it.next()) it.getObject(1) else null }
    }

    private fun sonucKumesi(rs: ResultSet): SorguSonucu {
        val md = rs.metaData
        val kolonlar = (1..md.columnCount).map { md.getColumnLabel(it) }
        val tipler = (1..md.columnCount).map { md.getColumnTypeName(it).lowercase() }
        val satirlar = ArrayList<List<Any?>>()
        while (rs.next()) satirlar.add((1..md.columnCount).map { rs.getString(it) })
        return SorguSonucu(kolonlar, satirlar, tipler = tipler)
    }

    private fun sorgu(c: Connection, sql: String, vararg p: Any?): SorguSonucu = c.prepareStatement(sql).use { st ->
        p.forEachIndexed { i, d -> st.setObject(i + 1, d) }
        st.executeQuery().use { sonucKumesi(it) }
    }

    private fun guncelle(c: Connection, sql: String, vararg p: Any?): Int = c.prepareStatement(sql).use { st ->
        p.forEachIndexed { i, d -> st.setObject(i + 1, d) }
        st.executeUpdate()
    }

    // sunucunun prosedürleri: sonuç kümesi ve OUTPUT değeri
    private fun prosedur(c: Connection, ad: String, a: List<Any?>): Pair<SorguSonucu, Any?> {
        fun s(i: Int) = a.getOrNull(i)?.toString()
        // SP_PKEYS returns only TABLE_NAME, COLUMN_NAME and KEY_SEQ, while SQL Server's sp_pkeys
        // also returns TABLE_QUALIFIER, TABLE_OWNER and PK_NAME.
        return when (ad) {
            "SP_PKEYS" -> sorgu(c, "SELECT K.TABLE_NAME, K.COLUMN_NAME, K.ORDINAL_POSITION AS KEY_SEQ FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE K " +
                    "JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS T ON T.CONSTRAINT_NAME = K.CONSTRAINT_NAME AND T.CONSTRAINT_SCHEMA = K.CONSTRAINT_SCHEMA " +
                    "WHERE T.CONSTRAINT_TYPE = 'PRIMARY KEY' AND K.TABLE_SCHEMA = SCHEMA() AND K.TABLE_NAME = ? ORDER BY K.ORDINAL_POSITION", s(0)!!.uppercase()) to null
            // tablonun istenen kolonlarıyla satırları: ('v1'|'v2'|'NULL') biçiminde KOLON; tabloda olmayan kolon NULL
            "PRGPROC_MOBINSERTGEN" -> {
                val var_ = kolonlar(c, s(0)!!)
                val secim = s(1)!!.split(';').filter { it.isNotBlank() }.joinToString(", ") { if (var_.contains(it.trim().uppercase())) it else "NULL" }
                val veri = c.createStatement().use { st ->
                    st.executeQuery("SELECT $secim FROM ${s(0)}" + (s(2)?.takeIf { it.isNotBlank() }?.let { " WHERE $it" } ?: "")).use { sonucKumesi(it) }
                }
                SorguSonucu(listOf("KOLON"), veri.satirlar.map { satir ->
                    listOf("(" + satir.joinToString("|") { if (it == null) "'NULL'" else literal(it) } + ")")
                }) to null
            }
            "PRGPROC_MOBSONEVRAKNOGUNCELLE" -> {
                val seri = s(1) ?: ""
                val sonNo = s(0)!!.removePrefix(seri)
                val n = guncelle(c, "UPDATE TBLFATBELGENUMSB SET FATIRSIP_NO = ?, FATIRS_SONNO = ? WHERE FATIRS_SERI = ?" +
                        " AND (? IS NULL OR SUBE_KODU = ?) AND (? IS NULL OR FATIRSIP = ?)", s(0), sonNo, seri, s(2), s(2), s(3), s(3))
                if (n == 0 && s(2) != null && s(3) != null)
                    guncelle(c, "INSERT INTO TBLFATBELGENUMSB (FATIRSIP, SUBE_KODU, FATIRS_SERI, FATIRS_SONNO, FATIRSIP_NO) VALUES (?, ?, ?, ?, ?)",
                            s(3), s(2), seri, sonNo, s(0))
                SorguSonucu() to null
            }
            "ZZ_MOBBELGENOOLUSTUR" -> belgeNo(c, s(0)!!, "MOB", s(1)!!).let { SorguSonucu(listOf("BELGE_NO"), listOf(listOf(it))) to it }
            "PRGPROCBTMASBELGENO" -> belgeNo(c, s(0)!!, s(4) ?: "MOB", s(5) ?: "").let { SorguSonucu(listOf("BELGE_NO"), listOf(listOf(it))) to it }
            // kart kaydının (@REC_NO) taksitleri, her çağrıda yeniden (kart başına bir takım): banka taksit kadarsa (3. değer 1) KK_TAKSIT_SAYISI
            // taksit, değilse tek; aylık vadeli. Cari kaydında (KK_KAYIT_TIPI C) carinin alacağı, telefondan bağlı hareketi gelmediyse bir kez:
            // cari taksit kadarsa (4. değer 1) taksit taksit
            "PRGPROC_BANKATAKSITISLEM" -> {
                val kart = sorgu(c, "SELECT KK_TAKSIT_SAYISI FROM TBLBANKAKKHR WHERE REC_NO = ?", a.getOrNull(0)).satirlar.firstOrNull()
                        ?: throw IllegalArgumentException("Kart kaydı yok: @REC_NO = ${a.getOrNull(0)}")
                val taksit = maxOf(1, kart[0]?.toString()?.toInt() ?: 1)
                val n = if (s(2) == "1") taksit else 1
                guncelle(c, "DELETE FROM TBLBANKAKKTAKSIT WHERE AKKHR_RECNO = ?", a[0])
                for (i in 1..n) guncelle(c, "INSERT INTO TBLBANKAKKTAKSIT (AKKHR_RECNO, TAKSIT_NO, VADE_TARIHI, TUTAR) SELECT REC_NO, ?, " +
                        "DATEADD(MONTH, ?, ISNULL(TARIH, CURRENT_DATE)), KK_CEKILEN_TUTAR / ? FROM TBLBANKAKKHR WHERE REC_NO = ?", i, i, n, a[0])
                val m = if (sorgu(c, "SELECT 1 FROM TBLCARIHR WHERE MODUL_KOD = 'kk' AND MODUL_RECNO = ?", a[0]).satirlar.isNotEmpty()) 0
                else if (s(3) == "1") taksit else 1
                for (i in 1..m) guncelle(c, "INSERT INTO TBLCARIHR (CARI_KODU_RECID, BELGE_NO, EVRAK_NO, TARIH, ALACAK, MODUL_KOD, MODUL_RECNO) " +
                        "SELECT C.REC_NO, K.BELGE_NO, K.EVRAK_NO, DATEADD(MONTH, ?, ISNULL(K.TARIH, CURRENT_DATE)), K.KK_CEKILEN_TUTAR / ?, 'kk', K.REC_NO " +
                        "FROM TBLBANKAKKHR K JOIN TBLCARISB C ON C.CARI_KODU = K.CARI_KODU WHERE K.REC_NO = ? AND K.KK_KAYIT_TIPI = 'C'", i - 1, m, a[0])
                SorguSonucu() to null
            }
            // resmi ATBLBELGE'ye yazar (aynı sıradaki eskisinin yerine)
            "ZZ_IMG" -> {
                guncelle(c, "DELETE FROM ATBLBELGE WHERE BAGLI_TABLO = ? AND BAGLI_KEYVALUE = ? AND SIRA_NO = ?", s(1), s(0), s(3))
                guncelle(c, "INSERT INTO ATBLBELGE (BAGLI_TABLO, BAGLI_KEYVALUE, SUBE_KODU, SIRA_NO, DOSYA_ADI, KAYNAK, BELGE_DOSYA, REC_USERNAME, " +
                        "REC_USERID, REC_VERSION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", s(1), s(0), s(2), s(3), s(4), s(5), s(6)!!.removePrefix("0x"), s(7), s(8), s(9))
                sorgu(c, "SELECT MAX(REC_NO) AS KAYIT_REC_NO FROM ATBLBELGE") to null
            }
            else -> throw IllegalArgumentException("Could not find stored procedure '$ad'.")
        }
    }

    private fun kolonlar(c: Connection, tablo: String): Set<String> =
            sorgu(c, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ?", tablo.uppercase())
                    .satirlar.map { it[0].toString() }.toSet()

    // belge numarası: yıl (2) + ay (uygulamanın serisindeki gibi onaltılık 1-C) + modül + ek + kullanıcı, ardından TBLNUMMAS'taki sıradaki 4 hane
    private fun belgeNo(c: Connection, modul: String, ek: String, kullanici: String): String {
        val t = Calendar.getInstance()
        val seri = String.format("%02d", t.get(Calendar.YEAR) % 100) + Integer.toString(t.get(Calendar.MONTH) + 1, 16).uppercase() + modul + ek + kullanici
        val son = sorgu(c, "SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = ? AND MAS_SERI = ?", modul, seri).satirlar.firstOrNull()?.get(0)?.toString()
        val no = seri + String.format("%04d", (son?.removePrefix(seri)?.toIntOrNull() ?: 0) + 1)
        if (son == null) guncelle(c, "INSERT INTO TBLNUMMAS (MAS_MODUL, MAS_SERI, MAS_SONNO) VALUES (?, ?, ?)", modul, seri, no)
        else guncelle(c, "UPDATE TBLNUMMAS SET MAS_SONNO = ? WHERE MAS_MODUL = ? AND MAS_SERI = ?", no, modul, seri)
        return no
    }

    companion object {
        fun literal(d: Any?): String = if (d == null) "NULL" else if (d is Number) d.toString() else "'" + d.toString().replace("'", "''") + "'"

        // DBO.PrgFn_MobGetTableColumn(tablo): tablonun sunucuya ait kolonları, sırasıyla, ';' ile; telefonun kendi eklediği beşi
        // (MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI, MOB_UID) listede yer almaz
        @JvmStatic
        fun mobGetTableColumn(c: Connection, tablo: String): String = c.prepareStatement(
                "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ? AND COLUMN_NAME NOT IN " +
                        "('MOBIL_FLAG', 'ATIKSE_KAYIT', 'AKTAR_KONTROL', 'AKTARILDI', 'MOB_UID') ORDER BY ORDINAL_POSITION").use { st ->
            st.setString(1, tablo.uppercase())
            st.executeQuery().use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.joinToString(";") }
        }

        // dbo.PrgFn_MobEvrakNoOlustur2(seri, evrakNo, sube, belgeTipi): serinin sayacından sonraki evrak numarası
        @JvmStatic
        fun mobEvrakNoOlustur2(c: Connection, seri: String, evrakNo: String?, sube: String?, belgeTipi: String?): String {
            val son = c.prepareStatement("SELECT FATIRSIP_NO FROM TBLFATBELGENUMSB WHERE FATIRS_SERI = ? AND SUBE_KODU = ? AND FATIRSIP = ?").use { st ->
                st.setString(1, seri); st.setString(2, sube); st.setString(3, belgeTipi)
                st.executeQuery().use { if (it.next()) it.getString(1) else null }
            } ?: return seri + Calendar.getInstance().get(Calendar.YEAR) + "000000001"
            val govde = son.removePrefix(seri)
            val sayi = govde.takeLastWhile { it.isDigit() }
            return seri + govde.dropLast(sayi.length) + ((sayi.toLongOrNull() ?: 0) + 1).toString().padStart(sayi.length, '0')
        }

        // dbo.PrgFn_MOBCARIFISYAZDIR(cariRecId): carinin bakiyesi (borç - alacak)
        @JvmStatic
        fun mobCariFisYazdir(c: Connection, cariRecId: Int): ResultSet {
            val rs = SimpleResultSet()
            rs.addColumn("BAKIYE", Types.DECIMAL, 18, 2)
            if (c.metaData.url == "jdbc:columnlist:connection") return rs
            c.prepareStatement("SELECT ISNULL(SUM(ISNULL(BORC, 0) - ISNULL(ALACAK, 0)), 0) FROM TBLCARIHR WHERE CARI_KODU_RECID = ?").use { st ->
                st.setInt(1, cariRecId)
                st.executeQuery().use { it.next(); rs.addRow(it.getBigDecimal(1)) }
            }
            return rs
        }
    }
}
