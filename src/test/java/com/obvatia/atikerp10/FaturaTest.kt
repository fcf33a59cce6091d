/*
 * Runs the Fatura invoice screen under Robolectric against a LokalServisStub whose server-side
 * rows are seeded in setUp and offered through servis.listele. Each test opens the invoice by
 * calling guncelle and then the main-menu entry, and fills it through field focus changes, the
 * item-menu dialog and the cari guide activity. It then checks the item list and totals, the local
 * tables through SQLQuery and BtQuery, and the server tables through plain JDBC statements on
 * servis.sema(""). The helpers all read the screen through `kontrol`, so any step that starts a
 * new Fatura must reassign it. tearDown stops the stub and resets the appInfo and genelPrm globals
 * that login and the tests change.
 */
package com.obvatia.atikerp10

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp10.Libs.LocalParamsInit
import com.obvatia.atikerp10.adapters.CariBilgileri
import com.obvatia.atikerp10.Libs.genelPrm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.TUserSettings
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appInfo
import com.obvatia.stubs.LokalServisStub
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.getChildsForm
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat

// fatura ekranı: ana menüden açılan satış faturası (tip 1); tablolar Güncelle ile servisten gelir
@RunWith(RobolectricTestRunner::class)
class FaturaTest {
    /**
     * Controller of the Fatura being tested; menudenFatura,
     * aktarimdanSonraAcilanBelgeYeniNumarayla and its helpers replace it whenever a new invoice
     * activity is started.
     */
    private lateinit var kontrol: ActivityController<Fatura>
    /**
     * A getter rather than a stored value, so every helper follows the latest `kontrol` after it
     * is reassigned.
     */
    private val ekran get() = kontrol.get()
    /**
     * Stub used both as the server the app calls (its URL is saved in setUp) and as a JDBC source
     * for seeding and checking server rows.
     */
    private val servis = LokalServisStub()

    // servisin (şirket şeması) satırları
    private fun sunucu(vararg komutlar: String) = servis.sema("").createStatement().use { st -> komutlar.forEach { st.execute(it) } }

    // Güncelle, ardından ana menünün satış faturası seçeneği
    private fun faturaAc() {
        // The update has to run first so that the menu and document-type tables exist locally
        // before the menu entry is opened.
        guncelle()
        menudenFatura()
    }

    /**
     * Opens the menu's invoice entry and builds the activity from the intent it started; each call
     * starts a fresh Fatura and leaves any earlier one as it was.
     */
    private fun menudenFatura() {
        // The menu number is passed exactly as written here.
        MenuAc("61813612021181191209196120")
        // Takes the intent that MenuAc started on the application; setup drives the new Fatura
        // through create, start and resume.
        kontrol = Robolectric.buildActivity(Fatura::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
    }

    // kullanıcı Giris'ten girer; servisteki TBLLOGINMAS satırında anlık aktarım açık
    private fun girisYap() {
        // The license value is stored before the Giris screen is built.
        VeriKaydetString("1", "Lisans")
        // The login row goes into the BITEK schema, while the company rows seeded in setUp use
        // servis.sema("").
        servis.sema("BITEK").createStatement().use {
            it.execute("INSERT INTO TBLLOGINMAS (KULLANICI_NO, KULLANICI_ADI, SIFRE, SUBE_KODU, ONLINE_AKTARIM, PLASIYER_KODU) VALUES (0, 'ayşe', 'gizli', 0, 'E', 'P01')")
        }
        val giris = Robolectric.buildActivity(Giris::class.java).setup().get()
        giris.findViewById<EditText>(R.id.KULLANICI_ADI).setText("ayşe")
        giris.findViewById<EditText>(R.id.SIFRE).setText("gizli")
        giris.findViewById<View>(R.id.btnGiris).performClick()
        // Login counts as done once the login panel is hidden.
        bekle { giris.findViewById<View>(R.id.llGiris).visibility == View.GONE }
    }

    @Before
    fun setUp() {
        // Assigned before the calls below, which are given no context argument here.
        appContext = RuntimeEnvironment.getApplication()
        VeriKaydetString(servis.baslat(), "LocalServiceURL")
        LocalParamsInit()
        sunucu("INSERT INTO TBLSTOKBELGETIPSB (BELGE_TIPI, MENUAD, GCKOD, BELGE_ADI, BELGE_SINIF_KODU, KARSI_BELGE_TIPI, NUMARA_BOY, YEVMIYE_KAYDI_VARMI, " +
                "KARSIT_INCELEME, KDV_HESAPLANSIN, TEVKIFATLI_MI, OTOMATIK_NUMARA) VALUES (1, 'Fatura', 'C', 'Satış Faturası', 1, 0, 8, 'H', 'H', 'E', 'H', 'H')",
                "INSERT INTO ATBLPROGPRMS (PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_STR) VALUES (1, 0, 'FAT1', 'SATRISK1', 'E')",
                "INSERT INTO TBLCARISB (CARI_KODU, CARI_ADI) VALUES ('C01', 'Demir Ticaret')",
                // carinin bakiyesi 100
                "INSERT INTO TBLCARIHR (CARI_KODU_RECID, BORC) VALUES (1, 100)",
                "INSERT INTO TBLSTOKSB (STOK_KODU, STOK_ADI, SATIS_KDV, ALIS_KDV) VALUES ('S01', 'Vida', 18, 8), ('S02', 'Somun', 18, 8)",
                "INSERT INTO TBLSTOKDEPOSB (DEPO_KODU, DEPO_ADI) VALUES (1, 'Merkez')",
                "INSERT INTO TBLPLASIYERSB (PLASIYER_KODU, PLASIYER_ADI, ACIK_SUBELER, MOBIL_ACIKLAMA) VALUES ('P01', 'Ali Veli', '(0)', 'Kuzey bölgesi')")
        // A test that needs another table, such as TBLCARIALTSB, must list it in the same way
        // before it opens the invoice.
        servis.listele("TBLPLASIYERSB", "TBLSTOKBELGETIPSB", "ATBLPROGPRMS", "TBLCARISB", "ZZ_MOBCARIBAKIYE", "ZZ_PRG_VIEWMOBCARIRISKLERI", "TBLSTOKSB", "TBLSTOKDEPOSB",
                "TBLFATSB", "TBLSTOKHR", "TBLNUMMAS", "TBLFATBELGENUMSB", "TBLKULLEVRAKSERI", "TBLKASAHR", "TBLKASAISLEM", "TBLBANKAKKHR", "TBLSIPARSB", "TBLSIPARHR",
                "TBLCARIHR")
    }

    // girişin doldurduğu oturum bilgileri sonraki testlere kalmasın
    @After
    fun tearDown() {
        servis.durdur()
        // Login fills these globals, and the order test sets the depot flag, so they are put back
        // for the next test.
        appInfo.userSettings = TUserSettings()
        appInfo.appUserName = ""
        genelPrm.Rec_DEPO_UYGULAMASI = false
    }

    private fun edit(id: Int) = ekran.findViewById<BtEdit>(id)

    // kutuya yazılır; odak sonraki kutuya geçince çıkış olayı çalışır
    private fun yaz(vararg alanlar: Pair<Int, String>) {
        // Focus is requested before each text is set, so the previous field loses focus and its
        // exit handling runs with its value already written.
        for ((id, metin) in alanlar) {
            edit(id).requestFocus()
            edit(id).setText(metin)
        }
        // Moving focus to PLASIYER_KODU at the end makes the last field written also run its exit
        // handling.
        edit(R.id.PLASIYER_KODU).requestFocus()
    }

    /**
     * The cast fails if the newest dialog is a framework AlertDialog rather than the appcompat
     * one; the order and cash-sale tests cast to android.app.AlertDialog instead.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    // pencerenin olumlu düğmesi (tıklama ana kuyruktan işlenir)
    private fun evet() {
        val d = dialog()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Returns only after the dialog has closed, so the next step sees the screen state that
        // the button click produced.
        bekle { !d.isShowing }
    }

    /**
     * Reads the message text of the newest dialog; the !! throws if that dialog has no message
     * view.
     */
    private fun mesaj() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    // kalem düğmesinin menüsünden seçim
    private fun menu(secenek: String) {
        // Opens the item menu, which appears as a list dialog.
        ekran.findViewById<BitekBt>(R.id.BtnKalemIslem).Click()
        val liste = dialog().listView
        // Matches an entry by its text and throws NoSuchElementException if no entry has that
        // text.
        val i = (0 until liste.adapter.count).first { liste.adapter.getItem(it).toString() == secenek }
        liste.performItemClick(null, i, 0)
    }

    /**
     * Depot 1 is always used; an empty discount string leaves SATRISK1 blank, and the server then
     * stores null (see tamamlananBelge...).
     */
    private fun kalemEkle(stok: String, miktar: String, fiyat: String, iskonto: String = "") {
        yaz(R.id.STOK_KODU to stok, R.id.DEPO_KODU to "1", R.id.GCMIK to miktar, R.id.STOK_BF to fiyat, R.id.SATRISK1 to iskonto)
        menu(ekran.getString(R.string.Kayit_Tamamla_Ve_Sakla))
    }

    private fun liste() = ekran.findViewById<ListView>(R.id.lvFatSiparis)

    private fun toplam() = edit(R.id.GENEL_TOPLAM).GetAsFloat()

    // cari rehberi açılır, listedeki ilk cari (C01) seçilir; rehber kapanınca fatura öne gelir
    private fun cariSec() {
        // The invoice goes to the background while the guide is open, and resume brings it back so
        // it can show the chosen cari.
        ekran.findViewById<Button>(R.id.BtnCariSec).performClick()
        kontrol.pause()
        val rehber = Robolectric.buildActivity(CariRehberList::class.java, shadowOf(ekran).nextStartedActivity).setup().get()
        val lv = rehber.findViewById<ListView>(R.id.lvCariListe)
        // The guide fills its list later, so the code waits for the list to have rows before
        // clicking the first one.
        bekle { (lv.adapter?.count ?: 0) > 0 }
        lv.performItemClick(null, 0, 0)
        // Choosing a cari must close the guide.
        assertTrue(rehber.isFinishing)
        kontrol.resume()
        bekle { edit(R.id.CARI_KODU).text.toString() == "C01" }
        // Moves from the header to the item section, where the STOK_KODU and GCMIK fields are
        // filled.
        ekran.findViewById<Button>(R.id.BtnKalemBilgileri).performClick()
    }

    // cari rehberden seçilir, kalem bölümüne geçilir, iki kalem eklenir (20 + %10 iskontolu 45, %18 KDV)
    private fun ikiKalemliFatura() {
        // Worked totals: S01 2 x 10 = 20, VAT 23,60; S02 1 x 50 less 10 percent = 45, VAT 53,10;
        // the general total is 76,70.
        cariSec()
        kalemEkle("S01", "2", "10")
        kalemEkle("S02", "1", "50", "10")
    }

    @Test
    fun satisFaturasiKalemleriVeToplamiKutuphanedenGelir() {
        faturaAc()
        ikiKalemliFatura()
        assertEquals(2, liste().adapter.count)
        // 45 x 1,18 = 53,10, and the row shows the net price after discount, not 50.
        assertEquals("S02  1,00 x 45,00 = 53,10", liste().adapter.getItem(1).toString())
        // Each stored item row carries the invoice's own mobUID, one row for each item.
        assertEquals(listOf(ekran.mobUID, ekran.mobUID), yerel("SELECT MOB_UID FROM TBLSTOKHR"))
        assertEquals("76,70", edit(R.id.GENEL_TOPLAM).text.toString())
        assertEquals(76.7, toplam(), 0.001)
        val q = BtQuery()
        // The header is also written to the local TBLFATSB with the same total, and its
        // CARI_KODU_RECID is 1, the first TBLCARISB row (C01).
        q.SQL.setText("SELECT GENEL_TOPLAM, CARI_KODU_RECID FROM TBLFATSB")
        q.Open()
        assertEquals(76.7, q.FieldByName("GENEL_TOPLAM").AsFloat(), 0.001)
        assertEquals(1, q.FieldByName("CARI_KODU_RECID").AsInteger())

        // %5 iskontolu 10 x 18,50: yazdırılan satır kütüphanenin net fiyatıyla (17,575), toplamdaki gibi 175,75
        kalemEkle("S01", "10", "18,50", "5")
        ekran.findViewById<Button>(R.id.BtnFaturaYazdir).performClick()
        // Reads the newest alert dialog each time it is called; when no printer preview is open
        // the nullable text turns into the string "null", so the wait below simply keeps polling.
        val onizleme = { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<BtEdit?>(R.id.edtYazici)?.text.toString() }
        bekle { onizleme().contains("Vida") }
        // 10 x 18,50 less 5 percent = 10 x 17,575 = 175,75, which is the same value the total
        // uses, not a rounded unit price times 10.
        assertTrue(onizleme(), Regex("\n  Vida +10 +175,75\n").containsMatchIn(onizleme()))

        // miktarsız kalem kaydedilmez
        kalemEkle("S01", "0", "10")
        // An item with zero quantity is refused with this message and is not added.
        assertEquals("Miktar Oluşmamış", mesaj())
        evet()
        // The list still holds 3 rows: the two first items and the 175,75 line.
        assertEquals(3, liste().adapter.count)

        // tanımsız depo kodu uyarılır
        yaz(R.id.DEPO_KODU to "9")
        // An unknown depot code brings a warning and leaves the depot name empty.
        assertTrue(mesaj().startsWith("Aranan Depo Kodu [ 9 ]"))
        assertEquals("", edit(R.id.DEPO_ADI).text.toString())
        // tanımsız plasiyer kodu da
        yaz(R.id.BELGE_PLASIYER_KODU to "P09")
        assertTrue(mesaj().startsWith("Aranan Plasiyer [ P09 ]"))
    }

    // belge numarası rehberi açılır, ilk kayıtlı belge seçilir
    private fun rehberdenIlkBelgeyiAc() {
        ekran.findViewById<BitekBt>(R.id.BtnBELGE_NORehber).Click()
        bekle { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Exactly one BtGrid must be in the dialog; single throws otherwise.
        val grid = getChildsForm(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<BtGrid>().single()
        bekle { grid.gridHazir }
        // With no quantity only the double tap is made, which here opens the chosen document.
        miktarGir(grid, 0, null)
    }

    // ızgaranın satırına çift dokunulur, sorulan miktar girilir
    private fun miktarGir(grid: BtGrid, satir: Int, miktar: String?) {
        // The grid's cells are BtLabel views whose tag is their row index; two clicks act as a
        // double tap on that row.
        val hucre = getChildsForm(grid).filterIsInstance<BtLabel>().first { it.tag == satir }
        hucre.performClick()
        hucre.performClick()
        if (miktar == null) return
        // A quantity prompt is expected only when a quantity is given, and it has a single
        // EditText.
        bekle { ShadowDialog.getLatestDialog() != null && dialog().isShowing }
        getChildsForm(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(miktar)
        evet()
    }

    @Test
    fun siparistenSecilenKalemlerFaturayaGelirSiparisinKalaniDuser() {
        // C01'in açık siparişi (kalan 10 ve 3), başka carinin siparişi; Güncelle siparişlerin kalanlarını ve satırlarını getirir;
        // depo uygulamasında belgenin genel deposu görünür
        genelPrm.Rec_DEPO_UYGULAMASI = true
        sunucu("INSERT INTO ATBLPROGPRMS (PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_STR) VALUES (1, 0, 'FAT1', 'GENEL_DEPO_KODU', 'E')",
                "INSERT INTO TBLSTOKBELGETIPSB (BELGE_TIPI, BELGE_SINIF_KODU) VALUES (21, 2)",
                "INSERT INTO TBLCARISB (CARI_KODU, CARI_ADI) VALUES ('C02', 'Kaya Yapı')",
                "INSERT INTO TBLSIPARSB (BELGE_NO, EVRAK_NO, BELGE_TIPI, CARI_KODU_RECID, SUBE_KODU) VALUES ('SIP1', 'E1', 21, 1, 0), ('SIP2', 'E1', 21, 2, 0)",
                "INSERT INTO TBLSIPARHR (BELGE_NO, BELGESB_RECNO, STOK_KODU_RECID, GCMIK, TESLIM_MIKTAR, STOK_BF, KDV_ORANI, SATRISK1) VALUES " +
                        "('SIP1', 1, 1, 10, 0, 10, 18, 0), ('SIP1', 1, 2, 5, 2, 50, 18, 10), ('SIP2', 2, 1, 4, 0, 10, 18, 0), ('SIP1', 1, 1, 2, 0, 10, 18, 0)")
        faturaAc()
        cariSec()

        // Opens the link popup and takes its first entry, the order selection dialog.
        ekran.findViewById<BitekBt>(R.id.BtnPopUpBaglanti).Click()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).findViewById<ListView>(R.id.lvBtpOPuP).performItemClick(null, 0, 0)
        val siparis = ShadowDialog.getLatestDialog()
        val grid = siparis.findViewById<BtGrid>(R.id.GrdSiparisSecim)!!
        bekle { grid.gridHazir }
        // Only C01's order lines appear (records 1, 2 and 4); record 3 of SIP2 is left out.
        assertEquals(listOf("1", "2", "4"), (0 until grid.RecordCount()).map { grid.getRowByIndex(it)!!["KAYIT_NO"] })
        // sıralama listesi: boş seçim ve sorgunun her kolonu, Türkçe başlığıyla
        val siralama = siparis.findViewById<BtComboBox>(R.id.SIRALAMA_ALANI)!!
        // The sort list is an empty entry followed by one title for each query column, in column
        // order.
        assertEquals(listOf("", "Belge No", "Evrak No", "Açıklama", "Teslim Tarihi", "Stok Kodu", "Stok Adı", "Baglanti Miktar", "Teslim Miktar", "Kalan", "Kayit Miktar",
                "Stok Bakiye", "Depo Bakiye", "Tarih", "Baglanti Fiyat", "O Fatisk1", "O Fatisk2", "O Fatisk3", "Stok Uygulanan İskonto", "Vade Günü", "Vade Tarihi", "Kayit No", "Belge List No"),
                (0 until siralama.count).map { siralama.getItemAtPosition(it).toString() })

        // kalandan büyük miktar kabul edilmez, kalan kadar seçilir
        miktarGir(grid, 1, "5")
        // Row 1 is record 2, whose remainder is 3, so 5 is refused; after the message its
        // remainder of 3 is selected, as the S02 3,00 row below shows.
        assertEquals("Miktar Kalan Miktardan Büyük Olamaz", mesaj())
        evet()
        // Row 0 is record 1, for 4 of its 10.
        miktarGir(grid, 0, "4")
        // sonradan 0 girilen satır aktarılmaz
        miktarGir(grid, 2, "2")
        // Row 2 (record 4) first gets 2 and then 0, and a line with 0 is not transferred.
        miktarGir(grid, 2, "0")
        siparis.findViewById<Button>(R.id.BtnAktar)!!.performClick()

        // Record 2's S02 line comes first in the list, then record 1's S01 line.
        assertEquals(2, liste().adapter.count)
        assertTrue(liste().adapter.getItem(0).toString().startsWith("S02  3,00 x 45,00"))
        assertTrue(liste().adapter.getItem(1).toString().startsWith("S01  4,00 x 10,00"))
        val q = SQLQuery("SELECT KAYIT_NO, TESLIM_MIKTAR, KALAN FROM TBLMOBSIPARISHAREKET ORDER BY KAYIT_NO")
        // The order lines are updated in place: record 1 delivered 4, remainder 10 − 4 = 6; record
        // 2 delivered 2 + 3 = 5, remainder 0; records 3 and 4 are unchanged.
        assertEquals(listOf("1 4 6", "2 5 0", "3 0 4", "4 0 2"), (0 until q.RecordCount()).map {
            listOf("KAYIT_NO", "TESLIM_MIKTAR", "KALAN").joinToString(" ") { a -> q.FieldByName(a).AsString() }.also { q.Next() } })
    }

    /**
     * Returns the first column of every row as a string, moving to the next row after each read.
     */
    private fun yerel(metin: String) = SQLQuery(metin).let { q -> (0 until q.RecordCount()).map { q.FieldByName(q.Fields()[0]).AsString().also { q.Next() } } }

    // cari rehberden seçilir, virgüllü fiyat ve boş iskontoyla bir kalem (2 x 12,50, %18 KDV: 29,50); ekranın tarihiyle
    private fun kalemliBelge() {
        // 2 x 12,50 = 25, x 1,18 = 29,50; the decimal comma in the price has to be parsed.
        cariSec()
        kalemEkle("S01", "2", "12,50")
    }

    private fun tamamla() {
        kalemliBelge()
        // Completing first asks whether to send the document; evet confirms it.
        ekran.findViewById<Button>(R.id.BtnFisTamamla).performClick()
        assertEquals("Belge Aktarım İçin Onaylansın Mı?", mesaj())
        evet()
    }

    /**
     * Matches the date format of the screen's TARIH field; the !! throws if the server date is
     * null.
     */
    private fun gun(d: java.sql.Date?) = SimpleDateFormat("dd.MM.yyyy").format(d!!)

    // giriş, Güncelle, menüden fatura; tamamlanan belge servise gider, yerelde gönderildi işaretlenir, yeni belge açılır
    @Test
    fun tamamlananBelgeBakiyeyeEklenirServiseGiderYeniBelgeAcilir() {
        girisYap()
        faturaAc()
        // The screen's date is read before completing so that it can be compared with the dates
        // stored on the server.
        val tarih = edit(R.id.TARIH).text.toString()
        tamamla()
        bekle { ekran.isFinishing }
        // Once the document is completed, the screen finishes and starts a new Fatura.
        assertEquals(Fatura::class.java.name, shadowOf(ekran).nextStartedActivity.component!!.className)
        // The subquery needs exactly one local item row; all three flags (header control, header
        // sent, item sent) must be 1.
        assertEquals(listOf("1 1 1"), yerel("SELECT AKTAR_KONTROL || ' ' || AKTARILDI || ' ' || (SELECT AKTARILDI FROM TBLSTOKHR) FROM TBLFATSB"))
        // The balance is 100 + 29,50.
        assertEquals(listOf("129.5"), yerel("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE"))
        val r = servis.sema("").createStatement().executeQuery("SELECT F.MOB_UID, F.GENEL_TOPLAM, F.TARIH, H.TARIH, H.GCMIK, H.STOK_BF, H.SATRISK1, H.BELGE_TIPI " +
                "FROM TBLFATSB F JOIN TBLSTOKHR H ON H.BELGESB_RECNO = F.REC_NO")
        assertTrue(r.next())
        // The server header and item keep the mobUID, the total, the screen's date for both,
        // quantity and price with four decimals, a null discount when the field was left empty,
        // and type 1.
        assertEquals(listOf(ekran.mobUID, "29.50", tarih, tarih, "2.0000", "12.5000", null, "1"),
                listOf(r.getString(1), r.getString(2), gun(r.getDate(3)), gun(r.getDate(4)), r.getString(5), r.getString(6), r.getString(7), r.getString(8)))
    }

    /**
     * Returns the first column of every row as a string.
     */
    private fun sunucuKolon(sql: String) = servis.sema("").createStatement().executeQuery(sql).let { r -> generateSequence { if (r.next()) r.getString(1) else null }.toList() }

    // biri yarım kalır, ikisi tamamlanıp gider: tamamlanınca açılan belge telefondaki hiçbir belgenin numarasını almaz ve boştur;
    // servis her belgeyi bir kez, kendi kalemiyle tutar, serinin tek sayacı telefonunkiyle aynıdır
    @Test
    fun aktarimdanSonraAcilanBelgeYeniNumarayla() {
        girisYap()
        faturaAc()
        // This first document is left open with one item and is never completed.
        kalemliBelge()
        menudenFatura()
        repeat(2) {
            // The number of each new screen must not belong to any local document, including the
            // one left open.
            assertTrue(edit(R.id.BELGE_NO).text.toString() !in yerel("SELECT BELGE_NO FROM TBLFATSB"))
            tamamla()
            // Each completed document has only its own single item.
            assertEquals(1, liste().adapter.count)
            bekle { ekran.isFinishing }
            // After completion the finished screen's started intent builds the next invoice, and
            // `kontrol` is reassigned to it.
            kontrol = Robolectric.buildActivity(Fatura::class.java, shadowOf(ekran).nextStartedActivity).setup()
        }
        assertTrue(edit(R.id.BELGE_NO).text.toString() !in yerel("SELECT BELGE_NO FROM TBLFATSB"))
        // The server keeps each sent local number in BELGE_KOD5, one row for each of the two sent
        // documents.
        assertEquals(yerel("SELECT BELGE_NO FROM TBLFATSB WHERE AKTARILDI = 1 ORDER BY BELGE_NO"), sunucuKolon("SELECT BELGE_KOD5 FROM TBLFATSB ORDER BY BELGE_KOD5"))
        // The server gives its own BELGE_NO, different from every local number.
        assertTrue(sunucuKolon("SELECT BELGE_NO FROM TBLFATSB").none { it in yerel("SELECT BELGE_NO FROM TBLFATSB") })
        // Two server headers, each joined to exactly one item with the same REC_NO and BELGE_NO.
        assertEquals(listOf("1", "1"), sunucuKolon("SELECT COUNT(*) FROM TBLFATSB F JOIN TBLSTOKHR H ON H.BELGESB_RECNO = F.REC_NO AND H.BELGE_NO = F.BELGE_NO GROUP BY F.REC_NO"))
        // After both sends, the series counter is the same on the phone and on the server.
        assertEquals(yerel("SELECT MAS_SERI || MAS_SONNO FROM TBLNUMMAS"), sunucuKolon("SELECT MAS_SERI || MAS_SONNO FROM TBLNUMMAS"))
    }

    // tutarı kasaya işlenen belge: ödeme tipi seçilir (0 Kasa, 1 Pos), tahsilat yerelde yazılıp servise gider, belge tamamlanıp
    // gönderilir; makbuz servisin numarasıyla, kapatılınca servisin evrak numarasıyla fatura gelir
    private fun pesinSatis(tip: Int, makbuzBasligi: String, tablo: String, baglanti: String, kolonlar: String, beklenen: List<String>) {
        // These parameters make the document's total go to the cash register, with cash K01 and
        // POS B01.
        sunucu("INSERT INTO TBLKASAISLEM (ISLEM_BELGE_TIPI, ISLEM_MODUL_KODU) VALUES (1, 'C')",
                "INSERT INTO ATBLPROGPRMS (PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_STR) VALUES (1, 0, 'FAT1', 'TUTAR_KASAYA_ISLENSIN_MI', 'E'), " +
                        "(1, 0, 'FAT1', 'KASA_KODU', 'K01'), (1, 0, 'BANKA', 'POS_KODU', 'B01')")
        girisYap()
        faturaAc()
        kalemliBelge()
        ekran.findViewById<Button>(R.id.BtnFisTamamla).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, tip, 0)
        // The amount offered for collection equals the document total, 29,50.
        assertEquals("Tahsilat Tutarı : 29,50 TL", mesaj())
        evet()
        val pencere = { ShadowAlertDialog.getLatestAlertDialog() }
        val onizleme = { pencere()?.findViewById<BtEdit?>(R.id.edtYazici)?.text.toString() }
        bekle { onizleme().contains(makbuzBasligi) }
        // The local collection row must already be marked as sent while the receipt is showing.
        val yerelNo = SQLQuery("SELECT BELGE_NO, AKTARILDI FROM $tablo")
        assertEquals("1", yerelNo.FieldByName("AKTARILDI").AsString())
        val sunucu = servis.sema("").createStatement()
        // The server row is found by matching the `baglanti` column with the local BELGE_NO;
        // column 1 is the server BELGE_NO.
        val k = sunucu.executeQuery("SELECT BELGE_NO, $kolonlar FROM $tablo WHERE $baglanti = '${yerelNo.FieldByName("BELGE_NO").AsString()}'")
        assertTrue(k.next())
        // The receipt shows the server's document number and the salesman's name.
        assertTrue(onizleme(), onizleme().contains("Belge Numarası : ${k.getString(1)}\n") && onizleme().contains(" Ali Veli\n"))
        // The expected values start at column 2 because column 1 is BELGE_NO.
        assertEquals(beklenen, beklenen.indices.map { k.getString(it + 2) })
        val f = sunucu.executeQuery("SELECT GENEL_TOPLAM, EVRAK_NO FROM TBLFATSB WHERE MOB_UID = '${ekran.mobUID}'")
        assertTrue(f.next())
        // The invoice was also sent to the server and found by its mobUID.
        assertEquals("29.50", f.getString(1))
        assertEquals(listOf("1"), yerel("SELECT AKTAR_KONTROL FROM TBLFATSB"))
        // tahsilat servisteki bakiyeye de işlenir: makbuzdaki bakiye (100), Güncelle telefona onu getirir
        assertTrue(onizleme(), Regex("Bakiye :\\s+100,00 TL").containsMatchIn(onizleme()))
        // On the server the balance is 129,50 − 29,50 = 100,00 once the collection is included.
        assertEquals(listOf("100.00"), sunucuKolon("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE WHERE CARI_KODU = 'C01'"))
        pencere().findViewById<Button>(R.id.BtnKapat).performClick()
        // Closing asks for confirmation; after it, the preview shows the invoice with the server's
        // EVRAK_NO.
        evet()
        bekle { onizleme().contains("Evrak No       : ${f.getString(2)}\n") }
        guncelle()
        // After the update the local balance is the server's 100 instead of the 129,5 that
        // completing alone would give.
        assertEquals(listOf("100"), yerel("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE WHERE CARI_KODU = 'C01'"))
    }

    /**
     * Cash: TBLKASAHR, linked through BT_STRING_1, holds the amount, cash code K01 and the cari.
     */
    @Test
    fun kasaIlePesinSatistaKasaKaydiVeBelgeServiseGider() = pesinSatis(0, "KASA TAHSILAT MAKBUZU", "TBLKASAHR", "BT_STRING_1",
            "TUTAR, KASA_KODU, CARI_KODU", listOf("29.50", "K01", "C01"))

    /**
     * POS: TBLBANKAKKHR, linked through KAYIT_ACIKLAMA, holds the amount, bank B01, the cari and
     * today's date as the POS date.
     */
    @Test
    fun posIlePesinSatistaKartKaydiVeBelgeServiseGider() = pesinSatis(1, "KREDİ KARTI TAHSILAT MAKBUZU", "TBLBANKAKKHR", "KAYIT_ACIKLAMA",
            "KK_CEKILEN_TUTAR, KK_BANKA_KODU, CARI_KODU, POSTARIH", listOf("29.50", "B01", "C01", SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())))

    // market ekranının plasiyer listesi servisin TBLPLASIYERSB'sinden, her plasiyer notuyla; uzun basılan plasiyer pencerede
    @Test
    fun plasiyerListesiNotlariGosterir() {
        // The market screen is built only to be the source of the guide's intents.
        val market = Robolectric.buildActivity(MarketSatis::class.java).setup().get()
        val rehber = Robolectric.buildActivity(CariRehberList::class.java, Intent(market, CariRehberList::class.java).putExtra("gonderilenSinif", "MarketPlasiyer")).setup().get()
        val lv = rehber.findViewById<ListView>(R.id.lvCariListe)
        bekle { (lv.adapter?.count ?: 0) > 0 }
        // The row's detail line shows MOBIL_ACIKLAMA from the seeded salesman.
        assertEquals("Kuzey bölgesi", lv.adapter.getView(0, null, lv).findViewById<TextView>(R.id.tvSatirBilgi).text.toString())
        lv.onItemLongClickListener.onItemLongClick(lv, null, 0, 0)
        // A long press shows the salesman as name - code.
        assertEquals("Ali Veli - P01", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvItemAd).text.toString())
        // menüsü açık denetçi listesinde "Cari Bilgi Detayları" boş cari listesini okumaz
        val rut = Robolectric.buildActivity(CariRehberList::class.java, Intent(market, CariRehberList::class.java).putExtra("gonderilenSinif", "RutPlanKonumRaporu")).setup().get()
        val rutLv = rut.findViewById<ListView>(R.id.lvCariListe)
        bekle { (rutLv.adapter?.count ?: 0) > 0 }
        rutLv.onItemLongClickListener.onItemLongClick(rutLv, null, 0, 0)
        // Picks the first entry of the long-press menu; the test only needs this to run without
        // error.
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listView).performItemClick(null, 0, 0)
    }

    // alt cari rehberinde alt carinin adının bir parçası aranır
    @Test
    fun altCariAdiylaAranir() {
        // Two sub-caris of C01 (RECID 1), offered to the app through listele before the invoice
        // opens.
        sunucu("INSERT INTO TBLCARIALTSB (CARI_KODU_RECID, CARI_ALTKODU, ALTCARI_ACIKLAMA) VALUES (1, 'A1', 'Kadıköy Şube'), (1, 'A2', 'Bostancı Şube')")
        servis.listele("TBLCARIALTSB")
        faturaAc()
        cariSec()
        ekran.findViewById<Button>(R.id.BtnAltCariSec).performClick()
        val rehber = Robolectric.buildActivity(CariRehberList::class.java, shadowOf(ekran).nextStartedActivity).setup().get()
        // "Bostan" is part of only the second name.
        rehber.findViewById<EditText>(R.id.etArama).setText("Bostan")
        rehber.findViewById<RadioButton>(R.id.rbKod).performClick()
        val lv = rehber.findViewById<ListView>(R.id.lvCariListe)
        // After the radio button click, only A2 is left in the list.
        assertEquals(listOf("A2"), (0 until lv.adapter.count).map { (lv.adapter.getItem(it) as CariBilgileri).cariKodu })
        lv.performItemClick(null, 0, 0)
        // The choice is kept in Fatura's shared static holder.
        assertEquals("A2", Fatura.GlobalCariBilgileri.globalAltCariKodu)
    }

    @Test
    fun riskLimitiAsanCarideBelgeDurdurulurVeSilinir() {
        // A remaining limit of 15 is below the document's 29,50.
        sunucu("INSERT INTO ZZ_PRG_VIEWMOBCARIRISKLERI (CARI_KODU, KALAN_LIMIT, LIMIT_KONTROL_1) VALUES ('C01', 15, 2)")
        faturaAc()
        tamamla()
        assertEquals("Cari Risk Limiti Aşıldı. İşlem Durdurulacak !", mesaj())
        evet()
        bekle { ekran.isFinishing }
        // Stopping removes both the local header and its items.
        assertEquals(listOf("0", "0"), yerel("SELECT (SELECT COUNT(*) FROM TBLFATSB) UNION ALL SELECT (SELECT COUNT(*) FROM TBLSTOKHR)"))
        // The balance stays at the seeded 100.
        assertEquals(listOf("100"), yerel("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE"))
    }

    @Test
    fun iptalEdilenBelgeninSatirlariSilinirNumarasiGeriAlinir() {
        // Automatic numbering is switched on, and the last number on the server is 00000041.
        sunucu("UPDATE TBLSTOKBELGETIPSB SET OTOMATIK_NUMARA = 'E' WHERE BELGE_TIPI = 1",
                "INSERT INTO TBLFATBELGENUMSB (FATIRSIP, SUBE_KODU, FATIRS_SERI, FATIRS_SONNO, FATIRSIP_NO) VALUES (1, 0, '', '00000041', '00000041')")
        faturaAc()
        ikiKalemliFatura()
        // The document takes the next number, 41 + 1.
        assertEquals("00000042", edit(R.id.EVRAK_NO).text.toString())
        // The local counter moves forward as soon as the number is given.
        assertEquals(listOf("00000042"), yerel("SELECT FATIRSIP_NO FROM TBLFATBELGENUMSB"))

        ekran.findViewById<Button>(R.id.BtnFisIptal).performClick()
        evet()
        bekle { ekran.isFinishing }
        assertEquals(listOf("0", "0"), yerel("SELECT (SELECT COUNT(*) FROM TBLFATSB) UNION ALL SELECT (SELECT COUNT(*) FROM TBLSTOKHR)"))
        // Cancelling puts both the document number and the last number back to 00000041.
        assertEquals(listOf("00000041 00000041"), yerel("SELECT FATIRSIP_NO || ' ' || FATIRS_SONNO FROM TBLFATBELGENUMSB"))
    }

    @Test
    fun kayitliBelgeRehberdenSecilinceKalemleriyleAcilir() {
        faturaAc()
        ikiKalemliFatura()
        val belgeNo = edit(R.id.BELGE_NO).text.toString()
        menudenFatura()
        rehberdenIlkBelgeyiAc()
        // The chosen document reloads with its two items, header fields and 76,70 total.
        bekle { liste().adapter?.count == 2 }
        assertEquals(listOf(belgeNo, "C01", "Demir Ticaret"), listOf(R.id.BELGE_NO, R.id.CARI_KODU, R.id.CARI_ADI).map { edit(it).text.toString() })
        assertEquals(76.7, toplam(), 0.001)
    }

    // depo transferi (sınıf 9): servisten gelen belgenin teslimi olan kalemi iki kez düzenlenir, teslim miktarı kalır; yeni ve
    // düzenlenen kalemin alan depoya 91 tipli tek karşı satırı vardır, kalemin kopyasıdır, kalemle silinir; listede ve toplamda yalnız kalemler
    @Test
    fun transferKalemiDuzenlenirTeslimMiktariKalirKarsiSatiriTek() {
        // Every document type becomes class 9, depot 2 is the receiving depot, and document T1
        // holds one S01 line of 5 with 2 delivered.
        sunucu("UPDATE TBLSTOKBELGETIPSB SET BELGE_SINIF_KODU = 9",
                "INSERT INTO TBLSTOKDEPOSB (DEPO_KODU, DEPO_ADI) VALUES (2, 'Şube')",
                "INSERT INTO TBLFATSB (BELGE_NO, BELGE_TIPI, SUBE_KODU, CARI_KODU_RECID) VALUES ('T1', 1, 0, 1)",
                "INSERT INTO TBLSTOKHR (BELGE_NO, BELGESB_RECNO, BELGE_TIPI, SUBE_KODU, CARI_KODU_RECID, STOK_KODU_RECID, DEPO_KODU, GCMIK, TESLIM_MIKTAR, STOK_BF, KDV_ORANI) " +
                        "VALUES ('T1', 1, 1, 0, 1, 1, 1, 5, 2, 10, 18)")
        faturaAc()
        rehberdenIlkBelgeyiAc()
        bekle { liste().adapter?.count == 1 }
        // The receiving depot is set before any item is saved, so the counter lines go to depot 2.
        ekran.findViewById<BtComboBox>(R.id.ALAN_DEPO).BtComboData("2")
        for (miktar in listOf("4", "3")) {
            // Row 0 is T1's own line; it is edited twice, to 4 and then 3.
            liste().performItemClick(null, 0, 0)
            yaz(R.id.GCMIK to miktar)
            menu(ekran.getString(R.string.Kayit_Tamamla_Ve_Sakla))
        }
        kalemEkle("S02", "1", "50")
        kalemEkle("S01", "1", "10")
        // Row 2 is the S01 1 x 10 item just added, and it is deleted together with its counter
        // line.
        liste().performItemClick(null, 2, 0)
        menu(ekran.getString(R.string.Secili_Kaydi_Sil))
        evet()
        assertEquals(2, liste().adapter.count)
        // Only items count: (3 x 10 + 50) x 1,18 = 94,40.
        assertEquals(94.4, toplam(), 0.001)
        // In REC_NO order: the edited line (3, still 2 delivered, depot 1), its single type 91
        // counter line in depot 2, then S02 and its counter; the deleted item's rows are gone.
        assertEquals(listOf("1 1 3 2 1", "91 1 3 0 2", "1 2 1 0 1", "91 2 1 0 2"), yerel("SELECT printf('%d %d %d %d %d', BELGE_TIPI, " +
                "STOK_KODU_RECID, GCMIK, TESLIM_MIKTAR, DEPO_KODU) FROM TBLSTOKHR WHERE BELGE_NO = 'T1' ORDER BY REC_NO"))
    }

    @Test
    fun kalemOnaylaSilinirVeUcKezKopyalanir() {
        faturaAc()
        ikiKalemliFatura()
        liste().performItemClick(null, 1, 0)
        assertEquals("S02", edit(R.id.STOK_KODU).text.toString())
        menu(ekran.getString(R.string.Secili_Kaydi_Sil))
        // Deleting asks for confirmation first.
        assertEquals("Belgeden Kalem silinecek emin misiniz?", mesaj())
        evet()
        assertEquals(1, liste().adapter.count)
        // Only S01 is left: 20 x 1,18 = 23,60.
        assertEquals(23.6, toplam(), 0.001)

        liste().performItemClick(null, 0, 0)
        menu("Kalem Kopyala")
        // Three copies are asked for, so there are 4 rows and 4 x 23,60 = 94,40.
        getChildsForm(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("3")
        evet()
        assertEquals(4, liste().adapter.count)
        assertEquals(94.4, toplam(), 0.001)
    }
}
