/*
 * Exercises the BitekTools controls BitekBt, BtEdit, BtLabel and BtGrid inside a CariTipleri
 * screen under Robolectric. Tests either use controls declared in the screen's layout or build a
 * row with dugme. dugme sets a run type, attaches the shared listener dinleyici and, when given, a
 * BtEdit as lookup target, then appends the row to the screen's root view through ekle. The
 * listener records each callback as a string in olaylar, so tests check the order of events by
 * comparing that list. dokun sends a touch-down and drains the main looper, while soru, evet and
 * mesaj read and answer the latest AlertDialog.
 */
package com.obvatia.atikerp10

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.RunType
import com.obvatia.bitekmobil.VeriTabani
import com.obvatia.bitekmobil.getChildsForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// BitekTools kontrolleri CariTipleri ekranında; ekranın bildirmediği düğmeler ekrana kodla eklenir
@RunWith(RobolectricTestRunner::class)
class BitekToolsTest {
    /**
     * Built in a field initializer, so each test method gets a new screen, since JUnit creates a
     * new instance for each test.
     */
    private val ekran: CariTipleri = Robolectric.buildActivity(CariTipleri::class.java).setup().get()
    private val olaylar = ArrayList<String>()
    /**
     * Each callback appends a fixed name, except the menu callback, which appends the chosen
     * item's text.
     */
    private val dinleyici = object : BitekBtEventListener {
        override fun BtAfterGuide() { olaylar.add("AfterGuide") }
        override fun BtAfterMenuItemClick(menuItem: String) { olaylar.add(menuItem) }
        override fun BtBeforePost() { olaylar.add("Post") }
        override fun BtBeforeNewRec() { olaylar.add("NewRec") }
        override fun BtBeforeDelete() { olaylar.add("Delete") }
    }

    /**
     * Three rows: 100 and 102 with names, and 103 with a NULL name and TUTAR 0. The guide test
     * expects only 100 and 102 in its grid, while the grid test lists all three.
     */
    private fun hesaplar() {
        VeriTabani().execSQL("CREATE TABLE TBLMUHSB (HESAP_KODU TEXT, HESAP_ADI TEXT, HESAP_TURU TEXT, TUTAR REAL)")
        VeriTabani().execSQL("INSERT INTO TBLMUHSB VALUES ('100','Kasa','M',1500.5), ('102','Bankalar','M',250), ('103',NULL,'M',0)")
    }

    private fun dokun(bt: BitekBt) {
        // Only ACTION_DOWN is dispatched, with no ACTION_UP.
        bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Idling the main looper runs work posted by the touch, such as showing dialogs, before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * New views go into the first child of the content view, the root of the screen's layout.
     */
    private fun ekle(v: View) = (ekran.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).addView(v)

    // ekrana bir satır: bağlı BtEdit ve verilen işte bir BitekBt
    private fun dugme(tip: RunType, kutu: BtEdit? = null): BitekBt {
        val bt = BitekBt(ekran)
        bt.setBtRunType(tip)
        bt.setBitekBtEventListener(dinleyici)
        val satir = LinearLayout(ekran)
        if (kutu != null) {
            // The BtEdit gets a generated id before it is added and linked to the button.
            kutu.id = View.generateViewId()
            satir.addView(kutu)
            bt.setLookUpEdit(kutu)
        }
        satir.addView(bt)
        ekle(satir)
        return bt
    }

    private fun soru() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun evet() {
        soru().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun mesaj(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun hucreler(grid: BtGrid, satir: Int) = getChildsForm(grid).filter { it is BtLabel && it.tag == satir }.map { it as BtLabel }

    @Test
    fun rehberMHesaplariniListelerSecilenKutuyaYazilir() {
        hesaplar()
        // Uses the guide button declared by the screen, which fills the MUHASEBE_HESABI edit.
        val bt = ekran.findViewById<BitekBt>(R.id.BtnMUHASEBE_HESABIRehber)
        bt.setBitekBtEventListener(dinleyici)
        dokun(bt)
        bekle { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog must contain exactly one BtGrid; single fails otherwise.
        val grid = getChildsForm(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<BtGrid>().single()
        bekle { grid.gridHazir && hucreler(grid, 1).isNotEmpty() }
        // Only accounts 100 and 102 are listed, leaving out 103.
        assertEquals(2, grid.RecordCount())
        assertEquals(listOf("100", "Kasa"), hucreler(grid, 0).map { it.text.toString() })
        assertEquals(listOf("102", "Bankalar"), hucreler(grid, 1).map { it.text.toString() })
        // Two clicks on the first cell of row 1 count as the selecting double tap; afterwards
        // AfterGuide fires and the edit holds "102".
        hucreler(grid, 1)[0].performClick()
        hucreler(grid, 1)[0].performClick()
        bekle { olaylar.contains("AfterGuide") }
        assertEquals("102", ekran.findViewById<BtEdit>(R.id.MUHASEBE_HESABI).GetAsString())
    }

    @Test
    fun etiketBasligiEsineGecer() {
        val kutu = ekran.findViewById<BtEdit>(R.id.MUHASEBE_HESABI)
        // The edit's caption comes from the Muhasebe_Hesabi string resource, and its focus label
        // is the layout's MUHASEBE_HESABI_L.
        assertEquals(ekran.getString(R.string.Muhasebe_Hesabi), kutu.btCaption)
        assertSame(ekran.findViewById<BtLabel>(R.id.MUHASEBE_HESABI_L), kutu.getFocusLabel())
    }

    @Test
    fun baslikEtiketliRehberliKutuSatirdaGorunur() {
        val kutu = BtEdit(ekran)
        val satir = dugme(RunType.rfGuide, kutu).parent as LinearLayout
        // The label gets btTag -100 and a fixed width of 200 px before it is bound to the edit and
        // Dizayn runs.
        val etiket = BtLabel(ekran).also { it.btTag = -100 }
        satir.addView(etiket, 0, LinearLayout.LayoutParams(200, 48))
        etiket.setFocusControl(kutu)
        etiket.Dizayn()
        // The row is measured and laid out at exactly 600 by 48 px.
        satir.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY))
        satir.layout(0, 0, 600, 48)
        // The edit gets what is left of 600 px after the 200 px label and 40 dp converted through
        // DpToPx.
        assertEquals(600 - 200 - DpToPx(40f, ekran), kutu.width)
    }

    @Test
    fun popupSecimiBtAfterMenuItemClickeGider() {
        val bt = dugme(RunType.rfPopUp)
        // Items are given as one ';'-separated string, giving two entries in this order.
        bt.btPopUpItems = "Siparişten Seçim;Kalem Kopyala"
        bt.btPopUpBaslik = "İşlemler"
        dokun(bt)
        val pencere = ShadowDialog.getLatestDialog()
        val liste = pencere.findViewById<ListView>(R.id.lvBtpOPuP)
        assertEquals("İşlemler", pencere.findViewById<BtLabel>(R.id.lblBaslik).text.toString())
        // Each adapter row is drawn as a TextView whose text is the item.
        assertEquals(listOf("Siparişten Seçim", "Kalem Kopyala"), (0 until liste.adapter.count).map { (liste.adapter.getView(it, null, liste) as TextView).text.toString() })
        // Choosing position 1 fires only BtAfterMenuItemClick with "Kalem Kopyala".
        liste.performItemClick(null, 1, 1)
        assertEquals(listOf("Kalem Kopyala"), olaylar)
    }

    @Test
    fun kayitMenusununHerSecenegiKendiOlayina() {
        val bt = dugme(RunType.rfDelAndPos)
        bt.btDelAndPosItems = "Kayıt Çoğalt"
        // Four touches each pick menu position i; the expected order is the custom item first,
        // then Post, NewRec and Delete.
        for (i in 0 until 4) {
            dokun(bt)
            soru().listView.performItemClick(null, i, i.toLong())
        }
        assertEquals(listOf("Kayıt Çoğalt", "Post", "NewRec", "Delete"), olaylar)
    }

    @Test
    fun gpsKonumuKutuyaYazarKapaliysaAyarlariSorar() {
        shadowOf(ekran.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = ekran.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val kutu = BtEdit(ekran)
        val bt = dugme(RunType.rfGPS, kutu)
        dokun(bt)
        val harita = ShadowDialog.getLatestDialog()
        // The location comes in through NETWORK_PROVIDER and is written to the edit as
        // latitude;longitude, here "41.01;28.97".
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).also { it.latitude = 41.01; it.longitude = 28.97 })
        shadowOf(Looper.getMainLooper()).idle()
        harita.findViewById<Button>(R.id.btnKonumAl).performClick()
        assertEquals("41.01;28.97", kutu.GetAsString())

        // With GPS off, a touch asks to open settings instead, and answering yes starts
        // ACTION_LOCATION_SOURCE_SETTINGS.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        dokun(bt)
        assertEquals(ekran.getString(R.string.GPS_Kapali_Hata_Ayarlar_Yonlendirme), mesaj(soru()))
        evet()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(ekran).nextStartedActivity.action)
    }

    @Test
    fun barkodSonucuKutuyaYazilirUygulamaYoksaSorulur() {
        val kutu = BtEdit(ekran)
        val bt = dugme(RunType.rfBarcode, kutu)
        // No activity resolves the SCAN intent yet, so the touch asks whether to install a
        // scanner, and yes opens the market link.
        dokun(bt)
        assertEquals(ekran.getString(R.string.Barkod_Uygulama_Bulunamadi_Mesaj), mesaj(soru()))
        evet()
        assertEquals("market://details?id=com.google.zxing.client.android", shadowOf(ekran).nextStartedActivity.dataString)

        val tarayici = ResolveInfo().also { it.activityInfo = ActivityInfo().also { a -> a.packageName = "com.google.zxing.client.android"; a.name = "CaptureActivity" } }
        // Registers an activity for the SCAN intent with the DEFAULT category, so the second touch
        // starts it for a result.
        shadowOf(ekran.packageManager).addResolveInfoForIntent(Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), tarayici)
        dokun(bt)
        val istek = shadowOf(ekran).nextStartedActivityForResult
        // The SCAN_RESULT extra of the returned Intent is written into the edit.
        shadowOf(ekran).receiveResult(istek.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "8690504000017"))
        assertEquals("8690504000017", kutu.GetAsString())
    }

    @Test
    fun gridSatirlariBasliklariKirmiziSatirVeCiftDokunus() {
        hesaplar()
        val grid = BtGrid(ekran)
        ekle(grid)
        var ciftDokunus = 0
        grid.btGridEventListener = object : BtGridEventListener { override fun BtBeforeDblClick() { ciftDokunus++ } }
        grid.btSQL.text = "SELECT HESAP_KODU, TUTAR FROM TBLMUHSB ORDER BY HESAP_KODU"
        // TUTAR values matching ">1000" color their cell: 1500.5 matches, 250 does not.
        grid.redKosulField = "TUTAR"
        grid.redKosulDeger = ">1000"
        grid.clickCellBaslik = "HESAP_KODU"
        // The grid is opened with a SQL statement over three accounts.
        grid.Open()
        bekle { grid.gridHazir && hucreler(grid, 2).isNotEmpty() }
        val basliklar = getChildsForm(grid).filter { it is BtLabel && it.tag == null }.map { (it as BtLabel).text.toString() }
        // Header labels: an empty corner, the two column titles, then row numbers 1 to 3.
        assertEquals(listOf("", "Hesap Kodu", "Tutar", "1", "2", "3"), basliklar)
        // Numbers use a dot for thousands and a comma for decimals: 1500.5 shows as "1.500,50",
        // and 250 as "250,00".
        assertEquals(listOf("100", "1.500,50"), hucreler(grid, 0).map { it.text.toString() })
        assertEquals(listOf("102", "250,00"), hucreler(grid, 1).map { it.text.toString() })
        assertEquals(BtGrid.KIRMIZI, (hucreler(grid, 0)[1].background as ColorDrawable).color)
        assertFalse(hucreler(grid, 1)[1].background is ColorDrawable)
        // Two clicks on the TUTAR cell of row 1 fire BtBeforeDblClick once. clickedCellText is
        // that row's HESAP_KODU, "102", the column named in clickCellBaslik.
        hucreler(grid, 1)[1].performClick()
        hucreler(grid, 1)[1].performClick()
        assertEquals(1, ciftDokunus)
        assertEquals("102", grid.clickedCellText)
    }
}
