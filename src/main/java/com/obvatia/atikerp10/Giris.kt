package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtAltForm

// giriş ekranı: LisansGiris lisans onaylandıktan sonra açar
class Giris : BtAltForm()
