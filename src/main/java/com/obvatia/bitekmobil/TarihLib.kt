package com.obvatia.bitekmobil

import java.util.Calendar
import java.util.Date

// tarihe gün ekler (eksi gün geriye gider)
fun DateAddDay(tarih: Date, gun: Long): Date {
    val takvim = Calendar.getInstance()
    takvim.time = tarih
    takvim.add(Calendar.DAY_OF_MONTH, gun.toInt())
    return takvim.time
}

// ayın tek karakterlik kodu (ay 0..11, Calendar.MONTH gibi): Ocak..Eylül "1".."9", Ekim "A", Kasım "B", Aralık "C"
fun GetMonthFirstDiff(ay: Int): String = Integer.toString(ay + 1, 16).uppercase()
