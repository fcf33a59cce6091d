/*
 * Lets the user set a quantity for a row of the GrdSiparisSecim grid by double-clicking it and
 * typing a float into a BtMes input prompt. On confirmation, the clicked cell text, parsed as an
 * integer record number, and the chosen quantity go into the two caller-owned lists, which stay
 * parallel: position i of kayitIndexList belongs with position i of kayitVeriList. Each confirmed
 * entry replaces any earlier one for the same record, and the row's color and KAYIT_MIKTAR column
 * are updated to match.
 */
package com.obvatia.atikerp10

import android.view.View
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.KayitliVeriFloat
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.MesType

/**
 * Looks the grid up inside the supplied view on every access instead of caching it.
 */
private val View.GrdSiparisSecim: BtGrid
    get() = findViewById(R.id.GrdSiparisSecim)

class KalemMiktarGridListener(private val fatura: Fatura,
                              private val view: View,
                              private val kayitIndexList: ArrayList<Int>,
                              private val kayitVeriList: ArrayList<Double>) : BtGridEventListener {

    override fun BtBeforeDblClick() {

        var mesListener = object : BtMesEventListener {
            override fun BtMesTamamClick() {
                // önceki seçim her durumda kalkar; 0 girilen satır aktarılmaz
                val index = kayitIndexList.indexOf(view.GrdSiparisSecim.clickedCellText.toInt())
                if (index >= 0) {
                    kayitIndexList.removeAt(index)
                    kayitVeriList.removeAt(index)
                }
                // A nonzero entry is recorded, while a zero entry leaves the record out of both
                // lists after the removal above.
                if (KayitliVeriFloat("BtMesFloatVal") != 0f) {
                    val kalanMiktar: Double = view.GrdSiparisSecim.getRowByIndex(view.GrdSiparisSecim.clickedCellIndex)!!.get("KALAN")!!.toDouble()

                    val kayitNo = view.GrdSiparisSecim.clickedCellText.toInt()

                    // Entries above the row's KALAN are capped. With KALAN 5 and input 8, the
                    // message is shown and 5.0 is stored and written, while input 3 stores 3.0.
                    if (kalanMiktar < KayitliVeriFloat("BtMesFloatVal")) {
                        BtMes("Miktar Kalan Miktardan Büyük Olamaz")
                        kayitIndexList.add(kayitNo)
                        kayitVeriList.add(kalanMiktar)
                        view.GrdSiparisSecim.SetRowColorRed(view.GrdSiparisSecim.clickedCellIndex)
                        view.GrdSiparisSecim.setColumnValue(view.GrdSiparisSecim.clickedCellIndex, "KAYIT_MIKTAR", kalanMiktar.toString(), "float")

                    } else {
                        kayitIndexList.add(kayitNo)
                        kayitVeriList.add(KayitliVeriFloat("BtMesFloatVal").toDouble())
                        view.GrdSiparisSecim.SetRowColorRed(view.GrdSiparisSecim.clickedCellIndex)
                        view.GrdSiparisSecim.setColumnValue(view.GrdSiparisSecim.clickedCellIndex, "KAYIT_MIKTAR", KayitliVeriFloat("BtMesFloatVal").toString(), "float")
                    }

                } else {
                    // With zero, the row goes back to its default color.
                    view.GrdSiparisSecim.SetRowColorDef(view.GrdSiparisSecim.clickedCellIndex)
                    view.GrdSiparisSecim.setColumnValue(view.GrdSiparisSecim.clickedCellIndex, "KAYIT_MIKTAR", KayitliVeriFloat("BtMesFloatVal").toString(), "float")
                }

            }
        }

        // The prompt shows the row's STOK_KODU and asks for a float, and the listener above runs
        // when the user confirms.
        BtMes("Stok Kodu: " + view.GrdSiparisSecim.getRowByIndex(view.GrdSiparisSecim.clickedCellIndex)?.get("STOK_KODU"),
                MesType.mtInputVal_Float,
                null,
                mesListener)
    }
}

