package com.obvatia.atikerp10

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.FATURA_BELGE_TIPI
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.TUserSettings
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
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

@RunWith(RobolectricTestRunner::class)
class GirisTest {
    private val servis = LokalServisStub()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // LisansGiris'in geçen kontrolden sonra bıraktıkları
        VeriKaydetString(servis.baslat(), "LocalServiceURL", app)
        VeriKaydetString("1", "Lisans", app)
        servis.sema("BITEK").createStatement().use {
            it.execute("INSERT INTO TBLLOGINMAS (KULLANICI_NO, KULLANICI_ADI, SIFRE, SUPER_USER, PLASIYER_KODU, SUBE_KODU) " +
                    "VALUES (7, 'ayşe', 'gi''zli', 'H', 'P01', 2), (1, 'yonetici', 'kok', 'E', NULL, 1)")
        }
    }

    // girişin doldurduğu oturum bilgileri sonraki test sınıflarına kalmasın
    @After
    fun tearDown() {
        servis.durdur()
        appInfo.appUserID = 0
        appInfo.appUserName = ""
        appInfo.appSube_Kodu = 0
        appInfo.userSettings = TUserSettings()
    }

    private fun girisYap(ekran: Giris, kullanici: String, sifre: String) {
        ekran.findViewById<EditText>(R.id.KULLANICI_ADI).setText(kullanici)
        ekran.findViewById<EditText>(R.id.SIFRE).setText(sifre)
        ekran.findViewById<View>(R.id.btnGiris).performClick()
    }

    // giriş yapıp menü gelene kadar bekler; menünün düğmeleri
    private fun menuyeGir(kullanici: String, sifre: String): List<Button> {
        val ekran = Robolectric.buildActivity(Giris::class.java).setup().get()
        girisYap(ekran, kullanici, sifre)
        val grid = ekran.findViewById<GridView>(R.id.grdMenu)
        bekle { grid.visibility == View.VISIBLE && grid.childCount > 0 }
        return (0 until grid.childCount).map { grid.getChildAt(it) as Button }
    }

    // yerel menü tabloları: menü numarası -> başlık, kullanıcı yetkileri (kullanıcı, menü, FULL_CONTROL)
    private fun yerelMenuler(menuler: List<Pair<String, String>>, yetkiler: List<Triple<Int, String, String>>) {
        appContext = app
        BtQuery().apply { SQL.text = "CREATE TABLE TBLMENUSB (MENU_NO TEXT, MENU_ADI TEXT)" }.ExecSQL()
        BtQuery().apply { SQL.text = "CREATE TABLE TBLKULLYETKI (KULLANICI_NO INTEGER, MENU_NO TEXT, FULL_CONTROL TEXT)" }.ExecSQL()
        for ((no, ad) in menuler) BtQuery().apply { SQL.text = "INSERT INTO TBLMENUSB VALUES (?, ?)" }.ExecSQL(no, ad)
        for ((k, no, tam) in yetkiler) BtQuery().apply { SQL.text = "INSERT INTO TBLKULLYETKI VALUES (?, ?, ?)" }.ExecSQL(k, no, tam)
    }

    // "Lisans" ayarının açtığı menü numaraları
    private fun lisansliMenuler(): List<String> = LisansMenuKontrol().split(',').map { it.trim().trim('\'') }

    @Test
    fun yanlisSifreHataVerirDogruSifreGirer() {
        val ekran = Robolectric.buildActivity(Giris::class.java).setup().get()
        girisYap(ekran, "ayşe", "gizli")
        bekle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val mesaj = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(ekran.getString(R.string.Kullanici_Adi_Veya_Sifre_Hatali), mesaj.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.VISIBLE, ekran.findViewById<View>(R.id.llGiris).visibility)
        assertEquals(View.GONE, ekran.findViewById<View>(R.id.grdMenu).visibility)
        mesaj.dismiss()

        girisYap(ekran, "ayşe", "gi'zli")
        bekle { ekran.findViewById<View>(R.id.llGiris).visibility == View.GONE }
        assertEquals(7, appInfo.appUserID)
        assertEquals("ayşe", appInfo.appUserName)
        assertEquals(2, appInfo.appSube_Kodu)
        assertEquals(false, appInfo.userSettings.USUPER_USER)
        assertEquals("P01", appInfo.userSettings.rec_PLASIYER_KODU)
        assertEquals("ayşe", KayitliVeriString("KullaniciAdi", app))
        assertTrue(KayitliVeriString("Sirketler", app).isNotEmpty())
        assertTrue(ekran.findViewById<TextView>(R.id.tvGirisBilgi).text.startsWith("ayşe"))
        bekle { ekran.findViewById<GridView>(R.id.grdMenu).childCount > 0 }
        assertEquals(listOf("Veri İşlemleri"), ekran.findViewById<GridView>(R.id.grdMenu).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as Button).text.toString() } })
    }

    @Test
    fun kullaniciYetkiliLisansliMenuleriSuperKullaniciHepsiniGorur() {
        appContext = app
        val lisansli = lisansliMenuler().distinct()
        assertEquals(6, lisansli.size)
        val menuler = lisansli.mapIndexed { i, no -> no to "Menü $i" } + ("6181361201912093919916" to "Lisanssız")
        yerelMenuler(menuler.reversed(), listOf(Triple(7, lisansli[4], "E"), Triple(7, lisansli[0], "E"), Triple(7, lisansli[2], "E"),
                Triple(7, lisansli[1], "H"), Triple(1, lisansli[3], "E"), Triple(7, "6181361201912093919916", "E")))
        val beklenen = listOf(lisansli[0], lisansli[2], lisansli[4]).sorted().map { no -> menuler.first { it.first == no }.second }
        assertEquals(beklenen + "Veri İşlemleri", menuyeGir("ayşe", "gi'zli").map { it.text.toString() })
        val hepsi = lisansli.sorted().map { no -> menuler.first { it.first == no }.second }
        assertEquals(hepsi + "Veri İşlemleri", menuyeGir("yonetici", "kok").map { it.text.toString() })
    }

    @Test
    fun menuyeDokununcaEkraniAcilir() {
        VeriKaydetString("0;5", "Lisans", app)
        yerelMenuler(listOf("6181321182061193911" to "Fason Giriş", "6181321182061197918" to "Fason Çıkış", "6181361201912093919916" to "Fatura"), emptyList())
        BtQuery().apply { SQL.text = "CREATE TABLE TBLSTOKBELGETIPSB (BELGE_TIPI INTEGER, BELGE_ADI TEXT, BELGE_SINIF_KODU INTEGER)" }.ExecSQL()
        BtQuery().apply { SQL.text = "INSERT INTO TBLSTOKBELGETIPSB VALUES (22, 'Satış Faturası', 1), (2, 'Alış Faturası', 1)" }.ExecSQL()
        val butonlar = menuyeGir("yonetici", "kok")
        val ekran = appContext as Giris
        butonlar.last().performClick()
        assertEquals(VeriTabaniSecimliSenkron::class.java.name, shadowOf(ekran).nextStartedActivity.component!!.className)
        butonlar.first { it.text == "Fason Çıkış" }.performClick()
        assertEquals(Fason::class.java.name, shadowOf(ekran).nextStartedActivity.component!!.className)
        assertTrue(KayitliVeriBool("Fason", app))
        butonlar.first { it.text == "Fatura" }.performClick()
        assertEquals(Fatura::class.java.name, shadowOf(ekran).nextStartedActivity.component!!.className)
        assertEquals(22, FATURA_BELGE_TIPI)
        assertEquals(22, ASFatPrm.Rec_BELGE_TIPI)
        assertEquals("Satış Faturası", ASFatPrm.Rec_BELGEADI)
        assertEquals("TBLFATSB", ASFatPrm.Rec_BelgeSB)
    }
}
