/*
 * Hosts an invoice-entry screen with four header fields and four tabs. onCreate sets the layout,
 * locks the screen to portrait and sets the title. The four header-field handlers only show a
 * toast with the field's label. The four tab handlers pass an index from 0 to 3 to UstTabDuzen,
 * the one place that switches tabs: it bolds the chosen tab label, shows that tab's indicator and
 * shows that tab's panel. Every other tab's indicator is set INVISIBLE and every other panel is
 * set GONE.
 */
package com.obvatia.atikerp10

import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm

/**
 * Extends BtAltForm, which provides ToastMessage and the activity lifecycle used here.
 */
class FastFatura: BtAltForm() {


    /**
     * setContentView must run before any handler calls findViewById. No tab is selected here, so
     * the layout alone decides which panel is visible until the first tab click.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fast_fatura)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        title = "Fatura"
    }


    /**
     * Each click handler is public and takes a View, the signature android:onClick requires; its
     * argument is ignored.
     */
    fun BelgeNoClick(view: View){
        ToastMessage("Belge No")
    }

    fun PlasiyerClick(view: View){
        ToastMessage("Plasiyer")
    }

    fun CariClick(view: View){
        ToastMessage("Cari")
    }

    fun DepoClick(view: View){
        ToastMessage("Depo")
    }

    /**
     * Tab indices: 0 Kayit Bilgileri, 1 Kalem Bilgileri, 2 Kalem Listesi, 3 Genel Toplam.
     */
    fun KayitBilgileriClick(view: View){
        UstTabDuzen(0)
    }

    fun KalemBilgileriClick(view: View){
        UstTabDuzen(1)
    }
    fun KalemListesiClick(view: View){
        UstTabDuzen(2)
    }

    fun GenelToplamClick(view: View){
        UstTabDuzen(3)
    }

    /**
     * Each branch sets all twelve views, so the result does not depend on the previous tab. Any
     * value other than 0, 1 or 2 falls into else: UstTabDuzen(7) selects Genel Toplam just as 3
     * does.
     */
    private fun UstTabDuzen(tip: Int){
        when (tip) {
            0 -> {
                findViewById<TextView>(R.id.tvKayitBilgileriText).setTypeface(null, Typeface.BOLD)
                findViewById<TextView>(R.id.tvKalemBilgileriText).setTypeface(null, Typeface.NORMAL)
                findViewById<TextView>(R.id.tvKalemListesiText).setTypeface(null, Typeface.NORMAL)
                findViewById<TextView>(R.id.tvGenelToplamText).setTypeface(null, Typeface.NORMAL)

                // Indicators use INVISIBLE, not GONE, so they keep their space and the tab row
                // does not shift when the selection changes.
                findViewById<TextView>(R.id.tvKayitBilgileri).visibility =  View.VISIBLE
                findViewById<TextView>(R.id.tvKalemBilgileri).visibility =  View.INVISIBLE
                findViewById<TextView>(R.id.tvKalemListesi).visibility =  View.INVISIBLE
                findViewById<TextView>(R.id.tvGenelToplam).visibility =  View.INVISIBLE

                // Panels use GONE, so the panels that are not chosen take no space and the visible
                // panel fills the area.
                findViewById<LinearLayout>(R.id.pnlKayitBilgileri).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.pnlKalemBilgileri).visibility =  View.GONE
                findViewById<LinearLayout>(R.id.pnlKalemListesi).visibility =  View.GONE
                findViewById<LinearLayout>(R.id.pnlGenelToplam).visibility =  View.GONE
            }
            1 -> {
                findViewById<TextView>(R.id.tvKayitBilgileriText).setTypeface(null, Typeface.NORMAL)
                findViewById<TextView>(R.id.tvKalemBilgileriText).setTypeface(null, Typeface.BOLD)
                findViewById<TextView>(R.id.tvKalemListesiText).setTypeface(null, Typeface.NORMAL)
                findViewById<TextView>(R.id.tvGenelToplamText).setTypeface(null, Typeface.NORMAL)

                findViewById<TextView>(R.id.tvKayitBilgileri).visibility =  View.INVISIBLE
                findViewById<TextView>(R.id.tvKalemBilgileri).visibility =  View.VISIBLE
                findViewById<TextView>(R.id.tvKalemListesi).visibility =  View.INVISIBLE
                findViewById<TextView>(R.id.tvGenelToplam).visibility =  View.INVISIBLE

                findViewById<LinearLayout>(R.id.pnlKayitBilgileri).visibility = View.GONE
                findViewById<LinearLayout>(R.id.pnlKalemBilgileri).visibility =  View.VISIBLE
                findViewById<LinearLayout>(R.id.pnlKalemListesi).visibility =  View.GONE
                findViewById<LinearLayout>(R.id.pnlGenelToplam).visibility =  View.GONE
            }
            2 -> {
                findViewById<TextView>(R.id.tvKayitBilgileriText).setTypeface(null, Typeface.NORMAL)
                findViewById<TextView>(R.id.tvKalemBilgileriText).setTypeface(null, Typeface.NORMAL)
                findViewById<TextView>(R.id.tvKalemListesiText).setTypeface(null, Typeface.BOLD)
                findViewById<TextView>(R.id.tvGenelToplamText).setTypeface(null, Typeface.NORMAL)

                findViewById<TextView>(R.id.tvKayitBilgileri).visibility =  View.INVISIBLE
                findViewById<TextView>(R.id.tvKalemBilgileri).visibility =  View.INVISIBLE
                findViewById<TextView>(R.id.tvKalemListesi).visibility =  View.VISIBLE
                findViewById<TextView>(R.id.tvGenelToplam).visibility =  View.INVISIBLE

                findViewById<LinearLayout>(R.id.pnlKayitBilgileri).visibility = View.GONE
                findViewById<LinearLayout>(R.id.pnlKalemBilgileri).visibility =  View.GONE
                findViewById<LinearLayout>(R.id.pnlKalemListesi).visibility =  View.VISIBLE
                findViewById<LinearLayout>(R.id.pnlGenelToplam).visibility =  View.GONE

            }
            else -> {
                // The else branch serves index 3 from GenelToplamClick and any other out-of-range
                // value.
                findViewById<TextView>(R.id.tvKayitBilgileriText).setTypeface(null, Typeface.NORMAL)
                findViewById<TextView>(R.id.tvKalemBilgileriText).setTypeface(null, Typeface.NORMAL)
                findViewById<TextView>(R.id.tvKalemListesiText).setTypeface(null, Typeface.NORMAL)
                findViewById<TextView>(R.id.tvGenelToplamText).setTypeface(null, Typeface.BOLD)

                findViewById<TextView>(R.id.tvKayitBilgileri).visibility =  View.INVISIBLE
                findViewById<TextView>(R.id.tvKalemBilgileri).visibility =  View.INVISIBLE
                findViewById<TextView>(R.id.tvKalemListesi).visibility =  View.INVISIBLE
                findViewById<TextView>(R.id.tvGenelToplam).visibility =  View.VISIBLE

                findViewById<LinearLayout>(R.id.pnlKayitBilgileri).visibility = View.GONE
                findViewById<LinearLayout>(R.id.pnlKalemBilgileri).visibility =  View.GONE
                findViewById<LinearLayout>(R.id.pnlKalemListesi).visibility =  View.GONE
                findViewById<LinearLayout>(R.id.pnlGenelToplam).visibility =  View.VISIBLE

            }
        }
    }
}
