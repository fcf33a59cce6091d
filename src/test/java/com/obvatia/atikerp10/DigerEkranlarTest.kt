/*
 * Checks three other screens. FastFatura's tab headers each show only their own panel,
 * webviewdeneme loads HTML containing a table into its WebView, and FaturaTahsilat and
 * FaturaTestEkran open and are shown.
 */
package com.obvatia.atikerp10

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DigerEkranlarTest {

    @Test
    fun fastFaturaSekmesiKendiPaneliniGosterir() {
        val ekran = Robolectric.buildActivity(FastFatura::class.java).setup().get()
        val sekmeler = listOf(R.id.tvKayitBilgileriText, R.id.tvKalemBilgileriText, R.id.tvKalemListesiText, R.id.tvGenelToplamText)
        val paneller = listOf(R.id.pnlKayitBilgileri, R.id.pnlKalemBilgileri, R.id.pnlKalemListesi, R.id.pnlGenelToplam)
        // Tabs are clicked from last to first, so the first tab's panel is checked only after the
        // others have changed visibility.
        for (i in sekmeler.indices.reversed()) {
            (ekran.findViewById<TextView>(sekmeler[i]).parent as View).performClick()
            for (j in paneller.indices) {
                // For each clicked tab, only the panel at the same index is VISIBLE and all others
                // are GONE; the message names the tab and panel.
                assertEquals("sekme $i panel $j", if (i == j) View.VISIBLE else View.GONE, ekran.findViewById<View>(paneller[j]).visibility)
            }
        }
    }

    @Test
    fun webviewSayfayiYukler() {
        val ekran = Robolectric.buildActivity(webviewdeneme::class.java).setup().get()
        // The page is read from the last loadDataWithBaseURL call on the WebView, so a page loaded
        // by another method would leave this null.
        val sayfa = shadowOf(ekran.findViewById<WebView>(R.id.wvDataTables)).lastLoadDataWithBaseURL
        assertNotNull(sayfa)
        assertTrue(sayfa.data.contains("<table"))
    }

    @Test
    fun tahsilatVeTestEkranlariAcilir() {
        assertTrue(Robolectric.buildActivity(FaturaTahsilat::class.java).setup().get().window.decorView.isShown)
        assertTrue(Robolectric.buildActivity(FaturaTestEkran::class.java).setup().get().window.decorView.isShown)
    }
}
