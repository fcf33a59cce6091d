/*
 * Waits on whatever thread runs it until the saved AnlıkAktarım flag is true, checking every 50
 * ms. It then prints the invoice with the document numbers it was given.
 */
package com.obvatia.atikerp10

import com.obvatia.bitekmobil.KayitliVeriBool
import kotlinx.coroutines.runBlocking

class FaturaPesinTamamlamaAction4Step3 : Runnable {
    private var evrakVeBelgeNo: ArrayList<String> = ArrayList<String>()
    private var owner: FaturaPesinTamamlamaAction4Step2? = null

    constructor(
        owner: FaturaPesinTamamlamaAction4Step2?,
        evrakVeBelgeNo: ArrayList<String>
    ) {
        this.owner = owner
        this.evrakVeBelgeNo = evrakVeBelgeNo
    }

    override fun run() {
        runBlocking {
            while (!KayitliVeriBool("AnlıkAktarım")) {
                Thread.sleep(50) // poll the transfer flag every 50 ms
            }
            // Four owner links lead from the Step2 instance to the printing object, and a null at
            // any link throws.
            owner!!.owner!!.owner!!.owner!!.FaturaKasaPosFaturaYazdir("Fatura", evrakVeBelgeNo)
        }
    }
}
