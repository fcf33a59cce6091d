/*
 * Confirmation handler that, when OK is clicked, posts the next step to the Fatura activity's UI
 * thread.
 */
package com.obvatia.atikerp10

import com.obvatia.bitekmobil.BtMesEventListener

class FaturaPesinKasaOnayListener(val fatura:Fatura):BtMesEventListener
{
    override fun BtMesTamamClick() {
        fatura.runOnUiThread(FaturaPesinKasaTamamRunnable(this))

    }
}
