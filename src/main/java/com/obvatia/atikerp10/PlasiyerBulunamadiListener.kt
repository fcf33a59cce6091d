/*
 * When the message's OK button is clicked, focus moves to the invoice's PLASIYER_KODU field.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtMesEventListener

class PlasiyerBulunamadiListener(
    private val owner: KalemBilgileri
) : BtMesEventListener {
    override fun BtMesTamamClick() {
        owner.fatura.findViewById<BtEdit>(R.id.PLASIYER_KODU).Focus()
    }
}
