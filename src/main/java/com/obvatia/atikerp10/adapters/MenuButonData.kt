package com.obvatia.atikerp10.adapters

import com.obvatia.bitekmobil.SayfaTip

// ana menünün bir düğmesi: menü numarası, resmin drawable adı, başlık, sayfa türü
class MenuButonData(val menuNo: String, val icon: String, val baslik: String, val tip: SayfaTip)
