package com.obvatia.BitekTools

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvatia.bitekmobil.appContext

// uygulama ekranlarının ortak atası: ekranın kök yerleşimi (cl), ilerleme göstergesi, öndeki ekranın kaydı
open class BtAltForm : AppCompatActivity() {

    lateinit var cl: ConstraintLayout
    private var progressPanel: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        appContext = this
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        appContext = this
    }

    // ekranın ortasında bekleme göstergesi ve mesaj
    fun ProgressStart(mesaj: String) {
        ProgressStop()
        val panel = LinearLayout(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.gravity = Gravity.CENTER
        panel.setBackgroundColor(Color.argb(160, 0, 0, 0))
        panel.isClickable = true
        panel.addView(ProgressBar(this))
        val yazi = TextView(this)
        yazi.text = mesaj
        yazi.setTextColor(Color.WHITE)
        panel.addView(yazi)
        cl.addView(panel, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
        progressPanel = panel
    }

    fun ProgressStop() {
        progressPanel?.let { (it.parent as? android.view.ViewGroup)?.removeView(it) }
        progressPanel = null
    }
}
