package com.obvatia.atikerp10

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp10.Libs.LocalParamsInit
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.TUserSettings
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appInfo
import com.obvatia.stubs.LokalServisStub
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.getChildsForm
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
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat

// fatura ekranı: ana menüden açılan satış faturası (tip 1); yerel tablolar testte kurulur
@RunWith(RobolectricTestRunner::class)
class FaturaTest {
    private lateinit var ekran: Fatura

    private fun sql(metin: String, vararg degerler: Any?) {
        val q = BtQuery()
        q.SQL.setText(metin)
        q.ExecSQL(*degerler)
    }

    @Before
    fun setUp() {
        appContext = RuntimeEnvironment.getApplication()
        LocalParamsInit()
        sql("CREATE TABLE TBLSTOKBELGETIPSB (BELGE_TIPI INTEGER, MENUAD TEXT, GCKOD TEXT, BELGE_ADI TEXT, YEVMIYE_TANIMI TEXT, BELGE_SINIF_KODU REAL, " +
                "KARSI_BELGE_TIPI REAL, NUMARA_BOY REAL, YEVMIYE_KAYDI_VARMI TEXT, KARSIT_INCELEME TEXT, KDV_HESAPLANSIN TEXT, TEVKIFATLI_MI TEXT, OTOMATIK_NUMARA TEXT)")
        sql("INSERT INTO TBLSTOKBELGETIPSB VALUES (1, 'Fatura', 'C', 'Satış Faturası', NULL, 1, 0, 8, 'H', 'H', 'E', 'H', 'H')")
        sql("CREATE TABLE ATBLPROGPRMS (PROGRAM_KODU REAL, SUBE_KODU REAL, MODUL TEXT, PARAM TEXT, VALUE_STR TEXT, VALUE_TEXT TEXT, VALUE_FLT REAL)")
        sql("INSERT INTO ATBLPROGPRMS VALUES (1, 0, 'FAT1', 'SATRISK1', 'E', NULL, NULL)")
        sql("CREATE TABLE TBLCARISB (REC_NO INTEGER, CARI_KODU TEXT, CARI_ADI TEXT)")
        sql("INSERT INTO TBLCARISB VALUES (7, 'C01', 'Demir Ticaret')")
        sql("CREATE TABLE TBLSTOKSB (REC_NO INTEGER, STOK_KODU TEXT, STOK_ADI TEXT, KDV_ORANI REAL)")
        sql("INSERT INTO TBLSTOKSB VALUES (1, 'S01', 'Vida', 18), (2, 'S02', 'Somun', 18)")
        sql("CREATE TABLE TBLSTOKDEPOSB (DEPO_KODU INTEGER, DEPO_ADI TEXT)")
        sql("INSERT INTO TBLSTOKDEPOSB VALUES (1, 'Merkez')")
        sql("CREATE TABLE TBLFATSB (REC_NO INTEGER, BELGE_NO TEXT, EVRAK_NO_SERI TEXT, EVRAK_NO TEXT, BELGE_TIPI INTEGER, TARIH TEXT, CARI_KODU_RECID INTEGER, " +
                "SUBE_KODU INTEGER, GENEL_TOPLAM REAL, MOB_UID TEXT, BELGE_ISLEM TEXT, AKTAR_KONTROL INTEGER, TOP_KALEM INTEGER)")
        sql("CREATE TABLE TBLSTOKHR (REC_NO INTEGER, BELGE_NO TEXT, BELGESB_RECNO INTEGER, BELGE_TIPI INTEGER, TARIH TEXT, STOK_KODU_RECID INTEGER, " +
                "CARI_KODU_RECID INTEGER, DEPO_KODU INTEGER, GCMIK REAL, MALFISK REAL, GCADET INTEGER, STOK_BF REAL, STOK_NF REAL, SATRISK1 REAL, SATRISK2 REAL, " +
                "SATRISK3 REAL, SATRISK4 REAL, KDV_ORANI REAL, GC_ISLEM REAL, BELGE_TURU TEXT, PLASIYER_KODU TEXT, TESLIM_MIKTAR REAL, ILK_BELGE_NO TEXT, ILK_REC_NO INTEGER, MOB_UID TEXT)")
        sql("CREATE TABLE TBLNUMMAS (MAS_MODUL TEXT, MAS_SERI TEXT, MAS_SONNO TEXT)")
        sql("CREATE TABLE TBLFATBELGENUMSB (REC_NO INTEGER, FATIRSIP INTEGER, SUBE_KODU INTEGER, FATIRS_SERI TEXT, FATIRS_SONNO TEXT, FATIRSIP_NO TEXT, SERI_KILIT TEXT)")
        // ana menünün satış faturası seçeneği
        MenuAc("61813612021181191209196120")
        ekran = Robolectric.buildActivity(Fatura::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
    }

    private fun edit(id: Int) = ekran.findViewById<BtEdit>(id)

    // kutuya yazılır; odak sonraki kutuya geçince çıkış olayı çalışır
    private fun yaz(vararg alanlar: Pair<Int, String>) {
        for ((id, metin) in alanlar) {
            edit(id).requestFocus()
            edit(id).setText(metin)
        }
        edit(R.id.PLASIYER_KODU).requestFocus()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    // pencerenin olumlu düğmesi (tıklama ana kuyruktan işlenir)
    private fun evet() {
        val d = dialog()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        bekle { !d.isShowing }
    }

    private fun mesaj() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    // kalem düğmesinin menüsünden seçim
    private fun menu(secenek: String) {
        ekran.findViewById<BitekBt>(R.id.BtnKalemIslem).Click()
        val liste = dialog().listView
        val i = (0 until liste.adapter.count).first { liste.adapter.getItem(it).toString() == secenek }
        liste.performItemClick(null, i, 0)
    }

    private fun kalemEkle(stok: String, miktar: String, fiyat: String, iskonto: String = "") {
        yaz(R.id.STOK_KODU to stok, R.id.DEPO_KODU to "1", R.id.GCMIK to miktar, R.id.STOK_BF to fiyat, R.id.SATRISK1 to iskonto)
        menu(ekran.getString(R.string.Kayit_Tamamla_Ve_Sakla))
    }

    private fun liste() = ekran.findViewById<ListView>(R.id.lvFatSiparis)

    private fun toplam() = edit(R.id.GENEL_TOPLAM).GetAsFloat()

    // cari rehberden seçilir, kalem bölümüne geçilir, iki kalem eklenir (20 + %10 iskontolu 45, %18 KDV)
    private fun ikiKalemliFatura() {
        ekran.findViewById<Button>(R.id.BtnCariSec).performClick()
        Fatura.GlobalCariBilgileri.globalCariAdi = "Demir Ticaret"
        Fatura.GlobalCariBilgileri.globalCariKodu = "C01"
        bekle { edit(R.id.CARI_KODU).text.toString() == "C01" }
        ekran.findViewById<Button>(R.id.BtnKalemBilgileri).performClick()
        kalemEkle("S01", "2", "10")
        kalemEkle("S02", "1", "50", "10")
    }

    @Test
    fun satisFaturasiKalemleriVeToplamiKutuphanedenGelir() {
        ikiKalemliFatura()
        assertEquals(2, liste().adapter.count)
        assertEquals("S02  1,00 x 45,00 = 53,10", liste().adapter.getItem(1).toString())
        assertEquals("76,70", edit(R.id.GENEL_TOPLAM).text.toString())
        assertEquals(76.7, toplam(), 0.001)
        val q = BtQuery()
        q.SQL.setText("SELECT GENEL_TOPLAM, CARI_KODU_RECID FROM TBLFATSB")
        q.Open()
        assertEquals(76.7, q.FieldByName("GENEL_TOPLAM").AsFloat(), 0.001)
        assertEquals(7, q.FieldByName("CARI_KODU_RECID").AsInteger())

        // miktarsız kalem kaydedilmez
        kalemEkle("S01", "0", "10")
        assertEquals("Miktar Oluşmamış", mesaj())
        evet()
        assertEquals(2, liste().adapter.count)

        // tanımsız depo kodu uyarılır
        yaz(R.id.DEPO_KODU to "9")
        assertTrue(mesaj().startsWith("Aranan Depo Kodu [ 9 ]"))
        assertEquals("", edit(R.id.DEPO_ADI).text.toString())
    }

    // ızgaranın satırına çift dokunulur, sorulan miktar girilir
    private fun miktarGir(grid: BtGrid, satir: Int, miktar: String?) {
        val hucre = getChildsForm(grid).filterIsInstance<BtLabel>().first { it.tag == satir }
        hucre.performClick()
        hucre.performClick()
        if (miktar == null) return
        bekle { ShadowDialog.getLatestDialog() != null && dialog().isShowing }
        getChildsForm(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(miktar)
        evet()
    }

    @Test
    fun siparistenSecilenKalemlerFaturayaGelirSiparisinKalaniDuser() {
        sql("INSERT INTO TBLSTOKBELGETIPSB (BELGE_TIPI, BELGE_SINIF_KODU) VALUES (21, 2)")
        sql("CREATE TABLE TBLSIPARHR (REC_NO INTEGER, BELGE_NO TEXT, STOK_KODU_RECID INTEGER, GCMIK REAL, STOK_BF REAL, KDV_ORANI REAL, SATRISK1 REAL)")
        sql("INSERT INTO TBLSIPARHR VALUES (11, 'SIP1', 1, 10, 10, 18, 0), (12, 'SIP1', 2, 5, 50, 18, 10), (13, 'SIP2', 1, 4, 10, 18, 0)")
        sql("CREATE TABLE TBLMOBSIPARISHAREKET (BELGE_NO TEXT, EVRAK_NO TEXT, ACIKLAMA TEXT, TESLIM_TARIHI TEXT, STOK_KODU TEXT, STOK_ADI TEXT, BAGLANTI_MIKTAR REAL, " +
                "TESLIM_MIKTAR REAL, KALAN REAL, KAYIT_MIKTAR REAL, STOK_BAKIYE REAL, TARIH TEXT, BAGLANTI_FIYAT REAL, O_FATISK1 REAL, O_FATISK2 REAL, O_FATISK3 REAL, " +
                "STOK_UYGULANAN_ISKONTO REAL, VADE_GUNU INTEGER, VADE_TARIHI TEXT, KAYIT_NO INTEGER, BELGE_LIST_NO INTEGER, CARI_KODU TEXT, SUBE_KODU INTEGER, BELGE_TIPI INTEGER, DOV_TIP INTEGER)")
        for ((kayit, stok, miktar, teslim, cari) in listOf(listOf(11, "S01", 10, 0, "C01"), listOf(12, "S02", 5, 2, "C01"), listOf(13, "S01", 4, 0, "C02")))
            sql("INSERT INTO TBLMOBSIPARISHAREKET (BELGE_NO, EVRAK_NO, STOK_KODU, BAGLANTI_MIKTAR, TESLIM_MIKTAR, KALAN, KAYIT_NO, BELGE_LIST_NO, CARI_KODU, SUBE_KODU, BELGE_TIPI) " +
                    "VALUES (?, 'E1', ?, ?, ?, ?, ?, ?, ?, 0, 21)", if (cari == "C01") "SIP1" else "SIP2", stok, miktar, teslim, (miktar as Int) - (teslim as Int), kayit, kayit, cari)
        ekran.findViewById<Button>(R.id.BtnCariSec).performClick()
        Fatura.GlobalCariBilgileri.globalCariKodu = "C01"
        bekle { edit(R.id.CARI_KODU).text.toString() == "C01" }
        ekran.findViewById<Button>(R.id.BtnKalemBilgileri).performClick()

        ekran.findViewById<BitekBt>(R.id.BtnPopUpBaglanti).Click()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).findViewById<ListView>(R.id.lvBtpOPuP).performItemClick(null, 0, 0)
        val siparis = ShadowDialog.getLatestDialog()
        val grid = siparis.findViewById<BtGrid>(R.id.GrdSiparisSecim)!!
        bekle { grid.gridHazir }
        assertEquals(listOf("11", "12"), (0 until grid.RecordCount()).map { grid.getRowByIndex(it)!!["KAYIT_NO"] })

        // kalandan büyük miktar kabul edilmez, kalan kadar seçilir
        miktarGir(grid, 1, "5")
        assertEquals("Miktar Kalan Miktardan Büyük Olamaz", mesaj())
        evet()
        miktarGir(grid, 0, "4")
        siparis.findViewById<Button>(R.id.BtnAktar)!!.performClick()

        assertEquals(2, liste().adapter.count)
        assertTrue(liste().adapter.getItem(0).toString().startsWith("S02  3,00 x 45,00"))
        assertTrue(liste().adapter.getItem(1).toString().startsWith("S01  4,00 x 10,00"))
        val q = SQLQuery("SELECT KAYIT_NO, TESLIM_MIKTAR, KALAN FROM TBLMOBSIPARISHAREKET ORDER BY KAYIT_NO")
        assertEquals(listOf("11 4 6", "12 5 0", "13 0 4"), (0 until q.RecordCount()).map {
            listOf("KAYIT_NO", "TESLIM_MIKTAR", "KALAN").joinToString(" ") { a -> q.FieldByName(a).AsString() }.also { q.Next() } })
    }

    // servisteki kolonlarla ve satır bayraklarıyla belge tabloları; carinin yerel bakiyesi 100
    private fun gonderilecekTablolar() {
        sql("DROP TABLE TBLFATSB")
        sql("DROP TABLE TBLSTOKHR")
        val bayrak = "MOBIL_FLAG INTEGER, ATIKSE_KAYIT INTEGER, AKTAR_KONTROL INTEGER, AKTARILDI INTEGER"
        sql("CREATE TABLE TBLFATSB (REC_NO INTEGER, BELGE_NO TEXT, EVRAK_NO_SERI TEXT, EVRAK_NO TEXT, BELGE_TIPI INTEGER, TARIH TEXT, CARI_KODU_RECID INTEGER, SUBE_KODU INTEGER, BELGE_KOD5 TEXT, GENEL_TOPLAM REAL, MOB_UID TEXT, $bayrak)")
        sql("CREATE TABLE TBLSTOKHR (REC_NO INTEGER, BELGE_NO TEXT, BELGESB_RECNO INTEGER, BELGE_TIPI INTEGER, TARIH TEXT, STOK_KODU_RECID INTEGER, DEPO_KODU INTEGER, GCMIK REAL, GC_ISLEM INTEGER, " +
                "STOK_BF REAL, STOK_NF REAL, SATRISK1 REAL, MOB_UID TEXT, $bayrak)")
        sql("CREATE TABLE TBLINFO (TABLE_NAME TEXT, PRIMARY_LIST TEXT, FIELD_LIST TEXT)")
        sql("INSERT INTO TBLINFO VALUES ('TBLFATSB', 'REC_NO', ''), ('TBLSTOKHR', 'REC_NO', '')")
        sql("CREATE TABLE ZZ_MOBCARIBAKIYE (CARI_KODU TEXT, BAKIYE REAL)")
        sql("INSERT INTO ZZ_MOBCARIBAKIYE VALUES ('C01', 100)")
    }

    private fun yerel(metin: String) = SQLQuery(metin).let { q -> (0 until q.RecordCount()).map { q.FieldByName(q.Fields()[0]).AsString().also { q.Next() } } }

    // cari rehberden seçilir, virgüllü fiyat ve boş iskontoyla bir kalem; ekranın tarihiyle
    private fun kalemliBelge() {
        ekran.findViewById<Button>(R.id.BtnCariSec).performClick()
        Fatura.GlobalCariBilgileri.globalCariKodu = "C01"
        bekle { edit(R.id.CARI_KODU).text.toString() == "C01" }
        ekran.findViewById<Button>(R.id.BtnKalemBilgileri).performClick()
        kalemEkle("S01", "2", "12,50")
    }

    private fun tamamla() {
        kalemliBelge()
        ekran.findViewById<Button>(R.id.BtnFisTamamla).performClick()
        assertEquals("Belge Aktarım İçin Onaylansın Mı?", mesaj())
        evet()
    }

    // kullanıcı Giris'ten girer (servisteki TBLLOGINMAS satırında anlık aktarım açık), menüden satış faturasını açar
    private fun girisYap(servis: LokalServisStub) {
        VeriKaydetString("1", "Lisans")
        servis.sema("BITEK").createStatement().use { it.execute("INSERT INTO TBLLOGINMAS (KULLANICI_NO, KULLANICI_ADI, SIFRE, SUBE_KODU, ONLINE_AKTARIM) VALUES (0, 'ayşe', 'gizli', 0, 'E')") }
        val giris = Robolectric.buildActivity(Giris::class.java).setup().get()
        giris.findViewById<EditText>(R.id.KULLANICI_ADI).setText("ayşe")
        giris.findViewById<EditText>(R.id.SIFRE).setText("gizli")
        giris.findViewById<View>(R.id.btnGiris).performClick()
        bekle { giris.findViewById<View>(R.id.llGiris).visibility == View.GONE }
        MenuAc("61813612021181191209196120")
        ekran = Robolectric.buildActivity(Fatura::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
    }

    private fun gun(d: java.sql.Date?) = SimpleDateFormat("dd.MM.yyyy").format(d!!)

    @Test
    fun tamamlananBelgeBakiyeyeEklenirServiseGiderYeniBelgeAcilir() {
        gonderilecekTablolar()
        val servis = LokalServisStub()
        try {
            VeriKaydetString(servis.baslat(), "LocalServiceURL")
            girisYap(servis)
            val tarih = edit(R.id.TARIH).text.toString()
            tamamla()
            bekle { ekran.isFinishing }
            assertEquals(Fatura::class.java.name, shadowOf(ekran).nextStartedActivity.component!!.className)
            assertEquals(listOf("1 1 1"), yerel("SELECT AKTAR_KONTROL || ' ' || AKTARILDI || ' ' || (SELECT AKTARILDI FROM TBLSTOKHR) FROM TBLFATSB"))
            assertEquals(listOf("125"), yerel("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE"))
            val r = servis.sema("").createStatement().executeQuery("SELECT F.MOB_UID, F.GENEL_TOPLAM, F.TARIH, H.TARIH, H.GCMIK, H.STOK_BF, H.SATRISK1, H.BELGE_TIPI " +
                    "FROM TBLFATSB F JOIN TBLSTOKHR H ON H.BELGESB_RECNO = F.REC_NO")
            assertTrue(r.next())
            assertEquals(listOf(ekran.mobUID, "25.00", tarih, tarih, "2.0000", "12.5000", null, "1"),
                    listOf(r.getString(1), r.getString(2), gun(r.getDate(3)), gun(r.getDate(4)), r.getString(5), r.getString(6), r.getString(7), r.getString(8)))
        } finally {
            appInfo.userSettings = TUserSettings()
            appInfo.appUserName = ""
            servis.durdur()
        }
    }

    // tutarı kasaya işlenen belge: ödeme tipi seçilir (0 Kasa, 1 Pos), tahsilat yerelde yazılıp servise gider, belge tamamlanıp
    // gönderilir; makbuz servisin numarasıyla, kapatılınca servisin evrak numarasıyla fatura gelir
    private fun pesinSatis(tip: Int, makbuzBasligi: String, tablo: String, baglanti: String, kolonlar: String, beklenen: List<String>) {
        gonderilecekTablolar()
        sql("CREATE TABLE TBLKASAHR (REC_NO INTEGER PRIMARY KEY, BELGE_NO TEXT, EVRAK_NO TEXT, BELGE_TIPI INTEGER, TARIH TEXT, TUTAR REAL, MODUL_KOD TEXT, " +
                "BT_STRING_1 TEXT, KASA_KODU TEXT, CARI_KODU TEXT, MOBIL_FLAG INTEGER, ATIKSE_KAYIT INTEGER, AKTAR_KONTROL INTEGER, AKTARILDI INTEGER)")
        sql("CREATE TABLE TBLBANKAKKHR (REC_NO INTEGER PRIMARY KEY, BELGE_TIPI TEXT, BELGE_NO TEXT, POSTARIH TEXT, KK_BANKA_KODU TEXT, ISLEM_YERI TEXT, KK_KAYIT_TIPI TEXT, " +
                "TCMB_BANKA_KODU TEXT, FIRMA_KART_NO TEXT, KK_TAKSIT_SAYISI INTEGER, KK_HAREKET_TUTAR REAL, KK_ISKONTO_TUTAR REAL, KK_KOM_TUTAR REAL, GCKOD TEXT, EVRAK_NO TEXT, " +
                "CARI_KODU TEXT, KK_KART_TIPI TEXT, KK_SAHIBI TEXT, KK_CEKILEN_TUTAR REAL, PLASIYER_KODU TEXT, KAYIT_ACIKLAMA TEXT, TAKIP_EVRAK_YERI TEXT, MUHFISNUM TEXT, " +
                "PESIN_BLOKE_GUN INTEGER, PESIN_KOM_ORANI REAL, TAKSIT_BLOKE_GUN INTEGER, TAKSIT_SONRAKI_GUN INTEGER, TAKSIT_KOM_ORANI REAL, SUBE_KODU INTEGER, " +
                "MOBIL_FLAG INTEGER, ATIKSE_KAYIT INTEGER, AKTAR_KONTROL INTEGER, AKTARILDI INTEGER)")
        sql("INSERT INTO TBLINFO VALUES ('TBLKASAHR', 'REC_NO', ''), ('TBLBANKAKKHR', 'REC_NO', '')")
        sql("CREATE TABLE TBLKASAISLEM (ISLEM_BELGE_TIPI INTEGER, ISLEM_MODUL_KODU TEXT)")
        sql("INSERT INTO TBLKASAISLEM VALUES (1, 'C')")
        sql("INSERT INTO ATBLPROGPRMS VALUES (1, 0, 'FAT1', 'TUTAR_KASAYA_ISLENSIN_MI', 'E', NULL, NULL), (1, 0, 'FAT1', 'KASA_KODU', 'K01', NULL, NULL), " +
                "(1, 0, 'BANKA', 'POS_KODU', 'B01', NULL, NULL)")
        MenuAc("61813612021181191209196120")
        ekran = Robolectric.buildActivity(Fatura::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        val servis = LokalServisStub()
        try {
            VeriKaydetString(servis.baslat(), "LocalServiceURL")
            kalemliBelge()
            ekran.findViewById<Button>(R.id.BtnFisTamamla).performClick()
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, tip, 0)
            assertEquals("Tahsilat Tutarı : 25,00 TL", mesaj())
            evet()
            val pencere = { ShadowAlertDialog.getLatestAlertDialog() }
            val onizleme = { pencere()?.findViewById<BtEdit?>(R.id.edtYazici)?.text.toString() }
            bekle { onizleme().contains(makbuzBasligi) }
            val yerelNo = SQLQuery("SELECT BELGE_NO, AKTARILDI FROM $tablo")
            assertEquals("1", yerelNo.FieldByName("AKTARILDI").AsString())
            val sunucu = servis.sema("").createStatement()
            val k = sunucu.executeQuery("SELECT BELGE_NO, $kolonlar FROM $tablo WHERE $baglanti = '${yerelNo.FieldByName("BELGE_NO").AsString()}'")
            assertTrue(k.next())
            assertTrue(onizleme(), onizleme().contains("Belge Numarası : ${k.getString(1)}\n"))
            assertEquals(beklenen, beklenen.indices.map { k.getString(it + 2) })
            val f = sunucu.executeQuery("SELECT GENEL_TOPLAM, EVRAK_NO FROM TBLFATSB WHERE MOB_UID = '${ekran.mobUID}'")
            assertTrue(f.next())
            assertEquals("25.00", f.getString(1))
            assertEquals(listOf("1"), yerel("SELECT AKTAR_KONTROL FROM TBLFATSB"))
            pencere().findViewById<Button>(R.id.BtnKapat).performClick()
            evet()
            bekle { onizleme().contains("Evrak No       : ${f.getString(2)}\n") }
        } finally {
            servis.durdur()
        }
    }

    @Test
    fun kasaIlePesinSatistaKasaKaydiVeBelgeServiseGider() = pesinSatis(0, "KASA TAHSILAT MAKBUZU", "TBLKASAHR", "BT_STRING_1",
            "TUTAR, KASA_KODU, CARI_KODU", listOf("25.00", "K01", "C01"))

    @Test
    fun posIlePesinSatistaKartKaydiVeBelgeServiseGider() = pesinSatis(1, "KREDİ KARTI TAHSILAT MAKBUZU", "TBLBANKAKKHR", "KAYIT_ACIKLAMA",
            "KK_CEKILEN_TUTAR, KK_BANKA_KODU, CARI_KODU, POSTARIH", listOf("25.00", "B01", "C01", SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())))

    @Test
    fun riskLimitiAsanCarideBelgeDurdurulurVeSilinir() {
        gonderilecekTablolar()
        sql("CREATE TABLE ZZ_PRG_VIEWMOBCARIRISKLERI (CARI_KODU TEXT, KALAN_LIMIT REAL, LIMIT_KONTROL_1 INTEGER)")
        sql("INSERT INTO ZZ_PRG_VIEWMOBCARIRISKLERI VALUES ('C01', 15, 2)")
        tamamla()
        assertEquals("Cari Risk Limiti Aşıldı. İşlem Durdurulacak !", mesaj())
        evet()
        bekle { ekran.isFinishing }
        assertEquals(listOf("0", "0"), yerel("SELECT (SELECT COUNT(*) FROM TBLFATSB) UNION ALL SELECT (SELECT COUNT(*) FROM TBLSTOKHR)"))
        assertEquals(listOf("100"), yerel("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE"))
    }

    @Test
    fun iptalEdilenBelgeninSatirlariSilinirNumarasiGeriAlinir() {
        sql("UPDATE TBLSTOKBELGETIPSB SET OTOMATIK_NUMARA = 'E' WHERE BELGE_TIPI = 1")
        sql("CREATE TABLE TBLKULLEVRAKSERI (SUBE_KODU INTEGER, KULLANICI_NO INTEGER, BELGE_TIPI INTEGER, EVRAK_SERI TEXT)")
        sql("INSERT INTO TBLFATBELGENUMSB (FATIRSIP, SUBE_KODU, FATIRS_SERI, FATIRS_SONNO, FATIRSIP_NO) VALUES (1, 0, '', '00000041', '00000041')")
        MenuAc("61813612021181191209196120")
        ekran = Robolectric.buildActivity(Fatura::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        ikiKalemliFatura()
        assertEquals("00000042", edit(R.id.EVRAK_NO).text.toString())
        assertEquals(listOf("00000042"), yerel("SELECT FATIRSIP_NO FROM TBLFATBELGENUMSB"))

        ekran.findViewById<Button>(R.id.BtnFisIptal).performClick()
        evet()
        bekle { ekran.isFinishing }
        assertEquals(listOf("0", "0"), yerel("SELECT (SELECT COUNT(*) FROM TBLFATSB) UNION ALL SELECT (SELECT COUNT(*) FROM TBLSTOKHR)"))
        assertEquals(listOf("00000041 00000041"), yerel("SELECT FATIRSIP_NO || ' ' || FATIRS_SONNO FROM TBLFATBELGENUMSB"))
    }

    @Test
    fun kayitliBelgeRehberdenSecilinceKalemleriyleAcilir() {
        ikiKalemliFatura()
        val belgeNo = edit(R.id.BELGE_NO).text.toString()
        MenuAc("61813612021181191209196120")
        ekran = Robolectric.buildActivity(Fatura::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        ekran.findViewById<BitekBt>(R.id.BtnBELGE_NORehber).Click()
        bekle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val grid = getChildsForm(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<BtGrid>().single()
        bekle { grid.gridHazir }
        miktarGir(grid, 0, null)
        bekle { liste().adapter?.count == 2 }
        assertEquals(listOf(belgeNo, "C01", "Demir Ticaret"), listOf(R.id.BELGE_NO, R.id.CARI_KODU, R.id.CARI_ADI).map { edit(it).text.toString() })
        assertEquals(76.7, toplam(), 0.001)
    }

    @Test
    fun kalemOnaylaSilinirVeUcKezKopyalanir() {
        ikiKalemliFatura()
        liste().performItemClick(null, 1, 0)
        assertEquals("S02", edit(R.id.STOK_KODU).text.toString())
        menu(ekran.getString(R.string.Secili_Kaydi_Sil))
        assertEquals("Belgeden Kalem silinecek emin misiniz?", mesaj())
        evet()
        assertEquals(1, liste().adapter.count)
        assertEquals(23.6, toplam(), 0.001)

        liste().performItemClick(null, 0, 0)
        menu("Kalem Kopyala")
        getChildsForm(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("3")
        evet()
        assertEquals(4, liste().adapter.count)
        assertEquals(94.4, toplam(), 0.001)
    }
}
