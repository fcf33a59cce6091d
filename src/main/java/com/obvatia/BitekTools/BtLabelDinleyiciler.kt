/*
 * Listeners and a Runnable that give a BtLabel its behaviour. A tap moves focus to the paired
 * control. A long press acts on the label's full text according to its display type.
 * KayanYaziRunnable rotates the label's character list to scroll the text.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.obvatia.bitekmobil.DisplayType

// etikete dokunmak eşi olan kontrole odaklanır
class SetupOnClickListener(private val label: BtLabel) : View.OnClickListener {
    override fun onClick(v: View) {
        // A focus reference of -1 means there is no paired control, so the tap does nothing.
        if (label.getFocusControlRef() != -1) label.getFocusControl().requestFocus()
    }
}

// uzun dokunuş: telefon etiketi arar, e-posta etiketi yazar, kısaltılmış metnin tamamı gösterilir
class SetupOnLongClickListener(private val label: BtLabel) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        // btFullText is used when set; otherwise the visible text is used, so the two are equal
        // for a label that was not shortened.
        val metin = label.btFullText.ifEmpty { label.text.toString() }
        when (label.getBtDisplayType()) {
            DisplayType.Phone.fieldType -> label.context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$metin")))
            DisplayType.Email.fieldType -> label.context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$metin")))
            else -> if (metin != label.text.toString()) Toast.makeText(label.context, metin, Toast.LENGTH_LONG).show() else return false
        }
        return true
    }
}

// kayan yazı: metin her adımda bir karakter sola kayar, ekran kapanınca durur
class KayanYaziRunnable(private val label: BtLabel, private val context: Context?) : Runnable {
    override fun run() {
        val form = context as Activity
        // The loop blocks its thread, so it must run off the UI thread. Each 200 ms step moves the
        // first character to the end, so "abc" becomes "bca".
        while (!form.isFinishing) {
            Thread.sleep(200)
            label.textArr.add(label.textArr.removeAt(0))
            val metin = String(label.textArr.toCharArray())
            // The new string is built on this thread, so the UI thread only assigns it.
            form.runOnUiThread { label.text = metin }
        }
    }
}
