/*
 * Resets appInfo's local settings, genelPrm and stokParam to newly constructed default instances.
 */
package com.obvatia.atikerp10.Libs

import com.obvatia.bitekmobil.TLocalSettings
import com.obvatia.bitekmobil.appInfo

// cihazdaki yerel parametreleri varsayılanlarıyla başlatır
fun LocalParamsInit() {
    appInfo.localSettings = TLocalSettings()
    genelPrm = TGenelPrm()
    stokParam = TStokParam()
}
