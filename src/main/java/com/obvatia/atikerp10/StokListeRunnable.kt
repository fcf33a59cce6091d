/*
 * Records the description of the grupListe entry at task.index as loaded, then calls
 * fatura.StokAdapter().
 */
package com.obvatia.atikerp10

internal class StokListeRunnable(private val task: HizliFaturaStokListeTask) : Runnable {
    override fun run() {
        task.fatura.grupListeYuklenen.add(task.fatura.grupListe.get(task.index).aciklama)
        task.fatura.StokAdapter()
    }
}
