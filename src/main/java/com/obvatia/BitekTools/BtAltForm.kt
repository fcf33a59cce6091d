/*
 * Base activity for the app's screens. It registers itself as the foreground context and forwards
 * activity results and map readiness to the single btAltFormEventListener slot. It also draws a
 * progress overlay that blocks the screen. Every progress method posts its work with
 * runOnUiThread, so background threads may call them; on the UI thread the block runs at once,
 * which lets one method call another and see its fields already set. Only one overlay exists at a
 * time, and percentPanel marks whether PercentProgressStart opened it.
 */
package com.obvatia.BitekTools

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.appContext

// uygulama ekranlarının ortak atası: ekranın kök yerleşimi (cl), ilerleme göstergeleri, mesajlar,
// öndeki ekranın kaydı (appContext), sonuç ve harita olaylarının btAltFormEventListener'a iletilmesi
open class BtAltForm : AppCompatActivity(), OnMapReadyCallback {

    lateinit var cl: ConstraintLayout
    var offline = false
    // ekranın menü numarası ve menüdeki adı
    var menuNo = ""
    var btFormAdi = ""
    // ekrandaki BtPanel'ler (panel ekrana eklenince kendini yazar)
    val pnlList = ArrayList<BtPanel>()
    /**
     * This is a single slot: whoever assigns it last receives all later results and map callbacks.
     */
    var btAltFormEventListener: BtAltFormEventListener? = null

    private var progressPanel: LinearLayout? = null
    private var progressYazi: TextView? = null
    private var progressBilgi: TextView? = null
    private var progressBar: ProgressBar? = null
    private var percentPanel: LinearLayout? = null
    private var yuzdeGoster = false

    // ilerleme göstergesinin altındaki bilgi satırı
    var ProgressInfo: String = ""
        set(deger) {
            // The value is kept even when no overlay is open; the label is only updated if one is
            // showing.
            field = deger
            runOnUiThread { progressBilgi?.text = deger }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // It is set before super.onCreate so that code run during creation already sees this form;
        // onResume sets it again when the screen returns to the front.
        appContext = this
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        appContext = this
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        btAltFormEventListener?.ActivityResult(requestCode, resultCode, data)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        btAltFormEventListener?.MapReady(googleMap)
    }

    fun ToastMessage(mesaj: String) {
        runOnUiThread { Toast.makeText(this, mesaj, Toast.LENGTH_LONG).show() }
    }

    // ekranın ortasında bekleme göstergesi ve mesaj; adimSayisi verilirse çubuk o kadar adımdır
    fun ProgressStart(mesaj: String, adimSayisi: Int = 0) {
        runOnUiThread {
            // This runs inline here, so any earlier overlay is removed before the new one is
            // added.
            ProgressStop()
            val panel = LinearLayout(this)
            panel.orientation = LinearLayout.VERTICAL
            panel.gravity = Gravity.CENTER
            panel.setBackgroundColor(Color.argb(160, 0, 0, 0))
            // The overlay is clickable so that it absorbs touches meant for the screen beneath it.
            panel.isClickable = true
            // A positive step count gives a determinate bar 600 px wide whose max equals the
            // steps, so 5 steps gives max 5. Zero or less gives an indeterminate spinner.
            val bar = if (adimSayisi > 0) ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).also { it.max = adimSayisi }
            else ProgressBar(this)
            panel.addView(bar, LinearLayout.LayoutParams(if (adimSayisi > 0) 600 else ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val yazi = TextView(this)
            yazi.text = mesaj
            yazi.setTextColor(Color.WHITE)
            yazi.gravity = Gravity.CENTER
            panel.addView(yazi)
            val bilgi = TextView(this)
            bilgi.setTextColor(Color.WHITE)
            panel.addView(bilgi)
            // cl atanmamış ekranda gösterge içerik alanına eklenir
            (if (::cl.isInitialized) cl else findViewById<ViewGroup>(android.R.id.content))
                    .addView(panel, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            progressPanel = panel
            progressYazi = yazi
            progressBilgi = bilgi
            progressBar = bar
        }
    }

    fun ProgressTextChange(mesaj: String) {
        runOnUiThread { progressYazi?.text = mesaj }
    }

    fun ProgressSplashInfo(mesaj: String) {
        ProgressInfo = mesaj
    }

    // iş bitti: çubuk dolar ve gösterge kapanır
    fun ProgressDone() {
        runOnUiThread {
            progressBar?.let { it.progress = it.max }
            ProgressStop()
        }
    }

    fun ProgressStop() {
        runOnUiThread {
            progressPanel?.let { (it.parent as? ViewGroup)?.removeView(it) }
            progressPanel = null
            progressYazi = null
            progressBilgi = null
            progressBar = null
        }
    }

    // yüzdeli ilerleme: maxvalue adımlık çubuk; showPercent ise mesajın sonunda yüzde gösterilir
    fun PercentProgressStart(mesaj: String, adimSayisi: Int, showPercent: Boolean = false, maxvalue: Int = adimSayisi) {
        runOnUiThread {
            PercentProgressStop()
            // Steps below 1 become 1, so a bar of 0 steps still has max 1. Because ProgressStart
            // runs inline here, progressPanel already points at the new overlay on the next line.
            ProgressStart(mesaj, maxOf(maxvalue, 1))
            percentPanel = progressPanel
            yuzdeGoster = showPercent
            YuzdeYaz()
        }
    }

    // artis kadar ilerler; mesaj verilirse değişir; complete ise çubuk dolar; deger >= 0 ise o konuma gelir
    fun PercentProgressUpdate(artis: Int = 1, mesaj: String? = null, complete: Boolean = false, deger: Int = -1) {
        runOnUiThread {
            val bar = progressBar ?: return@runOnUiThread
            // complete wins over deger, and deger wins over artis. The artis step is capped at
            // max, so progress 9, max 10 and artis 3 give 10.
            bar.progress = when {
                complete -> bar.max
                deger >= 0 -> deger
                else -> minOf(bar.progress + artis, bar.max)
            }
            if (mesaj != null) progressYazi?.text = mesaj
            YuzdeYaz()
        }
    }

    // yeni bir aşama: mesaj ve adım sayısı değişir, çubuk başa döner
    fun PercentProgressReset(mesaj: String, maxvalue: Int = 1) {
        runOnUiThread {
            val bar = progressBar ?: return@runOnUiThread
            bar.max = maxOf(maxvalue, 1)
            bar.progress = 0
            progressYazi?.text = mesaj
            YuzdeYaz()
        }
    }

    fun PercentProgressStop() {
        runOnUiThread {
            // The overlay is closed only if it is still the one this percent progress opened; a
            // newer ProgressStart overlay is left alone.
            if (percentPanel != null && percentPanel === progressPanel) ProgressStop()
            percentPanel = null
        }
    }

    private fun YuzdeYaz() {
        val bar = progressBar ?: return
        // The percent is an integer rounded down, so progress 1 of max 3 shows %33. maxOf guards
        // against a zero max.
        if (yuzdeGoster) progressBilgi?.text = "%" + (bar.progress * 100 / maxOf(bar.max, 1))
    }
}
