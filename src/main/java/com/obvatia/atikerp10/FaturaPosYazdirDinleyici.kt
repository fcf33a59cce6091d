package com.obvatia.atikerp10

// faturanın yazıcı çıktısını bekleyen ekran (FaturaPosYazdirBaslik, FaturaPosYaziciMenu)
class FaturaPosYazdirDinleyici(val fatura: Fatura)

// yazıcı seçiminin (FaturaPosYaziciCihazSecim) menüsü
class FaturaPosYaziciMenu(val dinleyici: FaturaPosYazdirDinleyici)
