/*
 * After a click, the supplied grid-refresh function is called only when a sort field is chosen in
 * SIRALAMA_ALANI; otherwise nothing happens.
 */
package com.obvatia.atikerp10

import android.view.View
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.bitekmobil.BitekBtEventListener

class SiralamaBtListener(private val rootView: View, private val GrdYenile: () -> Unit): BitekBtEventListener
{
    override fun BtAfterClick()
    {
        if (rootView.findViewById<BtComboBox>(R.id.SIRALAMA_ALANI).BtDataText().length > 0) GrdYenile()
    }
}
