package com.obvatia.bitekmobil

import android.app.Activity
import android.content.Context
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import bsh.Interpreter
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtPanel

// BitekBt'nin işi; değerler attrs.xml'deki BtRunFor ile aynı
enum class RunType(val fieldType: Int) {
    rfNone(0), rfDelAndPos(1), rfGuide(2), rfDelete(3), rfNew(4), rfPost(5), rfExec(6), rfReport(7), rfPopUp(8),
    rfPrint(9), rfShare(10), rfGPS(11), rfImage(12), rfBarcode(13), rfPDF(14), rfUpDown(15), rfFilter(16)
}

enum class LabelType(val fieldType: Int) { ltLabel(0), ltScrolling(1), ltHeader(2) }

enum class AlignType(val fieldType: Int) { alNone(0) }

// etiketin metni telefon ya da e-posta ise uzun dokunuş arar / yazar
enum class DisplayType(val fieldType: Int) { None(0), Phone(1), Email(2) }

// BtEdit'in ondalık basamak türü (belge parametrelerindeki ondalık ayarları)
enum class DecimalType(val fieldType: Int) { dftMiktar(0), dftFiyat(1), dftOran(2), dftIskonto(3), dftDovKur(4), dftDovFiyat(5) }

// BtComboBox'ın BtDataText'i görünen metni mi, ek veriyi (ExItems) mi verir
enum class TypeOfData { tdItemData, tdExItemData }

// ana menü düğmesinin açtığı sayfanın türü
enum class SayfaTip { DynamicForm }

interface BitekBtEventListener {
    fun BtBeforeClick() {}
    fun BtAfterClick() {}
    fun BtAfterMenuItemClick(menuItem: String) {}
    fun BtAfterGuide() {}
    fun BtBeforeNewRec() {}
    fun BtBeforePost() {}
    fun BtBeforeDelete() {}
}

interface BtEditEventListener {
    fun BtEnter() {}
    fun BtBeforeExit() {}
    fun BtExit() {}
    fun BtAfterChange() {}
}

interface BtComboBoxEventListener {
    fun BtAfterChange() {}
}

interface BtGridEventListener {
    fun BtBeforeDblClick() {}
}

interface BtLabelEventListener

// son alınan konum (GPS düğmesinin konum dinleyicileri günceller)
var lastKnownLocation: Location = Location("")

// kontrollerin betiklerini (vbsScript) çalıştıran BeanShell yorumlayıcısı
val interpreter: Interpreter by lazy { Interpreter() }

// açık rehberin düğmesi ve düğmenin bulunduğu panel (rehber seçimi bu panelin alanlarını doldurur)
var rehberBtn: BitekBt? = null
var controlPanel: BtPanel? = null

fun DpToPx(dp: Float, context: Context? = appContext): Int = (dp * context!!.resources.displayMetrics.density + 0.5f).toInt()

class BtPopUp(val item: String)

// BitekBt açılır menüsünün satırları
class BtPopUpAdapter(private val activity: Activity, private val list: ArrayList<BtPopUp>) : BaseAdapter() {
    override fun getCount() = list.size
    override fun getItem(position: Int) = list[position]
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val satir = convertView as? TextView ?: TextView(activity).also {
            it.textSize = 18f
            it.setPadding(DpToPx(12f, activity), DpToPx(10f, activity), DpToPx(12f, activity), DpToPx(10f, activity))
        }
        satir.text = list[position].item
        return satir
    }
}
