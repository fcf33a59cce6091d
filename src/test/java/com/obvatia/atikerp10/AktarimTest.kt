/*
 * Tests, under Robolectric, how rows written to the phone's local database are sent to the local
 * service, and what the phone's flags and counters hold afterwards. setUp starts servis and stores
 * its address, seeds parameter rows on the server, lists the tables to pull, and calls guncelle.
 * Only then does it open VeriTabaniSecimliSenkron and clear the AnlıkAktarım flag. Each test
 * inserts local rows through yerel and runs one transfer entry point: belgeAktar,
 * KasaOnlineAktarim, KrediKartiOnlineAktarim, ServisSendTableRecs or the Gönder button through
 * gonder. It then compares server rows read with sunucu against local columns read with
 * yerelKolon. Several tests send a second time and check that server row counts do not change.
 */
package com.obvatia.atikerp10

import android.os.Bundle
import android.widget.Button
import com.obvatia.atikerp10.Libs.KasaOnlineAktarim
import com.obvatia.atikerp10.Libs.KrediKartiOnlineAktarim
import com.obvatia.atikerp10.Libs.ServisSendTableRecs
import com.obvatia.atikerp10.Libs.belgeAktar
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.VeriTabani
import com.obvatia.stubs.LokalServisStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AktarimTest {
    /**
     * JUnit builds a new AktarimTest for each test method, so each test gets its own servis,
     * started in setUp and stopped in tearDown.
     */
    private val servis = LokalServisStub()
    /**
     * Assigned in setUp only after guncelle has pulled the tables; only gonder uses it, to click
     * the Gönder button.
     */
    private lateinit var ekran: VeriTabaniSecimliSenkron

    @Before
    fun setUp() {
        // The address returned by servis.baslat() is saved under LocalServiceURL first, because
        // every later step in setUp and in the tests talks to that service.
        VeriKaydetString(servis.baslat(), "LocalServiceURL", RuntimeEnvironment.getApplication())
        // Server rows are inserted before listele and guncelle, so the phone's copies of these
        // tables already contain them when the tests start.
        servis.sema("").createStatement().use {
            // Two cash operation types, BELGE_TIPI 1 with module 'C' and 2 with 'B'; the cash
            // tests insert local TBLKASAHR rows with BELGE_TIPI 1 and 2.
            it.execute("INSERT INTO TBLKASAISLEM (ISLEM_BELGE_TIPI, ISLEM_MODUL_KODU) VALUES (1, 'C'), (2, 'B')")
            it.execute("INSERT INTO ATBLPROGPRMS (MODUL, PARAM, VALUE_STR) VALUES ('BANKA', 'POS_BANKA_TAKSIT_KADAR', 'E')")
            // The KS counter starts at 26CKS0004; servistenGelenDuzenlenmisKayitGuncellenir moves
            // the phone's copy to 26CKS0005 and expects that value back on the server.
            it.execute("INSERT INTO TBLNUMMAS (MAS_MODUL, MAS_SERI, MAS_SONNO) VALUES ('KS', '26CKS', '26CKS0004')")
        }
        // telefonun tabloları Güncelle ile servisten gelir
        servis.listele("TBLFATSB", "TBLSTOKHR", "TBLKASAHR", "TBLCARIHR", "TBLBANKAKKHR", "TBLBANKHR", "TBLKASAISLEM", "ATBLPROGPRMS", "TBLFATBELGENUMSB",
                "TBLNUMMAS")
        guncelle()
        // kayıtlı durumla açılır: servisten alma yeniden başlamaz
        ekran = Robolectric.buildActivity(VeriTabaniSecimliSenkron::class.java).setup(Bundle()).get()
        // Cleared after the screen is built, so a later true value of AnlıkAktarım can only come
        // from a transfer that a test starts.
        VeriKaydetBool(false, "AnlıkAktarım")
    }

    @After
    fun tearDown() = servis.durdur()

    /**
     * Runs one statement on the phone database, passing the vararg values as positional parameters
     * for the ? marks.
     */
    private fun yerel(sql: String, vararg p: Any?) = VeriTabani().execSQL(sql, p)

    /**
     * Returns every row of a server query as a list of column strings in column order;
     * generateSequence stops at the first false rs.next(), and use closes both the result set and
     * the statement. Because values are read with getString, decimals come back in the driver's
     * text form, such as "100.00".
     */
    private fun sunucu(sql: String): List<List<String?>> = servis.sema("").createStatement().use { st ->
        st.executeQuery(sql).use { rs -> generateSequence { if (rs.next()) (1..rs.metaData.columnCount).map { rs.getString(it) } else null }.toList() }
    }

    /**
     * Reads only the first column of each local row: RecordCount sets how many reads happen, and
     * Next runs after each read through also. An empty result gives an empty list.
     */
    private fun yerelKolon(sql: String): List<String> = SQLQuery(sql).let { q -> (0 until q.RecordCount()).map { q.FieldByName(q.Fields()[0]).AsString().also { q.Next() } } }

    /**
     * Three invoices, each with two stock lines; only the first two have AKTAR_KONTROL 1, and the
     * assertions expect only those two on the server.
     */
    @Test
    fun tamamlananFaturalarYeniNumaralarlaGonderilir() {
        for (i in 1..3) {
            // For i = 1..3 this gives REC_NO 11, 12, 13, phone numbers ending 0001 to 0003,
            // EVRAK_NO L1 to L3, totals 100, 200, 300 and AKTAR_KONTROL 1, 1, 0.
            yerel("INSERT INTO TBLFATSB (REC_NO, BELGE_NO, EVRAK_NO_SERI, EVRAK_NO, BELGE_TIPI, TARIH, CARI_KODU_RECID, GENEL_TOPLAM, MOB_UID, MOBIL_FLAG, " +
                    "ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) VALUES (?, ?, 'MOB', ?, 1, '2024-05-0$i', 7, ?, ?, 1, 0, ?, 0)",
                    10 + i, "20AF01MOB007000$i", "L$i", 100 * i, "uid$i", if (i < 3) 1 else 0)
            // Stock lines get REC_NO 11, 12, 21, 22, 31, 32 and point to their invoice through
            // BELGE_NO and BELGESB_RECNO 10 + i.
            for (j in 1..2) yerel("INSERT INTO TBLSTOKHR (REC_NO, BELGE_NO, BELGESB_RECNO, STOK_KODU_RECID, GCMIK, MOBIL_FLAG, ATIKSE_KAYIT, AKTARILDI) " +
                    "VALUES (?, ?, ?, ?, 5, 1, 0, 0)", 10 * i + j, "20AF01MOB007000$i", 10 + i, j)
        }
        // telefonun sayacı uygulamanın serisinde (yıl, onaltılık ay, modül, MOB, kullanıcı)
        val seri = SimpleDateFormat("yy").format(Date()) + GetMonthFirstDiff(Calendar.getInstance().get(Calendar.MONTH)) + "F01MOB000"
        // The series is built from the current date, so the local F01 counter row matches the
        // series in use on the day the test runs; it starts at seri + "0000".
        yerel("INSERT INTO TBLNUMMAS (MAS_MODUL, MAS_SERI, MAS_SONNO) VALUES ('F01', ?, ?)", seri, seri + "0000")
        val numaralar = belgeAktar("TBLFATSB", "TBLSTOKHR", true, "uid2")
        // belgeAktar is followed by bekle with the AnlıkAktarım flag as its condition before any
        // server row is read.
        bekle { KayitliVeriBool("AnlıkAktarım") }

        // Columns are REC_NO, BELGE_NO, EVRAK_NO and BELGE_KOD5, read in phone REC_NO order.
        val basliklar = sunucu("SELECT REC_NO, BELGE_NO, EVRAK_NO, BELGE_KOD5 FROM TBLFATSB ORDER BY REC_NO")
        // Only two invoices arrive, and BELGE_KOD5 holds each one's phone BELGE_NO; the third,
        // with AKTAR_KONTROL 0, is absent.
        assertEquals(listOf("20AF01MOB0070001", "20JY19GQA8067652"), basliklar.map { it[3] })
        // Each arriving invoice has a new BELGE_NO different from its phone number, and an
        // EVRAK_NO that no longer starts with the phone's L prefix.
        assertTrue(basliklar.none { it[1] == it[3] || it[2]!!.startsWith("L") })
        assertNotEquals(basliklar[0][2], basliklar[1][2])
        assertEquals(listOf(basliklar[1][2], basliklar[1][1]), numaralar)
        // Each server invoice owns exactly two stock lines, matched by both its new BELGE_NO and
        // its new server REC_NO.
        assertEquals(listOf("2", "2"), basliklar.map {
            sunucu("SELECT COUNT(*) FROM TBLSTOKHR WHERE BELGE_NO = '${it[1]}' AND BELGESB_RECNO = ${it[0]}")[0][0]
        })
        // Local flags in REC_NO order: invoices 11 and 12 are marked sent, and 13 is not.
        assertEquals(listOf("1", "1", "0"), yerelKolon("SELECT IFNULL(AKTARILDI, 0) FROM TBLFATSB ORDER BY REC_NO"))
        // servis aynı seride numaralar: telefonun sayacı servisin verdiği son numarayı alır
        assertEquals(listOf(basliklar[1][1]), yerelKolon("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'F01'"))
        assertEquals(listOf("1", "1", "1", "1", "0", "0"), yerelKolon("SELECT IFNULL(AKTARILDI, 0) FROM TBLSTOKHR ORDER BY REC_NO"))
        // belge tamamlama: her belgenin toplamı carinin hareketine bir kez; ikinci Gönder yeni satır eklemez
        assertEquals(listOf(listOf(basliklar[0][1], "7", "100.00"), listOf(basliklar[1][1], "7", "200.00")), sunucu("SELECT BELGE_NO, CARI_KODU_RECID, BORC FROM TBLCARIHR ORDER BY REC_NO"))
        // One row holding server counts for invoices, stock lines and current-account moves,
        // compared before and after the second Gönder.
        val sayilar = "SELECT (SELECT COUNT(*) FROM TBLFATSB), (SELECT COUNT(*) FROM TBLSTOKHR), (SELECT COUNT(*) FROM TBLCARIHR)"
        assertEquals(listOf(listOf("2", "4", "2")), sunucu(sayilar))
        gonder()
        assertEquals(listOf(listOf("2", "4", "2")), sunucu(sayilar))
    }

    // Veri İşlemleri'nde Gönder: TBLINFO'daki bütün tablolar
    private fun gonder() {
        // The flag is cleared before the click, so bekle cannot be satisfied by a true value left
        // from an earlier transfer.
        VeriKaydetBool(false, "AnlıkAktarım")
        ekran.findViewById<Button>(R.id.btnGonder).performClick()
        bekle { KayitliVeriBool("AnlıkAktarım") }
    }

    @Test
    fun kasaVeKrediKartiKayitlariGonderilipBaglanir() {
        // Shared tail of the column list, ending in VALUES, so each insert below sets the same
        // four flags: MOBIL_FLAG 1, ATIKSE_KAYIT 0, AKTAR_KONTROL 1, AKTARILDI 0.
        val bayrak = "MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) VALUES"
        // A cash row of 50 under module 'ks'; the TBLCARIHR row after it points to it through
        // MODUL_KOD 'ks' and MODUL_RECNO 1.
        yerel("INSERT INTO TBLKASAHR (REC_NO, BELGE_NO, EVRAK_NO, BELGE_TIPI, TUTAR, MODUL_KOD, $bayrak (1, '20AKSMOB0070001', 'K1', 1, 50, 'ks', 1, 0, 1, 0)")
        yerel("INSERT INTO TBLCARIHR (REC_NO, BELGE_NO, EVRAK_NO, ALACAK, MODUL_KOD, MODUL_RECNO, $bayrak (1, '20AKSMOB0070001', 'K1', 50, 'ks', 1, 1, 0, 1, 0)")
        // A card row of 90 in 3 installments with an empty KAYIT_ACIKLAMA; the cari and bank rows
        // below point to it through 'kk' and MODUL_RECNO 1.
        yerel("INSERT INTO TBLBANKAKKHR (REC_NO, BELGE_NO, EVRAK_NO, KK_KAYIT_TIPI, ISLEM_YERI, GCKOD, KK_TAKSIT_SAYISI, KK_CEKILEN_TUTAR, KAYIT_ACIKLAMA, $bayrak " +
                "(1, '20AKKMOB0070001', 'P1', 'C', '1', 'G', 3, 90, '', 1, 0, 1, 0)")
        yerel("INSERT INTO TBLCARIHR (REC_NO, BELGE_NO, EVRAK_NO, ALACAK, MODUL_KOD, MODUL_RECNO, $bayrak (2, '20AKKMOB0070001', 'P1', 90, 'kk', 1, 1, 0, 1, 0)")
        yerel("INSERT INTO TBLBANKHR (REC_NO, BELGE_NO, EVRAK_NO, MODUL_KOD, MODUL_RECNO, $bayrak (1, '20AKKMOB0070001', 'P1', 'kk', 1, 1, 0, 1, 0)")

        val kasaNo = KasaOnlineAktarim()
        val kartNo = KrediKartiOnlineAktarim()

        // Checked straight after the two calls, with no bekle in between.
        assertTrue(KayitliVeriBool("AnlıkAktarım"))
        // The server cash row is found through BT_STRING_1, which holds the phone's BELGE_NO.
        val kasa = sunucu("SELECT BELGE_NO, REC_NO FROM TBLKASAHR WHERE BT_STRING_1 = '20AKSMOB0070001'").single()
        assertEquals(kasaNo, kasa[0])
        assertNotEquals("20AKSMOB0070001", kasaNo)
        // The cari move's (BELGE_NO, MODUL_RECNO) must equal the cash row's server (BELGE_NO,
        // REC_NO), so the link is rewritten to server numbers.
        assertEquals(kasa, sunucu("SELECT BELGE_NO, MODUL_RECNO FROM TBLCARIHR WHERE EVRAK_NO = 'K1'").single())
        // The card row is found through KAYIT_ACIKLAMA, which was empty on the phone and holds the
        // phone's BELGE_NO on the server.
        val kart = sunucu("SELECT BELGE_NO, REC_NO FROM TBLBANKAKKHR WHERE KAYIT_ACIKLAMA = '20AKKMOB0070001'").single()
        assertEquals(kartNo, kart[0])
        assertNotEquals("20AKKMOB0070001", kartNo)
        assertEquals(kart, sunucu("SELECT BELGE_NO, MODUL_RECNO FROM TBLBANKHR WHERE EVRAK_NO = 'P1'").single())
        assertEquals(kart, sunucu("SELECT BELGE_NO, MODUL_RECNO FROM TBLCARIHR WHERE EVRAK_NO = 'P1'").single())
        // The server holds 3 installment rows for the card, summing to 90.00.
        assertEquals(listOf("3", "90.00"), sunucu("SELECT COUNT(*), SUM(TUTAR) FROM TBLBANKAKKTAKSIT WHERE AKKHR_RECNO = ${kart[1]}").single())
        // ikinci Gönder: gönderilmiş kayıtlar yeniden eklenmez, kartın taksitleri bir takım kalır
        val sayilar = "SELECT (SELECT COUNT(*) FROM TBLKASAHR), (SELECT COUNT(*) FROM TBLCARIHR), (SELECT COUNT(*) FROM TBLBANKAKKHR), " +
                "(SELECT COUNT(*) FROM TBLBANKHR), (SELECT COUNT(*) FROM TBLBANKAKKTAKSIT)"
        assertEquals(listOf(listOf("1", "2", "1", "1", "3")), sunucu(sayilar))
        gonder()
        assertEquals(listOf(listOf("1", "2", "1", "1", "3")), sunucu(sayilar))
    }

    @Test
    fun bankayaGidenKasaKaydiBankaHareketineBaglanir() {
        val bayrak = "MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) VALUES"
        // BELGE_TIPI 2 cash row with a bank move linked by 'ks' and MODUL_RECNO 1; after sending,
        // the bank move must point to the cash row's server number.
        yerel("INSERT INTO TBLKASAHR (REC_NO, BELGE_NO, EVRAK_NO, BELGE_TIPI, TUTAR, MODUL_KOD, $bayrak (1, '20AKSMOB0070001', 'K1', 2, 50, 'ks', 1, 0, 1, 0)")
        yerel("INSERT INTO TBLBANKHR (REC_NO, BELGE_NO, EVRAK_NO, MODUL_KOD, $bayrak (1, '20AKSMOB0070001', 'K1', 'ks', 1, 0, 1, 0)")

        KasaOnlineAktarim()

        val kasa = sunucu("SELECT BELGE_NO, REC_NO FROM TBLKASAHR WHERE BT_STRING_1 = '20AKSMOB0070001'").single()
        assertEquals(kasa, sunucu("SELECT BELGE_NO, MODUL_RECNO FROM TBLBANKHR WHERE EVRAK_NO = 'K1'").single())
    }

    @Test
    fun servistenGelenDuzenlenmisKayitGuncellenir() {
        // servisten gelen sayaç telefonda ilerletilir
        BtQuery().apply { SQL.text = "SELECT * FROM TBLNUMMAS"; Open(); Edit(); FieldByName("MAS_SONNO").setAsString("26CKS0005"); Post() }

        // The edited counter row is sent through the Gönder button, and the server's single row is
        // checked to have REC_NO 1 with the new value.
        gonder()

        assertEquals(listOf(listOf("1", "26CKS", "26CKS0005")), sunucu("SELECT REC_NO, MAS_SERI, MAS_SONNO FROM TBLNUMMAS"))
        assertEquals(listOf("1"), yerelKolon("SELECT AKTARILDI FROM TBLNUMMAS"))
    }

    @Test
    fun reddedilenPaketGonderilmemisKalir() {
        // 102 kayıt iki pakete bölünür; ilk paketteki bir kayıt serviste reddedilir
        for (i in 1..102) yerel("INSERT INTO TBLCARIHR (REC_NO, BELGE_NO, CARI_KODU_RECID, ALACAK, MOBIL_FLAG, ATIKSE_KAYIT, AKTARILDI) VALUES (?, ?, ?, 5, 1, 0, 0)",
                i, "B$i", if (i == 1) "yok" else 7)

        // The table lists are passed already quoted, as 'TBLCARIHR'. The first row's
        // CARI_KODU_RECID is 'yok' instead of 7, which is the record the service rejects.
        val hata = ServisSendTableRecs("'TBLCARIHR'", "'TBLCARIHR'")

        assertTrue(hata, hata.startsWith("TBLCARIHR Yeni Kayıtları Aktarılamadı..."))
        // The returned error text is also the text of the latest toast.
        assertEquals(hata, ShadowToast.getTextOfLatestToast())
        // None of the 102 rows is marked sent after the rejection.
        assertEquals(listOf("0"), yerelKolon("SELECT COUNT(*) FROM TBLCARIHR WHERE AKTARILDI = 1"))
        // AnlıkAktarım is true even though the call returned an error.
        assertTrue(KayitliVeriBool("AnlıkAktarım"))
    }

    @Test
    fun yuzBirKayitBirPaketteGonderilir() {
        for (i in 1..101) yerel("INSERT INTO TBLCARIHR (REC_NO, BELGE_NO, CARI_KODU_RECID, ALACAK, MOBIL_FLAG, ATIKSE_KAYIT, AKTARILDI) VALUES (?, ?, 7, 5, 1, 0, 0)", i, "B$i")

        // An empty string means no error; after a single call all 101 rows are marked sent.
        assertEquals("", ServisSendTableRecs("'TBLCARIHR'", "'TBLCARIHR'"))
        assertEquals(listOf("101"), yerelKolon("SELECT COUNT(*) FROM TBLCARIHR WHERE AKTARILDI = 1"))
        // numarası kısa kasa kaydı gönderilemez: hata bildirilir
        yerel("INSERT INTO TBLKASAHR (REC_NO, BELGE_NO, EVRAK_NO, MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) VALUES (1, 'K1', 'K1', 1, 0, 1, 0)")
        // The exact error text for the cash row with the short number 'K1' ends with a newline.
        assertEquals("TBLKASAHR Yeni Kayıtları Aktarılamadı...\n", ServisSendTableRecs("'TBLKASAHR'", "'TBLKASAHR'"))
    }

    @Test
    fun kolonuKaldirilanTablonunKayitlariGonderilir() {
        // servis TBLKASAHR'dan bir kolonu kaldırır: telefon tabloyu yeniden kurar, gönderilmemiş kaydın bayrakları kalır
        servis.sema("").createStatement().use { it.execute("ALTER TABLE TBLKASAHR DROP COLUMN KASA_KODU") }
        // The row is written after KASA_KODU was dropped on the server, and still has
        // AKTAR_KONTROL 1 and AKTARILDI 0.
        yerel("INSERT INTO TBLKASAHR (REC_NO, BELGE_NO, EVRAK_NO, TUTAR, MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) VALUES (1, '20AKSMOB0070001', 'K1', 50, 1, 0, 1, 0)")

        assertEquals("", ServisSendTableRecs("'TBLKASAHR'", "'TBLKASAHR'"))
        assertEquals(listOf(listOf("K1", "50.00")), sunucu("SELECT EVRAK_NO, TUTAR FROM TBLKASAHR"))
        // The phone row is marked sent once the server holds it.
        assertEquals(listOf("1"), yerelKolon("SELECT AKTARILDI FROM TBLKASAHR"))
    }

    @Test
    fun ayniNumaraliKartlarinCariHareketiKendiBelgesineBaglanir() {
        val bayrak = "MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) VALUES"
        // Two card rows share the same phone BELGE_NO and differ only in REC_NO and EVRAK_NO (P1,
        // P2); each has a cari move pointing to it by MODUL_RECNO i.
        for (i in 1..2) {
            yerel("INSERT INTO TBLBANKAKKHR (REC_NO, BELGE_NO, EVRAK_NO, KK_KAYIT_TIPI, ISLEM_YERI, GCKOD, KK_TAKSIT_SAYISI, KK_CEKILEN_TUTAR, $bayrak " +
                    "(?, '20AKKMOB0070001', ?, 'C', '1', 'G', 1, 90, 1, 0, 1, 0)", i, "P$i")
            yerel("INSERT INTO TBLCARIHR (REC_NO, BELGE_NO, EVRAK_NO, ALACAK, MODUL_KOD, MODUL_RECNO, $bayrak (?, '20AKKMOB0070001', ?, 90, 'kk', ?, 1, 0, 1, 0)", i, "P$i", i)
        }

        // Both tables are sent in one call, card rows listed first.
        assertEquals("", ServisSendTableRecs("'TBLBANKAKKHR','TBLCARIHR'", "'TBLBANKAKKHR','TBLCARIHR'"))
        // Row by row in EVRAK_NO order, each cari move's (BELGE_NO, MODUL_RECNO) must match its
        // own card's (BELGE_NO, REC_NO), even though both cards had the same phone number.
        assertEquals(sunucu("SELECT EVRAK_NO, BELGE_NO, REC_NO FROM TBLBANKAKKHR ORDER BY EVRAK_NO"),
                sunucu("SELECT EVRAK_NO, BELGE_NO, MODUL_RECNO FROM TBLCARIHR ORDER BY EVRAK_NO"))
    }
}
