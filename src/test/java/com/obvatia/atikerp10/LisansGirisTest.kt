/*
 * Exercises the LisansGiris registration screen under Robolectric against a MerkezServisStub,
 * whose address is stored under "CenterServiceURL" before each test. formAcik waits until the
 * register button is visible before any test touches the form, and doldur fills the four fields
 * and presses it. The tests check local validation, the request the stub receives, the rejection
 * and connection-error paths, and that a stored "SiparisNumarasi" switches the screen to its
 * waiting-for-approval view.
 */
package com.obvatia.atikerp10

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.stubs.MerkezServisStub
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LisansGirisTest {
    private val merkez = MerkezServisStub()
    /**
     * A getter, so each use reads the current Robolectric application rather than one captured at
     * construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The address goes into the application's stored strings before any LisansGiris is built,
        // so each screen sees the running stub.
        VeriKaydetString(merkez.baslat(), "CenterServiceURL", app)
    }

    @After
    fun tearDown() = merkez.durdur()

    private fun formAcik(): LisansGiris {
        val ekran = Robolectric.buildActivity(LisansGiris::class.java).setup().get()
        // The register button becomes visible only later, so the test waits before interacting.
        bekle { ekran.findViewById<Button>(R.id.btnKayitOl).visibility == View.VISIBLE }
        return ekran
    }

    /**
     * Fields are filled with raw text and the button is pressed; the outcome is read by the caller
     * from toasts, dialogs or the stub.
     */
    private fun doldur(ekran: LisansGiris, sipNo: String, sifre: String, eposta: String, tel: String) {
        ekran.findViewById<EditText>(R.id.SIPARIS_NUMARASI).setText(sipNo)
        ekran.findViewById<EditText>(R.id.SIPARIS_SIFRESI).setText(sifre)
        ekran.findViewById<EditText>(R.id.EPOSTA).setText(eposta)
        ekran.findViewById<EditText>(R.id.TEL_NO).setText(tel)
        ekran.findViewById<Button>(R.id.btnKayitOl).performClick()
    }

    @Test
    fun ilkAcilistaKayitFormuGorunur() {
        val ekran = formAcik()
        assertEquals(View.VISIBLE, ekran.findViewById<EditText>(R.id.SIPARIS_NUMARASI).visibility)
        assertEquals(View.VISIBLE, ekran.findViewById<EditText>(R.id.EPOSTA).visibility)
    }

    @Test
    fun eksikVeHataliBilgiUyarilir() {
        val ekran = formAcik()
        // An empty password fails the completeness check before the e-mail is checked.
        doldur(ekran, "1001", "", "a@b.com", "555")
        assertEquals(ekran.getString(R.string.Lutfen_Tum_Bilgileri_Eksiksiz_Doldurunuz), ShadowToast.getTextOfLatestToast())
        // Every field is filled, but the e-mail text is malformed, which gives the e-mail toast.
        doldur(ekran, "1001", "sifre", "adres-degil", "555")
        assertEquals(ekran.getString(R.string.E_Posta_Hatali), ShadowToast.getTextOfLatestToast())
        // Both failures stop locally; the stub records no registration request.
        assertTrue(merkez.kayitIstekleri.isEmpty())
    }

    @Test
    fun kayitMerkezeGiderVeReddedilir() {
        val ekran = formAcik()
        doldur(ekran, "1001", "sifre", "satis@firma.com", "5551234")
        bekle { ShadowToast.getTextOfLatestToast() == ekran.getString(R.string.Siparis_No_Kayit_Bulunamadi) }
        assertEquals(1, merkez.kayitIstekleri.size)
        // The request carries the order number, password, phone and e-mail in that order.
        assertTrue(merkez.kayitIstekleri[0].contains("'1001','sifre','5551234','satis@firma.com'"))
        // After a rejection, the field and the button are enabled again for another try.
        assertTrue(ekran.findViewById<EditText>(R.id.SIPARIS_NUMARASI).isEnabled)
        assertTrue(ekran.findViewById<Button>(R.id.btnKayitOl).isEnabled)
        // merkeze ulaşılamazsa hata kodu gösterilir, form yeniden denemeye açılır
        merkez.durdur()
        ekran.findViewById<Button>(R.id.btnKayitOl).performClick()
        bekle { ShadowDialog.getLatestDialog() != null }
        // The error dialog's message ends with this code.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.endsWith(": 0103"))
        assertTrue(ekran.findViewById<EditText>(R.id.SIPARIS_NUMARASI).isEnabled)
        assertTrue(ekran.findViewById<Button>(R.id.btnKayitOl).isEnabled)
    }

    @Test
    fun sonrakiAcilistaOnayBeklenir() {
        // A stored order number stands for a registration already sent.
        VeriKaydetString("1001", "SiparisNumarasi", app)
        val ekran = Robolectric.buildActivity(LisansGiris::class.java).setup().get()
        bekle { ekran.findViewById<View>(R.id.crdOnay).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, ekran.findViewById<View>(R.id.tvAktivasyonMesaj).visibility)
        // In that case the approval card and its message are shown and the edit form is hidden.
        assertEquals(View.GONE, ekran.findViewById<View>(R.id.scrollEdit).visibility)
    }

    @Test
    fun merkezeUlasilamazsaBaglantiHatasiGorunur() {
        // The stub is stopped before the screen opens, so the first call fails at startup.
        merkez.durdur()
        val ekran = Robolectric.buildActivity(LisansGiris::class.java).setup().get()
        bekle { ShadowDialog.getLatestDialog() != null }
        val mesaj = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(mesaj.isShowing)
        assertEquals(ekran.getString(R.string.Hata), mesaj.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The title is the generic error text, and the message starts with the no-connection text.
        assertTrue(mesaj.findViewById<TextView>(android.R.id.message)!!.text.startsWith(ekran.getString(R.string.Internet_Baglanti_Bulunamadi)))
    }
}
