/*
 * Suspends, checking every 500 ms, until the stored AnlıkAktarım flag is true, then closes the
 * given Fatura screen and starts a fresh one.
 */
package com.obvatia.atikerp10

import android.content.Intent

import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.appContext

import kotlinx.coroutines.delay

suspend fun FaturaIntentAc(fatura: Fatura) {

    while (KayitliVeriBool("AnlıkAktarım") != true)
    {
        delay(500);

    }

    var i = Intent(appContext,Fatura::class.java)
    fatura.finish()
    fatura.startActivity(i)
}
