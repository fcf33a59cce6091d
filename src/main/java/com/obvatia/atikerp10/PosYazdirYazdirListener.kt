package com.obvatia.atikerp10

import android.view.View

/**
 * Click handler for the preview's print button; s holds the receipt text, sent to the printer the
 * user picks from the paired devices.
 */
class PosYazdirYazdirListener(
    private val owner: PosYazdirRunnable,
    private val s: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        owner.fatura.Yazdir(s)
    }
}
