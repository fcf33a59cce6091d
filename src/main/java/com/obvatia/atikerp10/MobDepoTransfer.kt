/*
 * Two singleton objects each keep a name, a code and a record number, one for a customer and one
 * for a salesperson. Each value is an empty string until assigned and is shared across the whole
 * process.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtAltForm

// ana menüden açılan ekran; içeriği bu projede yok
class MobDepoTransfer : BtAltForm() {
    object GlobalCariOzelDepoBilgileri {
        var globalCariOzelDepoAdi = ""
        var globalCariOzelDepoKodu = ""
        var globalCariOzelDepoRecNo = ""
    }

    object GlobalPlasiyerOzelDepoBilgileri {
        var globalPlasiyerOzelDepoAdi = ""
        var globalPlasiyerOzelDepoKodu = ""
        var globalPlasiyerOzelDepoRecNo = ""
    }
}
