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
