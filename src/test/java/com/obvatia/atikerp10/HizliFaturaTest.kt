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
import com.obvatia.atikerp10.adapters.HizliFaturaAdapter
import com.obvatia.atikerp10.adapters.HizliFaturaGrup
import com.obvatia.atikerp10.adapters.HizliFaturaGrupAdapter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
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
    private val servis = LokalServisStub()

    @Before
    fun setUp() {
        appContext = RuntimeEnvironment.getApplication()
        VeriKaydetString(servis.baslat(), "LocalServiceURL")
        for (sql in listOf(
                "CREATE TABLE TBLSTOKBELGETIPSB (BELGE_TIPI INTEGER, GCKOD TEXT, BELGE_ADI TEXT, BELGE_SINIF_KODU REAL, NUMARA_BOY REAL, KDV_HESAPLANSIN TEXT)",
                "INSERT INTO TBLSTOKBELGETIPSB VALUES (21, 'C', 'Hızlı Satış', 2, 6, 'E')",
                "CREATE TABLE ATBLPROGPRMS (MODUL TEXT, PARAM TEXT, VALUE_STR TEXT)",
                "INSERT INTO ATBLPROGPRMS VALUES ('FAT21', 'FIYAT_KODU', '1')",
                "CREATE TABLE TBLSTOKGRUP (KOD TEXT, ACIKLAMA TEXT, KOD_SIRA_NO REAL)",
                "INSERT INTO TBLSTOKGRUP VALUES ('GID', 'Gıda', 2), ('ICE', 'İçecek', 1)",
                "CREATE TABLE TBLSTOKSB (REC_NO INTEGER, STOK_KODU TEXT, STOK_ADI TEXT, STOK_KISA_ADI TEXT, KULL_S1 TEXT, GRUP_KODU TEXT, STOK_TIPI TEXT, " +
                        "OLCU_BIRIMI_KODU TEXT, SATIS_KDV REAL, ALIS_KDV REAL, SATIS_FIYAT1 REAL, SATIS_FIYAT2 REAL, SATIS_FIYAT3 REAL, SATIS_FIYAT4 REAL, " +
                        "SATIS_FIYAT5 REAL, ALIS_FIYAT1 REAL, ALIS_FIYAT2 REAL, ALIS_FIYAT3 REAL, ALIS_FIYAT4 REAL, ALIS_FIYAT5 REAL)",
                "INSERT INTO TBLSTOKSB VALUES (1, 'S01', 'Ayran', NULL, NULL, 'ICE', 'S', 'AD', 10, 10, 12.5, 0, 0, 0, 0, 9, 0, 0, 0, 0), " +
                        "(2, 'S02', 'Su', NULL, NULL, 'ICE', 'S', 'AD', 10, 10, 5, 0, 0, 0, 0, 3, 0, 0, 0, 0)",
                "CREATE TABLE TBLSTOKBARSB (REC_NO INTEGER, STOK_KODU_RECID INTEGER, BARKOD TEXT)",
                "INSERT INTO TBLSTOKBARSB VALUES (1, 2, '8690002')",
                "CREATE TABLE TBLSTOKDEPOSB (DEPO_KODU INTEGER, DEPO_ADI TEXT)",
                "CREATE TABLE TBLCARISB (REC_NO INTEGER, CARI_KODU TEXT, CARI_ADI TEXT)",
                "INSERT INTO TBLCARISB VALUES (1, 'C01', 'Demir Ticaret')",
                "CREATE TABLE TBLNUMMAS (REC_NO INTEGER, MAS_MODUL TEXT, MAS_SERI TEXT, MAS_SONNO TEXT)",
                "CREATE TABLE TBLFATBELGENUMSB (REC_NO INTEGER, FATIRSIP INTEGER, SUBE_KODU INTEGER, FATIRS_SERI TEXT, FATIRS_SONNO TEXT, FATIRSIP_NO TEXT)",
                "CREATE TABLE TBLSIPARSB (REC_NO INTEGER, BELGE_NO TEXT, EVRAK_NO TEXT, BELGE_TIPI INTEGER, TARIH TEXT, CARI_KODU_RECID INTEGER, SUBE_KODU INTEGER, " +
                        "BELGE_ACIKLAMA TEXT, TOP_KALEM INTEGER, BELGE_PLASIYER_KODU TEXT, PLASIYER_KODU TEXT, BELGE_ISLEM TEXT, AKTAR_KONTROL INTEGER, FATURA_TIPI TEXT)",
                "CREATE TABLE TBLSIPARHR (REC_NO INTEGER, BELGE_NO TEXT, BELGESB_RECNO INTEGER, BELGE_TIPI INTEGER, TARIH TEXT, SUBE_KODU INTEGER, CARI_KODU_RECID INTEGER, " +
                        "STOK_KODU_RECID INTEGER, STOK_YAZILAN_ISIM TEXT, GCMIK REAL, MALFISK REAL, GCADET REAL, TESLIM_MIKTAR REAL, TESLIM_ADET REAL, STOK_BF REAL, " +
                        "STOK_NF REAL, DOV_STOK_BF REAL, DOV_STOK_NF REAL, KDV_ORANI REAL, SATRISK1 REAL, SATRISK2 REAL, SATRISK3 REAL, SATRISK4 REAL, ISK_TIP1 TEXT, " +
                        "ISK_TIP2 TEXT, ISK_TIP3 TEXT, ISK_TIP4 TEXT, DEPO_KODU INTEGER, CEVRIM_DEGERI REAL, CEVRIM_BR TEXT, FIYAT_KODU REAL, OLCU_BR TEXT, " +
                        "STOK_SATISK_TUT REAL, STOK_UYGULANAN_ISKONTO REAL, BELGE_LIST_NO INTEGER, BELGE_TURU TEXT, GC_ISLEM REAL)")) {
            val q = BtQuery()
            q.SQL.text = sql
            q.ExecSQL()
        }
    }

    @After
    fun tearDown() = servis.durdur()

    private fun ekran() = Robolectric.buildActivity(HizliFatura::class.java).setup().get()

    private fun pencere() = ShadowDialog.getLatestDialog()

    private fun mesaj() = (pencere() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun evet() = (pencere() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private fun grid(ekran: HizliFatura) = ekran.findViewById<GridView>(R.id.GrdHizliFatura)

    // ilk grubun stokları listelenene kadar
    private fun grupAc(ekran: HizliFatura) {
        grid(ekran).performItemClick(null, 0, 0)
        bekle { grid(ekran).adapter is HizliFaturaAdapter }
    }

    private fun cariSec(ekran: HizliFatura) {
        ekran.findViewById<BtEdit>(R.id.CARI_KODU).SetText("C01")
        ekran.findViewById<BtEdit>(R.id.CARI_ADI).SetText("Demir Ticaret")
        ekran.findViewById<BitekBt>(R.id.BtnCARI_KODURehber).getBitekBtEventListener()!!.BtAfterGuide()
    }

    // stoka dokunur, açılan kalem penceresinde miktarı yazıp kaydeder; pencerenin görünümü döner
    private fun kalemGir(ekran: HizliFatura, sira: Int, miktar: String, fiyat: String? = null): View {
        grid(ekran).adapter.getView(sira, null, grid(ekran)).performClick()
        val kalem = pencere()!!.findViewById<View>(R.id.PnlKalem).rootView
        kalem.findViewById<BtEdit>(R.id.GCMIK).SetText(miktar)
        if (fiyat != null) kalem.findViewById<BtEdit>(R.id.STOK_BF).SetText(fiyat)
        kalem.findViewById<Button>(R.id.BtnStokKayit).performClick()
        return kalem
    }

    private fun sayi(sql: String) = SQLQuery(sql).RecordCount()

    @Test
    fun gruplarGorunurGrubunStoklariFiyatlariylaListelenirGrupKoduGruplaraDoner() {
        val ekran = ekran()
        assertEquals(listOf("İçecek", "Gıda"), (0 until grid(ekran).adapter.count).map { (grid(ekran).adapter.getItem(it) as HizliFaturaGrup).aciklama })
        grupAc(ekran)
        val stoklar = (0 until grid(ekran).adapter.count).map {
            val hucre = grid(ekran).adapter.getView(it, null, grid(ekran))
            hucre.findViewById<TextView>(R.id.tvStokAdi).text.toString() + " " + hucre.findViewById<TextView>(R.id.tvStokFiyat).text
        }
        assertEquals(listOf("Ayran 12,50", "Su 5,00"), stoklar)
        assertEquals("İçecek", ekran.findViewById<TextView>(R.id.GRUP_KODU).text.toString())
        ekran.findViewById<TextView>(R.id.GRUP_KODU).performClick()
        assertTrue(grid(ekran).adapter is HizliFaturaGrupAdapter)
        assertEquals("", ekran.findViewById<TextView>(R.id.GRUP_KODU).text.toString())
    }

    @Test
    fun cariSecilmedenStokSecilemezKalemlerAyniBelgeyeYazilir() {
        val ekran = ekran()
        grupAc(ekran)
        grid(ekran).adapter.getView(0, null, grid(ekran)).performClick()
        assertEquals("Cari Kodu Seçiniz...", mesaj())

        cariSec(ekran)
        assertEquals("C01\nDemir Ticaret", ekran.findViewById<TextView>(R.id.CARI_KODU_ADI).text.toString())
        val kalem = kalemGir(ekran, 0, "3")
        assertEquals(1, sayi("SELECT * FROM TBLSIPARSB WHERE BELGE_TIPI = 21 AND SUBE_KODU = 0 AND CARI_KODU_RECID = 1 AND BELGE_NO = '${ekran.defBelgeNo}'"))
        assertEquals(1, sayi("SELECT * FROM TBLSIPARHR WHERE BELGE_TIPI = 21 AND STOK_KODU_RECID = 1 AND GCMIK = 3 AND STOK_BF = 12.5 AND BELGE_NO = '${ekran.defBelgeNo}'"))
        val liste = ekran.findViewById<ListView>(R.id.lvHizliFatura)
        assertEquals(1, liste.adapter.count)
        assertEquals("S01 - Ayran", liste.adapter.getView(0, null, liste).findViewById<TextView>(R.id.tvKalemStokAdi).text.toString())
        // 3 x 12,50 ve %10 KDV
        assertEquals(41.25, kalem.findViewById<BtEdit>(R.id.GENEL_TOPLAM).GetAsFloat(), 0.001)

        // virgülle yazılan fiyat sayı olarak saklanır
        kalemGir(ekran, 1, "2", "7,45")
        assertEquals(1, sayi("SELECT * FROM TBLSIPARHR WHERE STOK_KODU_RECID = 2 AND STOK_BF = 7.45"))
        assertEquals(1, sayi("SELECT * FROM TBLSIPARSB"))
        val belge = SQLQuery("SELECT REC_NO FROM TBLSIPARSB").FieldByName("REC_NO").AsInteger()
        assertEquals(2, sayi("SELECT * FROM TBLSIPARHR WHERE BELGE_NO = '${ekran.defBelgeNo}' AND BELGESB_RECNO = $belge"))
        assertEquals(2, liste.adapter.count)
        assertTrue(liste.adapter.getView(1, null, liste).findViewById<TextView>(R.id.tvKalemMiktarFiyat).text.endsWith(" x 7,45"))
    }

    @Test
    fun cariListesindeSecilenCariBelgeyeGelir() {
        servis.sema("").createStatement().use { it.execute("INSERT INTO TBLCARISB (CARI_KODU, CARI_ADI) VALUES ('C01', 'Demir Ticaret')") }
        val ekran = ekran()
        ekran.FormCariDoldur()
        bekle { shadowOf(ekran).peekNextStartedActivity() != null }
        val liste = Robolectric.buildActivity(CariRehberList::class.java, shadowOf(ekran).nextStartedActivity).setup().get()
        val lv = liste.findViewById<ListView>(R.id.lvCariListe)
        bekle { lv.adapter?.count == 1 }
        lv.performItemClick(null, 0, 0)
        assertTrue(liste.isFinishing)
        bekle { ekran.findViewById<TextView>(R.id.CARI_KODU_ADI).text.isNotEmpty() }
        assertEquals("Demir Ticaret\nC01", ekran.findViewById<TextView>(R.id.CARI_KODU_ADI).text.toString())
        assertEquals("C01", ekran.findViewById<BtEdit>(R.id.CARI_KODU).GetAsString())
    }

    @Test
    fun barkodlaBulunanStokKalemPenceresiniAcar() {
        val ekran = ekran()
        cariSec(ekran)
        ekran.findViewById<View>(R.id.BtnKatagoriBarkod).performClick()
        assertEquals(View.VISIBLE, ekran.findViewById<View>(R.id.llStokKoduBarkod).visibility)
        ekran.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).setText("8690002\n")
        bekle { pencere()?.findViewById<View>(R.id.PnlKalem) != null }
        assertEquals("S02", pencere()!!.findViewById<BtEdit>(R.id.STOK_KODU).GetAsString())
        assertEquals("Su", pencere()!!.findViewById<BtEdit>(R.id.STOK_ADI).GetAsString())
    }

    @Test
    fun tamamlananBelgeIsaretlenirYeniEkranAcilirIptalBelgeyiSiler() {
        var ekran = ekran()
        grupAc(ekran)
        cariSec(ekran)
        kalemGir(ekran, 0, "3")
        ekran.findViewById<Button>(R.id.BtnFisTamamla).performClick()
        assertEquals("Belge Aktarım İçin Onaylansın Mı?", mesaj())
        evet()
        bekle { ekran.isFinishing }
        val belge = SQLQuery("SELECT * FROM TBLSIPARSB")
        assertEquals("1 1 1 1", listOf("BELGE_ISLEM", "AKTAR_KONTROL", "TOP_KALEM", "FATURA_TIPI").joinToString(" ") { belge.FieldByName(it).AsString() })
        assertEquals(HizliFatura::class.java.name, shadowOf(ekran).nextStartedActivity.component!!.className)

        ekran = ekran()
        grupAc(ekran)
        cariSec(ekran)
        kalemGir(ekran, 1, "2")
        ekran.findViewById<Button>(R.id.BtnFisIptal).performClick()
        evet()
        bekle { ekran.isFinishing }
        assertEquals(0, sayi("SELECT * FROM TBLSIPARHR WHERE BELGE_NO = '${ekran.defBelgeNo}'"))
        assertEquals(0, sayi("SELECT * FROM TBLSIPARSB WHERE BELGE_NO = '${ekran.defBelgeNo}'"))
        assertEquals(1, sayi("SELECT * FROM TBLSIPARSB"))
    }
}
