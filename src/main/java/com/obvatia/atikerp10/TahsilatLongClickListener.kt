/*
 * Shows a dialog for a long-pressed collection row that lets the user print or delete that row's
 * document. TahsilatLongClickListener builds the dialog from the report activity's layout
 * inflater, then wires the delete button to a confirmation from Sor. After a confirmed delete it
 * calls the activity's belgeSil and shows the returned status through BtMes. Dismissing that
 * message restarts the report activity. The print button hands the same document number and type
 * to the activity's Yazdir.
 */
package com.obvatia.atikerp10

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.getSaatKisit

/**
 * Keeps the report activity, which supplies the row list, the permission flag and the delete and
 * print methods used below.
 */
internal class TahsilatLongClickListener(private val raporu: PlasiyerTahsilatRaporu) :
    AdapterView.OnItemLongClickListener {
    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        println("tashkil : " + raporu.tahsilatList[position].belgeNo)

        val builder = AlertDialog.Builder(raporu)
        val inflater = raporu.layoutInflater
        val dialogView = inflater.inflate(R.layout.tahsilat_yazdir_sil, null)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(dialogView)
        // The delete button is hidden when getSaatKisit() returns true or the report's
        // silmeYetkisi flag is false, so its click listener below can only fire when both checks
        // pass.
        if (getSaatKisit() || !raporu.silmeYetkisi) {
            dialogView.findViewById<View>(R.id.btnTahsilatSil).visibility = Button.GONE
        }
        dialogView.findViewById<View>(R.id.btnTahsilatSil).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Sor("Onay", "Belge Silinecek Emin misiniz?",
                    raporu,
                    object : BtMesEventListener {
                        override fun BtMesEvetClick() {
                            val tamamListener: BtMesEventListener = object : BtMesEventListener {
                                // Runs only after the status message is acknowledged, so the row
                                // list is not replaced while the user is still reading the result.
                                override fun BtMesTamamClick() {
                                    dialog.dismiss()
                                    val intent = Intent(appContext, PlasiyerTahsilatRaporu::class.java)
                                    // Finishes the current report and starts a new
                                    // PlasiyerTahsilatRaporu, so the list reflects the deletion
                                    // rather than showing the stale row.
                                    raporu.finish()
                                    raporu.startActivity(intent)
                                }
                            }
                            // Uses the row position captured at long-press time; the list is not
                            // changed between the long press and this call, so the index still
                            // points at the same document.
                            val durumu: String = raporu.belgeSil(
                                raporu.tahsilatList[position].belgeNo,
                                raporu.tahsilatList[position].belgeTipAdi
                            )
                            BtMes(durumu, context = raporu, listener = tamamListener)
                        }
                    })
            }
        })
        dialogView.findViewById<View>(R.id.btnTahsilatYazdir).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                raporu.Yazdir(
                    dialogView,
                    raporu.tahsilatList[position].belgeNo,
                    raporu.tahsilatList[position].belgeTipAdi
                )
                dialog.dismiss()
            }
        })
        dialog.show()
        // Returning true consumes the long press, so a normal item click is not also fired.
        return true
    }
}
