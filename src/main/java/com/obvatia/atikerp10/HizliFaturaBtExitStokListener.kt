/*
 * Handles a tap on a row of a stock picker dialog. On the UI thread it copies the tapped stock's
 * code into STOK_KODU_BARKOD, calls that field's BtExit handler as if the user had left the field,
 * and then closes the dialog.
 */
package com.obvatia.atikerp10

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView

import com.obvatia.BitekTools.BtEdit

class HizliFaturaBtExitStokListener(
    private val dialog: AlertDialog,
    private val stokListener: HizliFaturaStokKoduBarkodListener,
    private val kontrolStr: String
    ) : AdapterView.OnItemClickListener{
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        stokListener.fatura.runOnUiThread(object: Runnable{
            override fun run() {
                // position is used directly as an index into fatura.stokListe, so the rows the
                // dialog shows must be in the same order as that list.
                stokListener.fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).SetText(stokListener.fatura.stokListe[position].stokKodu)
                stokListener.fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).btEditEventListener?.BtExit()
                dialog.dismiss()
            }
        })
    }


}
