/*
 * Guide flow in three parts. RehberGrid builds a grid from the query and options saved in
 * preferences. GuideOpenRunnable shows that grid in a dialog. GuideOpenThread waits for the
 * "RehberKontrol" flag and then writes the chosen row into the form's controls. The chosen row
 * passes between threads through the volatile rehberSecim.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.obvatia.bitekmobil.BtAlanBul
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.controlPanel

// rehberde seçilen satır (vazgeçilince null); seçim bitince "RehberKontrol" true olur
@Volatile internal var rehberSecim: Map<String, String?>? = null

// rehber listesi: GuideOpen'ın kaydettiği sorgunun satırları (gizli başlıklar, kırmızı satır koşulu);
// çift dokunulan satır seçilir
fun RehberGrid(form: Activity, secildi: () -> Unit): BtGrid {
    // Cleared first, so if the dialog is closed without a double tap the value stays null and
    // GuideOpenThread returns without writing anything.
    rehberSecim = null
    val grid = BtGrid(form)
    grid.btSQL.text = KayitliVeriString("RehberQuery", form)
    grid.btUseWebServis = KayitliVeriBool("RehberUseWebServis", form)
    grid.redKosulField = KayitliVeriString("RedKosulField", form)
    grid.redKosulDeger = KayitliVeriString("RedKosulDeger", form)
    // The hidden-header setting is a ';'-separated list; empty pieces are dropped, so "A;;B;"
    // leaves [A, B].
    grid.baslikInvisibleList = ArrayList(BtDelimitter(KayitliVeriString("BaslikInvisibleList", form), ';').filter { it.isNotEmpty() })
    grid.btGridEventListener = object : BtGridEventListener {
        override fun BtBeforeDblClick() {
            // The row is copied into a new HashMap before the callback closes the dialog.
            rehberSecim = HashMap(grid.getRowByIndex(grid.clickedCellIndex)!!)
            secildi()
        }
    }
    return grid
}

// resimsiz rehber: liste bir pencerede açılır, pencere kapanınca seçim biter
class GuideOpenRunnable(private val bt: BitekBt) : Runnable {
    override fun run() {
        val form = bt.context as Activity
        form.runOnUiThread {
            // lateinit lets the selection callback refer to the dialog, which is created only
            // after the grid.
            lateinit var pencere: AlertDialog
            val grid = RehberGrid(form) { pencere.dismiss() }
            // Both Cancel and a double-tap selection end in dismiss, and only the dismiss listener
            // sets "RehberKontrol", so the waiting thread is released either way.
            pencere = AlertDialog.Builder(form).setTitle(KayitliVeriString("RehberTitle", form)).setView(grid)
                    .setNegativeButton(form.getString(R.string.Iptal), null)
                    .setOnDismissListener { VeriKaydetBool(true, "RehberKontrol", form) }.create()
            pencere.show()
            grid.Open()
        }
    }
}

// seçimi bekler: ilk ana alan (KeyAlan; yoksa ilk kolon) bağlı kontrole, diğer ana alanlar panelin ya da
// ekranın aynı adlı kontrollerine yazılır, sonra BtAfterGuide
class GuideOpenThread(private val bt: BitekBt) : Runnable {
    override fun run() {
        val form = bt.context as Activity
        // Polls every 50 ms on this worker thread; if the form is destroyed, the wait ends without
        // writing anything.
        while (!KayitliVeriBool("RehberKontrol", form)) {
            if (form.isDestroyed) return
            Thread.sleep(50)
        }
        val satir = rehberSecim ?: return
        form.runOnUiThread {
            // When KeyAlan is empty, only the selected row's first column is used: for a row
            // {CODE, NAME}, only CODE is written, to the lookup edit.
            val alanlar = BtDelimitter(KayitliVeriString("KeyAlan", form), ';').filter { it.isNotEmpty() }.ifEmpty { listOf(satir.keys.first()) }
            // Controls are searched under controlPanel only when it belongs to this form;
            // otherwise the search starts at the form's content view.
            val kok = controlPanel?.takeIf { it.context === form } ?: form.findViewById<View>(android.R.id.content)
            for ((i, alan) in alanlar.withIndex()) {
                // Column names are matched case-insensitively; a missing column writes an empty
                // string.
                val deger = satir.entries.firstOrNull { it.key.equals(alan, ignoreCase = true) }?.value ?: ""
                // The first key always goes to the button's own lookup edit and later keys go to
                // same-named controls; a control that is neither BtEdit nor BtComboBox is skipped.
                when (val kontrol = if (i == 0) bt.getLookUpEdit() else BtAlanBul(kok, alan)) {
                    is BtEdit -> kontrol.SetText(deger)
                    is BtComboBox -> kontrol.BtComboData(deger)
                }
            }
            bt.getBitekBtEventListener()?.BtAfterGuide()
        }
    }
}
