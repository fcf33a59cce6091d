/*
 * Runnable that blocks its thread in runBlocking until fatura.intentAcBlock, given this task,
 * returns.
 */
package com.obvatia.atikerp10

import kotlinx.coroutines.runBlocking

class IntentAcTask(private val fatura: Fatura) : Runnable {

    override fun run() {
        runBlocking {
            fatura.intentAcBlock(this@IntentAcTask)
        }

    }
}
