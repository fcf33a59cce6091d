/*
 * Sends the collected document numbers to the web service as one tagged query and waits for the
 * reply. It then adds the reply's size and time to the caller's Ref totals and sets the shared
 * error flag on failure. The finally block always appends this scope to corList, whether the query
 * succeeds or throws.
 */
package com.obvatia.atikerp10.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.appContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import java.util.ArrayList

suspend fun CoroutineScope.belgeTamamla(fatBelgeNoStr: Ref.ObjectRef<String>, totalMB: Ref.DoubleRef, webServiceSure: Ref.LongRef, corList: ArrayList<CoroutineScope>) {

    try {
        (appContext!! as BtAltForm).ProgressTextChange("Belgeler Aktarılyor...\nUzun Sürebilir. Lütfen Bekleyiniz..")
        // An empty number list skips the query, but the scope still reaches corList through
        // finally.
        if (fatBelgeNoStr.element.length > 0) {
            if(withProgress)
                (appContext!! as Activity).runOnUiThread(KayitIsleniyorRunnable)

            val query = BtQuery()
            query.btUseWebServis = true
            query.mode = -2
            // drop the trailing separator from the document number list
            query.SQL.text = "/*belgetamamla*/" + GetString(fatBelgeNoStr.element, 0, fatBelgeNoStr.element.length - 1)
            query.Open()
            // Suspends in 50 ms steps until serviceCheck turns true, so the totals below are read
            // only after the reply.
            while(!query.serviceCheck){
                delay(50)
            }

            totalMB.element += query.totalMB
            webServiceSure.element += query.webServiceTime
            // Any errorCode other than "0" counts as failure, the same as a thrown exception.
            if (query.errorCode != "0")
                dbEsitleErrorKontrol = true
        }
    } catch (e: java.lang.Exception) {
        Log.d("DBAktar", "Belge Tamamla Hata")
        dbEsitleErrorKontrol = true
    } finally {
        corList.add(this)
    }
}
