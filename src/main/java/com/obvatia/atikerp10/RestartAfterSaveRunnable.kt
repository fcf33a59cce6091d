/*
 * Finishes the current HizliFatura and starts a new instance, giving a fresh form once the
 * document has been posted.
 */
package com.obvatia.atikerp10

import android.content.Intent
import com.obvatia.bitekmobil.appContext

class RestartAfterSaveRunnable(val parent: FisTamamlaListener) : Runnable {
    override fun run() {
        val intent = Intent(appContext, HizliFatura::class.java)

        parent.fatura.finish()
        parent.fatura.startActivity(intent)
    }
}
