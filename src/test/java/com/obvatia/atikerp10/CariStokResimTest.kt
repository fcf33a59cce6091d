/*
 * Tests the CariStokResim screen, which attaches gallery images to a cari or stok code and sends
 * them to the local service. setUp sets appContext, stores the service address and the mode "Cari"
 * under CariStokResimEkle, seeds two cari rows on the server and pulls them with guncelle; the
 * stok test switches the mode to "Stok" and pulls one stok row the same way. Tests type a code
 * with kodYaz, add two PNG images 4 and 2 px wide with galeridenIkiResim, then press BtnAktar.
 * They read ATBLBELGE on the server and decode the hex text in BELGE_DOSYA back to bitmaps, so the
 * widths show the order the images were stored in.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtDocument
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.bitekmobil.RehberResimli
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.getChildsForm
import com.obvatia.stubs.LokalServisStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class CariStokResimTest {
    /**
     * A new service per test instance, started in setUp and stopped in tearDown, so ATBLBELGE
     * holds only the current test's images.
     */
    private val servis = LokalServisStub()

    @Before
    fun setUp() {
        // appContext is set first, since the VeriKaydetString calls that follow pass no context.
        appContext = RuntimeEnvironment.getApplication()
        VeriKaydetString(servis.baslat(), "LocalServiceURL")
        VeriKaydetString("Cari", "CariStokResimEkle")
        // cariler Güncelle ile gelir
        servis.sema("").createStatement().use { it.execute("INSERT INTO TBLCARISB (CARI_KODU, CARI_ADI) VALUES ('C01', 'Demir Ticaret'), ('C02', 'Kaya Yapı')") }
        servis.listele("TBLCARISB")
        guncelle()
    }

    @After
    fun tearDown() = servis.durdur()

    /**
     * A new screen on each call, built after setUp has pulled the code tables.
     */
    private fun ekran() = Robolectric.buildActivity(CariStokResim::class.java).setup().get()

    private fun mesaj() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Focus is put on CARI_KODU, the text is set, then focus moves to CARI_KODU_TEXT; the tests
     * read CARI_ADI or the message only after this focus change.
     */
    private fun kodYaz(ekran: CariStokResim, kod: String) {
        ekran.findViewById<BtEdit>(R.id.CARI_KODU).requestFocus()
        ekran.findViewById<BtEdit>(R.id.CARI_KODU).setText(kod)
        ekran.findViewById<View>(R.id.CARI_KODU_TEXT).requestFocus()
    }

    @Test
    fun yazilanKodunAdiGorunurBilinmeyenKodMesajVerir() {
        val ekran = ekran()
        kodYaz(ekran, "C01")
        assertEquals("Demir Ticaret", ekran.findViewById<BtEdit>(R.id.CARI_ADI).text.toString())
        // For an unknown code, the message names the code and the name field is cleared.
        kodYaz(ekran, "X9")
        bekle { ShadowDialog.getLatestDialog() != null }
        assertEquals("Kod Bulunamadı: X9", mesaj())
        assertEquals("", ekran.findViewById<BtEdit>(R.id.CARI_ADI).text.toString())
    }

    // galeriden 4 ve 2 piksel genişliğinde iki resim eklenir
    private fun galeridenIkiResim(ekran: CariStokResim): BtDocument {
        val belge = ekran.findViewById<BtDocument>(R.id.bdCariStok)
        // There must be exactly one Button inside the document whose text equals the Galeri
        // string.
        val galeri = getChildsForm(belge).filterIsInstance<Button>().single { it.text == ekran.getString(R.string.Galeri) }
        for ((i, genislik) in listOf(4, 2).withIndex()) {
            val akis = ByteArrayOutputStream()
            // Each image is 3 px high and compressed to PNG, so only the width tells the two
            // apart.
            Bitmap.createBitmap(genislik, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, akis)
            val uri = Uri.parse("content://galeri/resim$i")
            // The stream is registered for the uri before the result is delivered, so the screen
            // can read the image when it handles the result.
            shadowOf(ekran.contentResolver).registerInputStream(uri, ByteArrayInputStream(akis.toByteArray()))
            galeri.performClick()
            // Delivers RESULT_OK, with the uri as data, to the activity that the Galeri click
            // started for a result.
            shadowOf(ekran).receiveResult(shadowOf(ekran).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        return belge
    }

    @Test
    fun galeridenEklenenIkiResimCariyeSirasiylaAktarilir() {
        val ekran = ekran()
        kodYaz(ekran, "C01")
        val belge = galeridenIkiResim(ekran)
        assertEquals(2, belge.imageList.size)

        ekran.findViewById<Button>(R.id.BtnAktar).performClick()
        // The assertions below run only once the document's image list is empty after the
        // transfer.
        bekle { belge.imageList.isEmpty() }
        val satirlar = ArrayList<String>()
        val genislikler = ArrayList<Int>()
        servis.sema("").createStatement().use { st ->
            st.executeQuery("SELECT * FROM ATBLBELGE ORDER BY REC_NO").use { rs ->
                while (rs.next()) {
                    // Four columns joined by spaces: linked table, key value, order number and
                    // file name.
                    satirlar.add(listOf("BAGLI_TABLO", "BAGLI_KEYVALUE", "SIRA_NO", "DOSYA_ADI").joinToString(" ") { rs.getString(it) })
                    // BELGE_DOSYA is hex text; each pair of characters is turned back into one
                    // byte before decoding the bitmap.
                    val resim = rs.getString("BELGE_DOSYA").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                    genislikler.add(BitmapFactory.decodeByteArray(resim, 0, resim.size).width)
                }
            }
        }
        // Images are numbered 1 and 2 under the code, with file names built from the code and the
        // number.
        assertEquals(listOf("TBLCARISB C01 1 C01_1.jpg", "TBLCARISB C01 2 C01_2.jpg"), satirlar)
        assertEquals(listOf(4, 2), genislikler)
    }

    // stok ekranında resimler stokun kaydına gider
    @Test
    fun stokEkranindaResimlerStogaAktarilir() {
        // The mode is switched to "Stok" before the screen is built.
        VeriKaydetString("Stok", "CariStokResimEkle")
        servis.sema("").createStatement().use { it.execute("INSERT INTO TBLSTOKSB (STOK_KODU, STOK_ADI) VALUES ('S01', 'Vida')") }
        servis.listele("TBLSTOKSB")
        guncelle()
        val ekran = ekran()
        kodYaz(ekran, "S01")
        val belge = galeridenIkiResim(ekran)
        ekran.findViewById<Button>(R.id.BtnAktar).performClick()
        bekle { belge.imageList.isEmpty() }
        // DISTINCT over table and key must give exactly one pair, TBLSTOKSB S01, so both images go
        // to the stok row.
        servis.sema("").createStatement().use { st ->
            st.executeQuery("SELECT DISTINCT CONCAT(BAGLI_TABLO, ' ', BAGLI_KEYVALUE) FROM ATBLBELGE").use { rs -> rs.next(); assertEquals("TBLSTOKSB S01", rs.getString(1)); assertFalse(rs.next()) }
        }
    }

    // servise ulaşılamazsa resimler ekranda kalır, hata bildirilir
    @Test
    fun aktarilamayanResimlerKalirHataBildirilir() {
        val ekran = ekran()
        kodYaz(ekran, "C01")
        val belge = galeridenIkiResim(ekran)
        // The service is stopped after the images are added and before BtnAktar is pressed.
        servis.durdur()
        ekran.findViewById<Button>(R.id.BtnAktar).performClick()
        bekle { ShadowDialog.getLatestDialog() != null }
        assertEquals("Resimler Aktarılamadı...", mesaj())
        // Both images stay in the document after the failed transfer.
        assertEquals(2, belge.imageList.size)
    }

    @Test
    fun kodRehberiAktarilanResimleriCarininSatirindaGosterir() {
        val ekran = ekran()
        kodYaz(ekran, "C01")
        val belge = galeridenIkiResim(ekran)
        ekran.findViewById<Button>(R.id.BtnAktar).performClick()
        bekle { belge.imageList.isEmpty() }

        // The Intent started by the guide button is used to build the RehberResimli activity.
        ekran.findViewById<BitekBt>(R.id.BtnKODRehber).Click()
        val rehber = Robolectric.buildActivity(RehberResimli::class.java, shadowOf(ekran).nextStartedActivity).setup()
        val grid = getChildsForm(rehber.get().window.decorView).filterIsInstance<BtGrid>().single()
        // Rows are read only after at least one ImageView appears in the grid.
        bekle { getChildsForm(grid).any { it is ImageView } }
        // resimli satırlar: sıra no, kod, ad ve resimlerin genişlikleri
        assertEquals(listOf("1 C01 Demir Ticaret 4 2"), getChildsForm(grid).filterIsInstance<TableRow>().filter { r -> getChildsForm(r).any { it is ImageView } }.map { r ->
            getChildsForm(r).joinToString(" ") { if (it is ImageView) ((it.drawable as BitmapDrawable).bitmap.width).toString() else (it as TextView).text }
        })
        // The guide activity is destroyed at the end of the test.
        rehber.destroy()
    }

    @Test
    fun cariKoduBosikenAktarimMesajVerir() {
        val ekran = ekran()
        // BtnAktar is pressed with no code typed.
        ekran.findViewById<Button>(R.id.BtnAktar).performClick()
        bekle { ShadowDialog.getLatestDialog() != null }
        assertEquals("Cari Kodu Boş Olamaz", mesaj())
    }
}
