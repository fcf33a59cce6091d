package com.obvatia.atikerp10

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

// ana iş parçacığının kuyruğunu işleterek koşul sağlanana kadar bekler (en çok süre ms)
fun bekle(sure: Long = 15000, kosul: () -> Boolean) {
    val son = System.currentTimeMillis() + sure
    while (System.currentTimeMillis() < son) {
        shadowOf(Looper.getMainLooper()).idle()
        if (kosul()) return
        Thread.sleep(20)
    }
    assertTrue("koşul zamanında sağlanmadı", kosul())
}

// ekranda görünen her görünüm ve metni, girintili
fun gorunenler(view: View, girinti: String = ""): String {
    if (view.visibility != View.VISIBLE) return ""
    val ad = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
    val sb = StringBuilder(girinti + view.javaClass.simpleName + (if (ad.isEmpty()) "" else " #$ad"))
    if (view is TextView) sb.append(" \"").append(view.text).append(if (view.text.isEmpty() && view.hint != null) "\" (${view.hint})" else "\"")
    sb.append('\n')
    if (view is ViewGroup) for (i in 0 until view.childCount) sb.append(gorunenler(view.getChildAt(i), "$girinti  "))
    return sb.toString()
}
