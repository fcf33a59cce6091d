package com.obvatia.BitekTools

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.obvatia.bitekmobil.BtAlanBul
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.getChildsForm

/**
 * Kontrolleri bir kaydın alanlarına bağlayan kap: alt kontroller btName'leriyle (yoksa kimlik adlarıyla)
 * sorgu alanlarına karşılık gelir. Ekranın pnlList'ine kendini ekler.
 */
class BtPanel : RelativeLayout {
    var dizaynKontrol = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (context as? BtAltForm)?.pnlList?.let { if (!it.contains(this)) it.add(this) }
    }

    fun getField(alan: String): View? = BtAlanBul(this, alan)

    fun GetBtControlByName(alan: String): BtEdit? = getField(alan) as? BtEdit

    fun BtClearValues() {
        for (v in getChildsForm(this)) when (v) {
            is BtEdit -> v.Clear()
            is BtComboBox -> if (v.count > 0) v.setSelection(0)
            is BtCheck -> v.isChecked = false
        }
    }

    // boş geçilemeyen (BtNotNull) görünür bir kutu boşsa uyarır, o kutuya odaklanır ve false döner
    fun BtCheckUnBoundFields(): Boolean {
        val bos = getChildsForm(this).firstOrNull { it is BtEdit && it.btNotNull && it.isShown && it.IsNull() } as BtEdit?
            ?: return true
        BtMes(bos.btCaption + " " + context.getString(R.string.Alan_Bos_Gecilemez))
        bos.Focus()
        return false
    }

    fun NextFocus() {
        findFocus()?.focusSearch(View.FOCUS_DOWN)?.requestFocus()
    }

    fun ClearFocus() {
        findFocus()?.clearFocus()
    }
}
