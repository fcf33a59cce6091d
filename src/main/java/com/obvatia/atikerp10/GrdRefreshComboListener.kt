/*
 * Runs the grid refresh action on each combo box change and does nothing else.
 */
package com.obvatia.atikerp10

import com.obvatia.bitekmobil.BtComboBoxEventListener

class GrdRefreshComboListener (val grdYenile: GrdYenileAction) : BtComboBoxEventListener
{
    override fun BtAfterChange()
    {
        grdYenile()
    }
}

