/*
 * Drives the HizliFatura screen under Robolectric against a LokalServisStub. setUp seeds the stub
 * with document type 21, two stock groups, two stocks (one with a barcode) and one cari. Each test
 * then checks both the widgets and the TBLSIPARSB/TBLSIPARHR rows the screen writes. Shared
 * helpers open the screen, open the first group, set the cari and enter a line through the line
 * dialog. Most tests call them in that order, because picking a stock before a cari is set only
 * yields a warning. Dialogs are always read through ShadowDialog's latest dialog, so each helper
 * acts on whatever window the previous step opened.
 */
package com.obvatia.atikerp10

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp10.adapters.HizliFaturaAdapter
import com.obvatia.atikerp10.adapters.HizliFaturaGrup
import com.obvatia.atikerp10.adapters.HizliFaturaGrupAdapter
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.getChildsForm
import com.obvatia.stubs.LokalServisStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Hızlı fatura (belge tipi 21): gruplar, stoklar, kalem girişi, barkod, tamamlama ve iptal
@RunWith(RobolectricTestRunner::class)
class HizliFaturaTest {
    /**
     * One stub per test instance; setUp starts it and tearDown stops it, so no database state
     * leaks between tests.
     */
    private val servis = LokalServisStub()

    @Before
    fun setUp() {
        // appContext is assigned first because the following VeriKaydetString call takes no
        // context argument, unlike the calls in LisansGirisTest.
        appContext = RuntimeEnvironment.getApplication()
        // The stub's address is stored under "LocalServiceURL", the key the screen's queries are
        // expected to read.
        VeriKaydetString(servis.baslat(), "LocalServiceURL")
        // KOD_SIRA_NO puts ICE (1) before GID (2), so the group grid shows İçecek then Gıda.
        // FIYAT_KODU '1' makes SATIS_FIYAT1 the listed price. The barcode row points at
        // STOK_KODU_RECID 2, the second stock inserted, which is S02.
        servis.sema("").createStatement().use { st ->
            for (sql in listOf(
                    "INSERT INTO TBLSTOKBELGETIPSB (BELGE_TIPI, GCKOD, BELGE_ADI, BELGE_SINIF_KODU, NUMARA_BOY, KDV_HESAPLANSIN) VALUES (21, 'C', 'Hızlı Satış', 2, 6, 'E')",
                    "INSERT INTO ATBLPROGPRMS (MODUL, PARAM, VALUE_STR) VALUES ('FAT21', 'FIYAT_KODU', '1')",
                    "INSERT INTO TBLSTOKGRUP (KOD, ACIKLAMA, KOD_SIRA_NO) VALUES ('GID', 'Gıda', 2), ('ICE', 'İçecek', 1)",
                    "INSERT INTO TBLSTOKSB (STOK_KODU, STOK_ADI, GRUP_KODU, STOK_TIPI, OLCU_BIRIMI_KODU, SATIS_KDV, ALIS_KDV, SATIS_FIYAT1, ALIS_FIYAT1) " +
                            "VALUES ('S01', 'Ayran', 'ICE', 'S', 'AD', 10, 10, 12.5, 9), ('S02', 'Su', 'ICE', 'S', 'AD', 20, 10, 5, 3)",
                    "INSERT INTO TBLSTOKBARSB (STOK_KODU_RECID, BARKOD) VALUES (2, '8690002')",
                    "INSERT INTO TBLCARISB (CARI_KODU, CARI_ADI) VALUES ('C01', 'Demir Ticaret')")) st.execute(sql)
        }
        // The list includes TBLSIPARSB and TBLSIPARHR, the tables the tests later count rows in,
        // even though setUp inserts nothing into them.
        servis.listele("TBLSTOKBELGETIPSB", "ATBLPROGPRMS", "TBLSTOKGRUP", "TBLSTOKSB", "TBLSTOKBARSB", "TBLSTOKDEPOSB", "TBLCARISB", "TBLNUMMAS",
                "TBLFATBELGENUMSB", "TBLSIPARSB", "TBLSIPARHR")
        guncelle()
    }

    @After
    fun tearDown() {
        servis.durdur()
        // A test sets appSube_Kodu to 2 and it is global state, so it goes back to 0 here; the
        // other tests query SUBE_KODU = 0.
        appInfo.appSube_Kodu = 0
    }

    /**
     * Builds a fresh activity and runs it through the full create/start/resume setup; each call
     * yields an independent screen.
     */
    private fun ekran() = Robolectric.buildActivity(HizliFatura::class.java).setup().get()

    private fun pencere() = ShadowDialog.getLatestDialog()

    /**
     * Reads the message text of the latest AlertDialog; it fails with a cast or null error if that
     * dialog is not an AlertDialog with a message.
     */
    private fun mesaj() = (pencere() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Presses the positive button of the latest dialog, used to confirm completion and
     * cancellation.
     */
    private fun evet() = (pencere() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private fun grid(ekran: HizliFatura) = ekran.findViewById<GridView>(R.id.GrdHizliFatura)

    // ilk grubun stokları listelenene kadar
    private fun grupAc(ekran: HizliFatura) {
        // Position 0 is the first group, İçecek, given the KOD_SIRA_NO ordering from setUp.
        grid(ekran).performItemClick(null, 0, 0)
        // The grid swaps its adapter from groups to stocks, so the wait ends once the adapter type
        // is HizliFaturaAdapter.
        bekle { grid(ekran).adapter is HizliFaturaAdapter }
    }

    private fun cariSec(ekran: HizliFatura) {
        ekran.findViewById<BtEdit>(R.id.CARI_KODU).SetText("C01")
        ekran.findViewById<BtEdit>(R.id.CARI_ADI).SetText("Demir Ticaret")
        // Code and name are filled directly and then BtAfterGuide is fired, as if the cari guide
        // had just returned, so the screen runs its after-selection logic.
        ekran.findViewById<BitekBt>(R.id.BtnCARI_KODURehber).getBitekBtEventListener()!!.BtAfterGuide()
    }

    // stoka dokunur, açılan kalem penceresinde miktarı yazıp kaydeder; pencerenin görünümü döner
    private fun kalemGir(ekran: HizliFatura, sira: Int, miktar: String, fiyat: String? = null): View {
        // getView builds a new cell for that position, and clicking it runs the same handler as a
        // tap on the grid cell.
        grid(ekran).adapter.getView(sira, null, grid(ekran)).performClick()
        // PnlKalem is looked up only to reach the dialog's root view; the quantity, price and
        // total fields are all found from there.
        val kalem = pencere()!!.findViewById<View>(R.id.PnlKalem).rootView
        kalem.findViewById<BtEdit>(R.id.GCMIK).SetText(miktar)
        // A null price leaves the stock's own price in STOK_BF; a given price, written with a
        // decimal comma, overrides it.
        if (fiyat != null) kalem.findViewById<BtEdit>(R.id.STOK_BF).SetText(fiyat)
        kalem.findViewById<Button>(R.id.BtnStokKayit).performClick()
        return kalem
    }

    /**
     * Counts the rows a query returns; the tests use it both for existence (1) and absence (0).
     */
    private fun sayi(sql: String) = SQLQuery(sql).RecordCount()

    @Test
    fun gruplarGorunurGrubunStoklariFiyatlariylaListelenirGrupKoduGruplaraDoner() {
        val ekran = ekran()
        // Group captions come from HizliFaturaGrup items in adapter order, which checks the
        // KOD_SIRA_NO sort.
        assertEquals(listOf("İçecek", "Gıda"), (0 until grid(ekran).adapter.count).map { (grid(ekran).adapter.getItem(it) as HizliFaturaGrup).aciklama })
        grupAc(ekran)
        val stoklar = (0 until grid(ekran).adapter.count).map {
            val hucre = grid(ekran).adapter.getView(it, null, grid(ekran))
            hucre.findViewById<TextView>(R.id.tvStokAdi).text.toString() + " " + hucre.findViewById<TextView>(R.id.tvStokFiyat).text
        }
        // Prices are shown with two decimals and a comma separator: 12.5 becomes "12,50" and 5
        // becomes "5,00".
        assertEquals(listOf("Ayran 12,50", "Su 5,00"), stoklar)
        assertEquals("8690002", ekran.GetStok("S02")!!.barkod)
        assertEquals("İçecek", ekran.findViewById<TextView>(R.id.GRUP_KODU).text.toString())
        // Tapping the group caption goes back to the group list and clears the caption, as the
        // next two assertions show.
        ekran.findViewById<TextView>(R.id.GRUP_KODU).performClick()
        assertTrue(grid(ekran).adapter is HizliFaturaGrupAdapter)
        assertEquals("", ekran.findViewById<TextView>(R.id.GRUP_KODU).text.toString())
    }

    @Test
    fun cariSecilmedenStokSecilemezKalemlerAyniBelgeyeYazilir() {
        val ekran = ekran()
        grupAc(ekran)
        grid(ekran).adapter.getView(0, null, grid(ekran)).performClick()
        // With no cari chosen, tapping a stock only shows this warning and opens no line dialog.
        assertEquals("Cari Kodu Seçiniz...", mesaj())

        cariSec(ekran)
        // Right after cariSec, the combined label shows the code first and then the name.
        assertEquals("C01\nDemir Ticaret", ekran.findViewById<TextView>(R.id.CARI_KODU_ADI).text.toString())
        val kalem = kalemGir(ekran, 0, "3")
        // The header row is tied to CARI_KODU_RECID 1 (C01) and to the screen's defBelgeNo, with
        // SUBE_KODU 0 from tearDown's reset.
        assertEquals(1, sayi("SELECT * FROM TBLSIPARSB WHERE BELGE_TIPI = 21 AND SUBE_KODU = 0 AND CARI_KODU_RECID = 1 AND BELGE_NO = '${ekran.defBelgeNo}'"))
        // STOK_BF 12.5 is S01's SATIS_FIYAT1, because no price was typed.
        assertEquals(1, sayi("SELECT * FROM TBLSIPARHR WHERE BELGE_TIPI = 21 AND STOK_KODU_RECID = 1 AND GCMIK = 3 AND STOK_BF = 12.5 AND BELGE_NO = '${ekran.defBelgeNo}'"))
        val liste = ekran.findViewById<ListView>(R.id.lvHizliFatura)
        assertEquals(1, liste.adapter.count)
        assertEquals("S01 - Ayran", liste.adapter.getView(0, null, liste).findViewById<TextView>(R.id.tvKalemStokAdi).text.toString())
        // 3 x 12,50 ve %10 KDV
        assertEquals(41.25, kalem.findViewById<BtEdit>(R.id.GENEL_TOPLAM).GetAsFloat(), 0.001)

        // virgülle yazılan fiyat sayı olarak saklanır
        kalemGir(ekran, 1, "2", "7,45")
        assertEquals(1, sayi("SELECT * FROM TBLSIPARHR WHERE STOK_KODU_RECID = 2 AND STOK_BF = 7.45"))
        // The second line adds no header: there is still exactly one TBLSIPARSB row.
        assertEquals(1, sayi("SELECT * FROM TBLSIPARSB"))
        val belge = SQLQuery("SELECT REC_NO FROM TBLSIPARSB").FieldByName("REC_NO").AsInteger()
        // Both lines point at that single header through BELGESB_RECNO = REC_NO, as well as
        // sharing BELGE_NO.
        assertEquals(2, sayi("SELECT * FROM TBLSIPARHR WHERE BELGE_NO = '${ekran.defBelgeNo}' AND BELGESB_RECNO = $belge"))
        assertEquals(2, liste.adapter.count)

        // kayıtlı belge yeni ekranda BELGE_NO rehberinden seçilince carisi ve kalemleriyle açılır
        val yeni = ekran()
        // A second screen opens the saved document through the BELGE_NO guide rather than by
        // creating a new one.
        yeni.findViewById<BitekBt>(R.id.BtnBELGE_NORehber).Click()
        val rehber = { pencere()?.window?.decorView?.let { getChildsForm(it).filterIsInstance<BtGrid>().singleOrNull() } }
        // The guide grid fills asynchronously; the test waits until it reports gridHazir before
        // touching its cells.
        bekle { rehber()?.gridHazir == true }
        // The BtLabel tagged 0 is a cell of the first guide row. It is clicked twice to select
        // that row, and the document then loads with both lines.
        getChildsForm(rehber()).filterIsInstance<BtLabel>().first { it.tag == 0 }.apply { performClick(); performClick() }
        bekle { yeni.findViewById<ListView>(R.id.lvHizliFatura).adapter?.count == 2 }
        assertEquals(ekran.defBelgeNo, yeni.defBelgeNo)
        // After loading from the guide, the label shows the name first and then the code, the
        // reverse of the order set by cariSec.
        assertEquals("Demir Ticaret\nC01", yeni.findViewById<TextView>(R.id.CARI_KODU_ADI).text.toString())
        assertTrue(liste.adapter.getView(1, null, liste).findViewById<TextView>(R.id.tvKalemMiktarFiyat).text.endsWith(" x 7,45"))
    }

    @Test
    fun cariListesindeSecilenCariBelgeyeGelir() {
        val ekran = ekran()
        ekran.FormCariDoldur()
        bekle { shadowOf(ekran).peekNextStartedActivity() != null }
        // The cari list is the activity that FormCariDoldur started; it is built from that exact
        // intent so any extras reach it.
        val liste = Robolectric.buildActivity(CariRehberList::class.java, shadowOf(ekran).nextStartedActivity).setup().get()
        val lv = liste.findViewById<ListView>(R.id.lvCariListe)
        bekle { lv.adapter?.count == 1 }
        lv.performItemClick(null, 0, 0)
        // Picking a row closes the list.
        assertTrue(liste.isFinishing)
        // The chosen cari reaches the first screen later, so the test waits for the label to fill
        // before comparing.
        bekle { ekran.findViewById<TextView>(R.id.CARI_KODU_ADI).text.isNotEmpty() }
        assertEquals("Demir Ticaret\nC01", ekran.findViewById<TextView>(R.id.CARI_KODU_ADI).text.toString())
        assertEquals("C01", ekran.findViewById<BtEdit>(R.id.CARI_KODU).GetAsString())
    }

    @Test
    fun satisBelgesindeKalemSatisKdvsiniAlir() {
        val ekran = ekran()
        grupAc(ekran)
        cariSec(ekran)
        val kalem = kalemGir(ekran, 1, "3")
        // S02 has SATIS_KDV 20 and ALIS_KDV 10. In this sales document (GCKOD 'C') the line takes
        // 20.
        assertEquals(1, sayi("SELECT * FROM TBLSIPARHR WHERE STOK_KODU_RECID = 2 AND KDV_ORANI = 20"))
        // 3 x 5,00 ve satış KDV'si %20 (alış KDV'si %10)
        assertEquals(18.0, kalem.findViewById<BtEdit>(R.id.GENEL_TOPLAM).GetAsFloat(), 0.001)
    }

    @Test
    fun subesi2OlanKullanicininBelgesiKalemleriyleYazdirilir() {
        // Set before the screen is built so the screen sees branch 2 from the start; tearDown
        // restores 0.
        appInfo.appSube_Kodu = 2
        val ekran = ekran()
        grupAc(ekran)
        cariSec(ekran)
        kalemGir(ekran, 0, "6", "23,35")
        ekran.findViewById<Button>(R.id.BtnFaturaYazdir).performClick()
        // The print preview is plain text in edtYazici of the dialog that BtnFaturaYazdir opens.
        val onizleme = pencere()!!.findViewById<BtEdit>(R.id.edtYazici).text.toString()
        // sayılar belgenin ondalığıyla, sütununda sağa yaslı: 6 x 23,35 = 140,10
        assertTrue(onizleme, onizleme.endsWith("S01       Ayran       6,00    23,35   140,10"))
    }

    // transfer belgesi (sınıf 9): servisten gelen belgenin teslimi olan kalemi iki kez düzenlenir; teslim miktarı kalır,
    // 91 tipli karşı satır kalemin kopyasıdır (miktarı teslim miktarında) ve bir kez eklenir
    @Test
    fun transferKalemiDuzenlenirTeslimMiktariKalirKarsiSatiriTek() {
        // All document types become class 9 for this test. Document T1 is seeded straight into
        // TBLFATSB/TBLSTOKHR with one line: GCMIK 5 and TESLIM_MIKTAR 2.
        servis.sema("").createStatement().use { st ->
            for (sql in listOf("UPDATE TBLSTOKBELGETIPSB SET BELGE_SINIF_KODU = 9",
                    "INSERT INTO TBLFATSB (BELGE_NO, BELGE_TIPI, SUBE_KODU, CARI_KODU_RECID, TOP_KALEM) VALUES ('T1', 21, 0, 1, 1)",
                    "INSERT INTO TBLSTOKHR (BELGE_NO, BELGESB_RECNO, BELGE_TIPI, SUBE_KODU, CARI_KODU_RECID, STOK_KODU_RECID, GCMIK, TESLIM_MIKTAR, STOK_BF, KDV_ORANI) " +
                            "VALUES ('T1', 1, 21, 0, 1, 1, 5, 2, 12.5, 10)")) st.execute(sql)
        }
        servis.listele("TBLFATSB", "TBLSTOKHR")
        guncelle()
        val ekran = ekran()
        ekran.findViewById<BitekBt>(R.id.BtnBELGE_NORehber).Click()
        val rehber = { pencere()?.window?.decorView?.let { getChildsForm(it).filterIsInstance<BtGrid>().singleOrNull() } }
        bekle { rehber()?.gridHazir == true }
        // The first guide row is T1, the only seeded document; the two clicks select it, as in the
        // earlier guide test.
        getChildsForm(rehber()).filterIsInstance<BtLabel>().first { it.tag == 0 }.apply { performClick(); performClick() }
        val liste = ekran.findViewById<ListView>(R.id.lvHizliFatura)
        bekle { liste.adapter?.count == 1 }
        // The same line is edited twice, to 4 and then to 3, to check that a second save does not
        // add a second counter row.
        for (miktar in listOf("4", "3")) {
            liste.adapter.getView(0, null, liste).performClick()
            val kalem = pencere()!!.findViewById<View>(R.id.PnlKalem).rootView
            kalem.findViewById<BtEdit>(R.id.GCMIK).SetText(miktar)
            kalem.findViewById<Button>(R.id.BtnStokKayit).performClick()
        }
        val q = SQLQuery("SELECT printf('%d %d %d %d %s', BELGE_TIPI, STOK_KODU_RECID, GCMIK, TESLIM_MIKTAR, BELGE_NO) AS S FROM TBLSTOKHR ORDER BY REC_NO")
        // Rows are ordered by REC_NO, so the edited line comes first: type 21, GCMIK 3,
        // TESLIM_MIKTAR still 2. Exactly one type 91 row follows, with GCMIK 0 and TESLIM_MIKTAR
        // equal to the last quantity, 3.
        assertEquals(listOf("21 1 3 2 T1", "91 1 0 3 T1"), (0 until q.RecordCount()).map { q.FieldByName("S").AsString().also { q.Next() } })
    }

    @Test
    fun barkodlaBulunanStokKalemPenceresiniAcar() {
        val ekran = ekran()
        cariSec(ekran)
        // The barcode button reveals the barcode entry row; the grid is not used at all in this
        // test.
        ekran.findViewById<View>(R.id.BtnKatagoriBarkod).performClick()
        assertEquals(View.VISIBLE, ekran.findViewById<View>(R.id.llStokKoduBarkod).visibility)
        // The trailing newline submits the entry. Without it no lookup would run and the wait
        // below would not end.
        ekran.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).setText("8690002\n")
        bekle { pencere()?.findViewById<View>(R.id.PnlKalem) != null }
        // Barcode 8690002 resolves through TBLSTOKBARSB's STOK_KODU_RECID 2 to S02 "Su".
        assertEquals("S02", pencere()!!.findViewById<BtEdit>(R.id.STOK_KODU).GetAsString())
        assertEquals("Su", pencere()!!.findViewById<BtEdit>(R.id.STOK_ADI).GetAsString())
    }

    @Test
    fun tamamlananBelgeIsaretlenirYeniEkranAcilirIptalBelgeyiSiler() {
        var ekran = ekran()
        grupAc(ekran)
        cariSec(ekran)
        kalemGir(ekran, 0, "3")
        // Completion asks for confirmation first; nothing is finalised until the positive button
        // is pressed.
        ekran.findViewById<Button>(R.id.BtnFisTamamla).performClick()
        assertEquals("Belge Aktarım İçin Onaylansın Mı?", mesaj())
        evet()
        bekle { ekran.isFinishing }
        val belge = SQLQuery("SELECT * FROM TBLSIPARSB")
        // After confirmation, the header has BELGE_ISLEM, AKTAR_KONTROL, TOP_KALEM (one line) and
        // FATURA_TIPI all equal to 1.
        assertEquals("1 1 1 1", listOf("BELGE_ISLEM", "AKTAR_KONTROL", "TOP_KALEM", "FATURA_TIPI").joinToString(" ") { belge.FieldByName(it).AsString() })
        // Completing finishes the screen and starts a new HizliFatura for the next document.
        assertEquals(HizliFatura::class.java.name, shadowOf(ekran).nextStartedActivity.component!!.className)

        ekran = ekran()
        grupAc(ekran)
        cariSec(ekran)
        kalemGir(ekran, 1, "2")
        // Cancelling a document with one line also asks for confirmation; evet confirms it.
        ekran.findViewById<Button>(R.id.BtnFisIptal).performClick()
        evet()
        bekle { ekran.isFinishing }
        assertEquals(0, sayi("SELECT * FROM TBLSIPARHR WHERE BELGE_NO = '${ekran.defBelgeNo}'"))
        assertEquals(0, sayi("SELECT * FROM TBLSIPARSB WHERE BELGE_NO = '${ekran.defBelgeNo}'"))
        // Only the cancelled document's header and lines are removed; the completed one from the
        // first half remains.
        assertEquals(1, sayi("SELECT * FROM TBLSIPARSB"))
    }
}
