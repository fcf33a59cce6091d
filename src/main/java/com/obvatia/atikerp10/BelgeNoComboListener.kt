/*
 * After a change, this clears the EVRAK_NO_ARA selection and then runs the grid refresh action.
 */
package com.obvatia.atikerp10

import android.view.View
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.bitekmobil.BtComboBoxEventListener

class BelgeNoComboListener(val view: View,
                         val grdYenile: GrdYenileAction) : BtComboBoxEventListener
{
    override fun BtAfterChange()
    {
        view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).SetSelection("")
        grdYenile()
    }
}
