package com.obvatia.atikerp10

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetString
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

    @After
    fun tearDown() = servis.durdur()

    private fun girisYap(ekran: Giris, kullanici: String, sifre: String) {
        ekran.findViewById<EditText>(R.id.KULLANICI_ADI).setText(kullanici)
        ekran.findViewById<EditText>(R.id.SIFRE).setText(sifre)
        ekran.findViewById<View>(R.id.btnGiris).performClick()
    }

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
    }
}
