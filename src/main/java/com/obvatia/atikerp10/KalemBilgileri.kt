package com.obvatia.atikerp10

// faturanın kalem bölümünün dinleyicileri (kalem düğmesi, sipariş penceresi, kalem plasiyeri):
// alt dinleyicileri faturaya bunlar üzerinden ulaşır
interface KalemBilgileri {
    val fatura: Fatura
}
