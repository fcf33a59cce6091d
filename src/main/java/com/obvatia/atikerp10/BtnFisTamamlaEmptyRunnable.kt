/*
 * A Runnable whose run does nothing, so posting it has no effect.
 */
package com.obvatia.atikerp10

object BtnFisTamamlaEmptyRunnable : Runnable {
    override fun run() {
    }
}
