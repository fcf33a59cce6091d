package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

// Fatura kütüphanesi: belge parametreleri, satır ve belge toplamları, numaralama
@RunWith(RobolectricTestRunner::class)
class FatLibTest {
    private val d = 0.0001
    private lateinit var form: BtAltForm

    @Before
    fun setUp() {
        // mesajların (BtMes) açılacağı ekran
        form = Robolectric.buildActivity(BtAltForm::class.java).setup().get()
        LocalParamsInit()
    }

    private fun sql(metin: String, vararg degerler: Any?) {
        val q = BtQuery()
        q.SQL.setText(metin)
        q.ExecSQL(*degerler)
    }

    private fun belge(kdvDahil: String = "H") = TFatSb_Blok().also { it.rec_BelgeSinifKodu = 1; it.rec_KDV_DAHILMI = kdvDahil }

    private fun satir(miktar: Double, fiyat: Double, kdv: Int, isk1: Double = 0.0, isk2: Double = 0.0) =
            TStokHr_Blok(rec_GCMIK = miktar, rec_STOK_BF = fiyat, rec_KDV_ORANI = kdv, rec_SATRISK1 = isk1, rec_SATRISK2 = isk2)

    @Test
    fun belgeTipiParametreleriOkunur() {
        sql("CREATE TABLE TBLSTOKBELGETIPSB (BELGE_TIPI INTEGER, MENUAD TEXT, GCKOD TEXT, BELGE_ADI TEXT, YEVMIYE_TANIMI TEXT, BELGE_SINIF_KODU REAL, " +
                "KARSI_BELGE_TIPI REAL, NUMARA_BOY REAL, YEVMIYE_KAYDI_VARMI TEXT, KARSIT_INCELEME TEXT, KDV_HESAPLANSIN TEXT, TEVKIFATLI_MI TEXT, OTOMATIK_NUMARA TEXT)")
        sql("INSERT INTO TBLSTOKBELGETIPSB VALUES (21, 'Sipariş', 'C', 'Müşteri Siparişi', NULL, 2, 31, 8, 'H', 'H', 'E', 'H', 'E')")
        sql("INSERT INTO TBLSTOKBELGETIPSB VALUES (1, 'Fatura', 'C', 'Satış Faturası', NULL, 1, 0, 0, 'H', 'H', 'E', 'H', 'H')")
        sql("CREATE TABLE ATBLPROGPRMS (PROGRAM_KODU REAL, SUBE_KODU REAL, MODUL TEXT, PARAM TEXT, VALUE_STR TEXT, VALUE_TEXT TEXT, VALUE_FLT REAL)")
        for ((p, v) in listOf("SATRISK1" to "E", "FIYAT_KODU" to "3", "OTONUM_ESKI_NO_GIRILIR_MI" to "E", "Olcu_Br" to "E"))
            sql("INSERT INTO ATBLPROGPRMS VALUES (1, 0, 'FAT21', ?, ?, NULL, NULL)", p, v)
        sql("INSERT INTO ATBLPROGPRMS VALUES (1, 0, 'FAT1', 'SATRISK1', 'H', NULL, NULL)")

        assertTrue(FatBelgeParamOku(ASFatPrm, 21))

        assertEquals(21, ASFatPrm.Rec_BELGE_TIPI)
        assertEquals("Müşteri Siparişi", ASFatPrm.Rec_BELGEADI)
        assertEquals('C', ASFatPrm.Rec_GCKOD)
        assertEquals(8, ASFatPrm.Rec_NUMARA_BOY)
        assertTrue(ASFatPrm.Rec_OTOMATIK_NUMARA)
        assertEquals("TBLSIPARSB", ASFatPrm.Rec_BelgeSB)
        assertEquals("TBLSIPARHR", ASFatPrm.Rec_BelgeHR)
        assertEquals("PRG_VIEW_SIPARHAREKET", ASFatPrm.Rec_BelgeViewHR)
        assertEquals('E', ASFatPrm.Rec_SATRISK1)
        assertEquals('E', ASFatPrm.Rec_OLCU_BR)
        assertEquals('H', ASFatPrm.Rec_SATRISK2)
        assertEquals(3.0, ASFatPrm.Rec_FIYAT_KODU, d)
        assertTrue(ASFatPrm.Rec_OTONUM_ESKI_NO_GIRILIR_MI)
        assertEquals("F21", ASFatPrm.Rec_ModulSeri)
    }

    @Test
    fun kdvHaricSatirdaIkiIskontoZincirlenir() {
        val s = satir(10.0, 10.0, 18, 10.0, 5.0)
        FatSip_RowHesap(s, belge())
        assertEquals(4.5, s.rec_SATRISK2_Tutar, d)
        assertEquals(8.55, s.rec_STOK_NF, d)
        assertEquals(85.5, s.rec_SATIR_ARA_TUTAR, d)
        assertEquals(15.39, s.rec_SATIR_KDV_TUTAR, d)
        assertEquals(100.89, s.rec_SATIR_TOPLAM_TUTAR, d)
    }

    @Test
    fun kdvDahilSatirdaIskontolarKdvdenAyrilir() {
        val s = satir(1.0, 118.0, 18, 10.0, 5.0)
        FatSip_RowHesap(s, belge("E"))
        assertEquals(85.5, s.rec_STOK_NF, d)
        assertEquals(15.39, s.rec_SATIR_KDV_TUTAR, d)
        assertEquals(85.5, s.rec_SATIR_ARA_TUTAR, d)
        assertEquals(100.89, s.rec_SATIR_TOPLAM_TUTAR, d)
    }

    @Test
    fun sifirMiktarSifirVerir() {
        for (kdvDahil in listOf("H", "E")) {
            val s = satir(0.0, 10.0, 18, 10.0)
            FatSip_RowHesap(s, belge(kdvDahil))
            assertEquals(0.0, s.rec_STOK_NF, d)
            assertEquals(0.0, s.rec_Tutar_NF, d)
            assertEquals(0.0, s.rec_SATIR_TOPLAM_TUTAR, d)
            assertEquals(0.0, s.rec_KDVsizBrutTutar, d)
        }
    }

    @Test
    fun belgeToplamlariKdvOranlarinaGoreAyrilir() {
        val satirlar = arrayListOf(satir(10.0, 10.0, 18), satir(5.0, 20.0, 8), satir(1.0, 50.0, 18))
        val sb = belge()
        for (s in satirlar) { FatSip_RowHesap(s, sb); sb.rec_KalemAdet++ }
        FatSip_KumuleHesap(satirlar, sb)
        assertEquals(150.0, sb.KDV_DIZ[18].rec_KDV_MATRAH, d)
        assertEquals(27.0, sb.KDV_DIZ[18].rec_KDV_TUTAR, d)
        assertEquals(100.0, sb.KDV_DIZ[8].rec_KDV_MATRAH, d)
        assertEquals(8.0, sb.KDV_DIZ[8].rec_KDV_TUTAR, d)
        assertEquals(35.0, sb.rec_BELGE_KDV_TUTARI, d)
        assertEquals(250.0, sb.rec_ARA_TOPLAM, d)
        assertEquals(285.0, sb.rec_GENEL_TOPLAM, d)
    }

    @Test
    fun tevkifatliBelgedeTevkifEdilenKdvGenelToplamdanDuser() {
        val s = satir(1.0, 100.0, 18).also { it.rec_STOK_TEVKIFAT_PAY = 5.0; it.rec_STOK_TEVKIFAT_PAYDA = 10.0 }
        val sb = belge().also { it.rec_BELGE_TEVKIFATLIMI = true; it.rec_KalemAdet = 1 }
        FatSip_RowHesap(s, sb)
        FatSip_KumuleHesap(arrayListOf(s), sb)
        assertEquals(9.0, sb.rec_BELGE_TEVKIF_EDILEN_KDV, d)
        assertEquals(109.0, sb.rec_GENEL_TOPLAM, d)
    }

    @Test
    fun dovizliSatirinDovizTutarlariHesaplanir() {
        val s = satir(2.0, 300.0, 18, 10.0).also { it.rec_Dov_Tip = 1; it.rec_Dov_Kur = 30.0; it.rec_Dov_STOK_BF = 10.0 }
        val sb = belge().also { it.rec_KUR_DEGERI = 30.0; it.rec_KalemAdet = 1 }
        FatSip_RowHesap(s, sb)
        assertEquals(270.0, s.rec_STOK_NF, d)
        assertEquals(9.0, s.rec_Dov_STOK_NF, d)
        FatSip_KumuleHesap(arrayListOf(s), sb)
        assertEquals(637.2, sb.rec_GENEL_TOPLAM, d)
        assertEquals(18.0, sb.rec_DOVIZ_ARA_TOPLAM, d)
        assertEquals(21.24, sb.rec_DOVIZ_GENEL_TOPLAM, d)
    }

    private fun numaraTablolari(boy: Int) {
        sql("CREATE TABLE TBLSTOKBELGETIPSB (BELGE_TIPI INTEGER, NUMARA_BOY REAL, NUMARATOR_SUBE_KODU REAL, NUMARATOR_BELGE_TIPI REAL)")
        sql("INSERT INTO TBLSTOKBELGETIPSB VALUES (1, ?, NULL, NULL)", boy)
        sql("CREATE TABLE TBLFATBELGENUMSB (FATIRSIP REAL, SUBE_KODU REAL, FATIRS_SERI TEXT, FATIRS_SONNO TEXT, FATIRSIP_NO TEXT, SERI_KILIT TEXT)")
    }

    @Test
    fun serininSonrakiNumarasiVerilirVeSaklanir() {
        numaraTablolari(9)
        sql("INSERT INTO TBLFATBELGENUMSB VALUES (1, 0, 'FT', '0000041', 'FT0000041', '0')")
        val prm = TFatParam().also { it.Rec_BELGE_TIPI = 1; it.Rec_OTOMATIK_NUMARA = true; it.Rec_NUMARA_BOY = 9 }
        val evrakNo = BtEdit(form).also { it.SetText("FT") }
        val seri = BtEdit(form)
        OtomEvrakNoDuzenle(evrakNo, seri, true, prm)
        assertEquals("FT0000042", evrakNo.GetAsString())
        assertEquals("FT", seri.GetAsString())
        val q = SQLQuery("SELECT * FROM TBLFATBELGENUMSB WHERE FATIRS_SERI = 'FT'")
        assertEquals("0000042", q.FieldByName("FATIRS_SONNO").AsString())
        assertEquals("FT0000042", q.FieldByName("FATIRSIP_NO").AsString())
        // satırı olmayan seri 1'den açılır
        evrakNo.SetText("AB")
        OtomEvrakNoDuzenle(evrakNo, seri, true, prm)
        assertEquals("AB0000001", evrakNo.GetAsString())
        assertEquals(1, SQLQuery("SELECT * FROM TBLFATBELGENUMSB WHERE FATIRS_SERI = 'AB'").RecordCount())
    }

    @Test
    fun numaradanSeriOkunur() {
        numaraTablolari(9)
        assertEquals("FT", GetSeriInNumara("FT0000123", 1))
        assertEquals("A", GetSeriInNumara("A0000100", 1))
        sql("INSERT INTO TBLFATBELGENUMSB VALUES (1, 0, 'FT2', '0000001', 'FT20000001', '0')")
        assertEquals("FT2", GetSeriInNumara("FT20000001", 1))
    }

    @Test
    fun kilitliSeriNumaraVermez() {
        numaraTablolari(9)
        sql("INSERT INTO TBLFATBELGENUMSB VALUES (1, 0, 'FT', '0000041', 'FT0000041', '1')")
        assertEquals("", BtSonSeriNo_Getir(0, "FT", 1, "", true))
        assertEquals("FT0000041", SQLQuery("SELECT FATIRSIP_NO FROM TBLFATBELGENUMSB").FieldByName("FATIRSIP_NO").AsString())
    }

    @Test
    fun yilinIlkEArsivNumarasiVerilir() {
        sql("CREATE TABLE TBLKULLEVRAKSERI (SUBE_KODU REAL, KULLANICI_NO REAL, BELGE_TIPI REAL, EVRAK_SERI TEXT)")
        sql("CREATE TABLE TBLFATBELGENUMSB (FATIRSIP REAL, SUBE_KODU REAL, FATIRS_SERI TEXT, FATIRS_SONNO TEXT, FATIRSIP_NO TEXT, SERI_KILIT TEXT)")
        EvrakNumarasiOlustur(55, true, true, 10)
        assertEquals(SimpleDateFormat("yyyy").format(Date()) + "000001", KayitliVeriString("EVRAK_NUMARASI"))
    }
}
