/*
 * Runs the Giris login screen under Robolectric against a LokalServisStub that holds login rows in
 * its BITEK schema and menu, rights and document-type tables in schema "". Login success fills the
 * appInfo globals and stored values, and the menu grid shows only licensed menus the user has full
 * rights to, or all licensed ones for a super user, each followed by Veri İşlemleri. A second
 * update must not duplicate rows, and touching a menu button opens its screen. tearDown resets the
 * appInfo globals that login fills.
 */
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
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.TabloLokalKontrol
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
    /**
     * Started and given the saved URL in setUp, and stopped in tearDown.
     */
    private val servis = LokalServisStub()
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // LisansGiris'in geçen kontrolden sonra bıraktıkları
        VeriKaydetString(servis.baslat(), "LocalServiceURL", app)
        VeriKaydetString("1", "Lisans", app)
        servis.sema("BITEK").createStatement().use {
            // The doubled quote stores the password gi'zli; user 7 is not a super user and has
            // branch 2, user 1 is a super user with no salesman.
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

    /**
     * Fills the fields and clicks; it does not wait for the result.
     */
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
        // Every grid child is cast to Button, and the cast fails for any other kind of view.
        return (0 until grid.childCount).map { grid.getChildAt(it) as Button }
    }

    // servisteki menü tabloları: menü numarası -> başlık, kullanıcı yetkileri (kullanıcı, menü, FULL_CONTROL); Güncelle'de alınırlar
    private fun sunucuMenuler(menuler: List<Pair<String, String>>, yetkiler: List<Triple<Int, String, String>>) {
        val c = servis.sema("")
        c.prepareStatement("INSERT INTO TBLMENUSB (MENU_NO, MENU_ADI) VALUES (?, ?)").use { st ->
            for ((no, ad) in menuler) { st.setString(1, no); st.setString(2, ad); st.executeUpdate() }
        }
        c.prepareStatement("INSERT INTO TBLKULLYETKI (KULLANICI_NO, MENU_NO, FULL_CONTROL) VALUES (?, ?, ?)").use { st ->
            for ((k, no, tam) in yetkiler) { st.setInt(1, k); st.setString(2, no); st.setString(3, tam); st.executeUpdate() }
        }
        // Offered to the app only after listele; the guncelle call that follows copies them to the
        // phone.
        servis.listele("TBLMENUSB", "TBLKULLYETKI")
    }

    /**
     * Reads the buttons already in the grid without waiting.
     */
    private fun butonlar(ekran: Giris) = ekran.findViewById<GridView>(R.id.grdMenu).let { g -> (0 until g.childCount).map { g.getChildAt(it) as Button } }

    // "Lisans" ayarının açtığı menü numaraları
    private fun lisansliMenuler(): List<String> = LisansMenuKontrol().split(',').map { it.trim().trim('\'') }

    @Test
    fun yanlisSifreHataVerirDogruSifreGirer() {
        val ekran = Robolectric.buildActivity(Giris::class.java).setup().get()
        // Without the quote the password is wrong.
        girisYap(ekran, "ayşe", "gizli")
        bekle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val mesaj = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(ekran.getString(R.string.Kullanici_Adi_Veya_Sifre_Hatali), mesaj.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // After a failed login the login panel stays visible and the menu grid stays hidden.
        assertEquals(View.VISIBLE, ekran.findViewById<View>(R.id.llGiris).visibility)
        assertEquals(View.GONE, ekran.findViewById<View>(R.id.grdMenu).visibility)
        mesaj.dismiss()

        girisYap(ekran, "ayşe", "gi'zli")
        bekle { ekran.findViewById<View>(R.id.llGiris).visibility == View.GONE }
        // These values come from user 7's row in setUp.
        assertEquals(7, appInfo.appUserID)
        assertEquals("ayşe", appInfo.appUserName)
        assertEquals(2, appInfo.appSube_Kodu)
        assertEquals(false, appInfo.userSettings.USUPER_USER)
        assertEquals("P01", appInfo.userSettings.rec_PLASIYER_KODU)
        assertEquals("ayşe", KayitliVeriString("KullaniciAdi", app))
        // A successful login also saves the user name and a non-empty company list.
        assertTrue(KayitliVeriString("Sirketler", app).isNotEmpty())
        assertTrue(ekran.findViewById<TextView>(R.id.tvGirisBilgi).text.startsWith("ayşe"))
        bekle { ekran.findViewById<GridView>(R.id.grdMenu).childCount > 0 }
        // No menu tables have been updated yet, so only Veri İşlemleri is shown.
        assertEquals(listOf("Veri İşlemleri"), ekran.findViewById<GridView>(R.id.grdMenu).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as Button).text.toString() } })
    }

    @Test
    fun kullaniciYetkiliLisansliMenuleriSuperKullaniciHepsiniGorur() {
        // Set before LisansMenuKontrol and guncelle, which take no context here.
        appContext = app
        val lisansli = lisansliMenuler().distinct()
        assertEquals(6, lisansli.size)
        val menuler = lisansli.mapIndexed { i, no -> no to "Menü $i" } + ("6181361201912093919916" to "Lisanssız")
        // Inserted in reverse order, so the check below shows that the menu sorts by number. User
        // 7 has full rights (E) to licensed menus 4, 0 and 2, only H on menu 1, and E on an
        // unlicensed number; menu 3 belongs to user 1.
        sunucuMenuler(menuler.reversed(), listOf(Triple(7, lisansli[4], "E"), Triple(7, lisansli[0], "E"), Triple(7, lisansli[2], "E"),
                Triple(7, lisansli[1], "H"), Triple(1, lisansli[3], "E"), Triple(7, "6181361201912093919916", "E")))
        guncelle()
        // Only the E rights on licensed menus count, sorted by menu number and shown by title; the
        // H right and the unlicensed menu are dropped.
        val beklenen = listOf(lisansli[0], lisansli[2], lisansli[4]).sorted().map { no -> menuler.first { it.first == no }.second }
        assertEquals(beklenen + "Veri İşlemleri", menuyeGir("ayşe", "gi'zli").map { it.text.toString() })
        val hepsi = lisansli.sorted().map { no -> menuler.first { it.first == no }.second }
        // The super user sees every licensed menu whatever the rights say, and still not the
        // unlicensed one.
        assertEquals(hepsi + "Veri İşlemleri", menuyeGir("yonetici", "kok").map { it.text.toString() })
    }

    // yeni kullanıcı: giriş, Güncelle ile gelen menüler ve belge tipleri, menüden açılan ekranlar; ikinci Güncelle her satırı bir kez bırakır
    @Test
    fun guncelleyleGelenMenuyeDokununcaEkraniAcilirIkinciGuncelleCogaltmaz() {
        // This license value must let the three menus below appear; the test only checks that they
        // do.
        VeriKaydetString("0;5", "Lisans", app)
        // No rights rows are given, because the super user yonetici logs in.
        sunucuMenuler(listOf("6181321182061193911" to "Fason Giriş", "6181321182061197918" to "Fason Çıkış", "6181361201912093919916" to "Fatura"), emptyList())
        servis.sema("").createStatement().use {
            // Two invoice-class types are offered, 22 and 2.
            it.execute("INSERT INTO TBLSTOKBELGETIPSB (BELGE_TIPI, BELGE_ADI, BELGE_SINIF_KODU) VALUES (22, 'Satış Faturası', 1), (2, 'Alış Faturası', 1)")
        }
        servis.listele("TBLSTOKBELGETIPSB", "TBLFATSB", "TBLSTOKHR")
        // The controller is kept so the screen can be paused and resumed after each update.
        val giris = Robolectric.buildActivity(Giris::class.java).setup()
        val ekran = giris.get()
        girisYap(ekran, "yonetici", "kok")
        // Before any update only one button exists, and it is the one clicked below.
        bekle { butonlar(ekran).size == 1 }
        for (i in 1..2) {
            // The last button opens VeriTabaniSecimliSenkron, and its intent is passed on to
            // guncelle.
            butonlar(ekran).last().performClick()
            val niyet = shadowOf(ekran).nextStartedActivity
            assertEquals(VeriTabaniSecimliSenkron::class.java.name, niyet.component!!.className)
            guncelle(niyet)
            // Resuming rebuilds the grid from the updated tables.
            giris.pause().resume()
            bekle { butonlar(ekran).size > 1 }
            assertEquals(listOf("Fason Giriş", "Fason Çıkış", "Fatura", "Veri İşlemleri"), butonlar(ekran).map { it.text.toString() })
            // telefonda yazılıp gönderilmemiş belge sonraki Güncelle'de kalır
            if (i == 1) BtQuery().apply { SQL.text = "SELECT * FROM TBLFATSB"; Open(); Insert(); FieldByName("BELGE_NO").setAsString("TELEFON1"); Post() }
        }
        // The unsent phone document is still there and exists only once after the second update.
        assertEquals("TELEFON1", SQLQuery("SELECT BELGE_NO FROM TBLFATSB").let { assertEquals(1, it.RecordCount()); it.FieldByName("BELGE_NO").AsString() })
        // The two document types are not duplicated.
        assertEquals(2, SQLQuery("SELECT * FROM TBLSTOKBELGETIPSB").RecordCount())
        val info = SQLQuery("SELECT COUNT(*) AS N FROM TBLINFO GROUP BY TABLE_NAME")
        // Five table names, each with exactly one row.
        assertEquals(List(5) { "1" }, (0 until info.RecordCount()).map { info.FieldByName("N").AsString().also { info.Next() } })
        assertTrue(TabloLokalKontrol("TBLFATSB") && TabloLokalKontrol("TBLSTOKHR"))

        butonlar(ekran).first { it.text == "Fason Çıkış" }.performClick()
        assertEquals(Fason::class.java.name, shadowOf(ekran).nextStartedActivity.component!!.className)
        // Opening Fason also stores the Fason flag as true.
        assertTrue(KayitliVeriBool("Fason", app))
        butonlar(ekran).first { it.text == "Fatura" }.performClick()
        assertEquals(Fatura::class.java.name, shadowOf(ekran).nextStartedActivity.component!!.className)
        // Opening Fatura takes type 22, 'Satış Faturası', rather than type 2, and sets the name
        // and header table for it.
        assertEquals(22, FATURA_BELGE_TIPI)
        assertEquals(22, ASFatPrm.Rec_BELGE_TIPI)
        assertEquals("Satış Faturası", ASFatPrm.Rec_BELGEADI)
        assertEquals("TBLFATSB", ASFatPrm.Rec_BelgeSB)
    }
}
