/*
 * Forwards each edit-exit event to the supplied GrdSiparisYenile callback, invoking it with no
 * arguments.
 */
package com.obvatia.atikerp10

import com.obvatia.bitekmobil.BtEditEventListener

class GrdYenileExitListener internal constructor(private val grdYenile: GrdSiparisYenile) : BtEditEventListener {
    override fun BtExit() {
        grdYenile()
    }
}

