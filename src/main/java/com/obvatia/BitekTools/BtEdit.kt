/*
 * An EditText configured from BtEdit style attributes that forwards focus and text events to
 * btEditEventListener. btDecimalType and the input type class decide whether it acts as a number
 * box, a date box or plain text. BtDataText turns the shown text into its data form and SetData
 * does the reverse, while the Get methods parse the shown text.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtFloatToDecimal
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.TarihDuzenle
import com.obvatia.bitekmobil.Trnk
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// barkod düğmesi okunan barkodu yazarken true
var barkodOkudum = false

/**
 * A new formatter is built on each read, so no instance is shared between calls.
 */
private val tarihBicimi get() = SimpleDateFormat("dd.MM.yyyy", Locale("tr", "TR"))
// tarih kutusunun verisi: hem yerel tablolar (SQLite karşılaştırmaları) hem servisin DATE kolonu okur
private val veriTarihi get() = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)

/**
 * Metin kutusu. Odak gelince BtEnter, giderken BtBeforeExit ve BtExit, metin değişince BtAfterChange
 * çağrılır; metnin sonuna gelen satır sonu (barkod okuyucunun Enter'ı) silinir ve çıkış gibi işlenir.
 */
class BtEdit : EditText {
    @JvmField var btName = ""
    @JvmField var btCaption = ""
    @JvmField var btDecimalType = -1
    @JvmField var decimal = 2
    @JvmField var btNotNull = false
    @JvmField var focusLabel: BtLabel? = null
    @JvmField var lookupBt: BitekBt? = null
    @JvmField var barcodeBt: BitekBt? = null
    @JvmField var btEditEventListener: BtEditEventListener? = null

    var btVisible = true
        @JvmName("btVisibleGet") get
        @JvmName("btVisibleSet") set(deger) {
            field = deger
            visibility = if (deger) View.VISIBLE else View.GONE
        }

    constructor(context: Context) : super(context) { init(null) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(attrs) }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) { init(attrs) }

    private fun init(attrs: AttributeSet?) {
        // With null attrs, as from the one-argument constructor, every attribute falls back to its
        // default here.
        val a = context.obtainStyledAttributes(attrs, R.styleable.BtEdit)
        btCaption = a.getString(R.styleable.BtEdit_BtCaption) ?: ""
        btName = a.getString(R.styleable.BtEdit_btName) ?: ""
        btDecimalType = a.getInt(R.styleable.BtEdit_BtDecimalType, -1)
        btNotNull = a.getBoolean(R.styleable.BtEdit_BtNotNull, false)
        a.recycle()
        setOnFocusChangeListener { _, odak ->
            if (odak) btEditEventListener?.BtEnter() else Cikis()
        }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Only a trailing newline counts. Deleting it makes the watcher run again on the
                // shortened text, so BtAfterChange fires before the exit events.
                if (s.endsWith("\n")) {
                    s.delete(s.length - 1, s.length)
                    Cikis()
                } else btEditEventListener?.BtAfterChange()
            }
        })
    }

    private fun Cikis() {
        // BtExit always follows BtBeforeExit; nothing here lets the first stop the second.
        btEditEventListener?.BtBeforeExit()
        btEditEventListener?.BtExit()
    }

    fun setBtEditEventListener(listener: BtEditEventListener?) { btEditEventListener = listener }
    fun getLookupBt() = lookupBt
    fun getBarcodeBt() = barcodeBt
    fun getFocusLabel() = focusLabel
    fun setFocusLabel(label: BtLabel?) { focusLabel = label }
    fun setBtCaption(caption: String) { btCaption = caption }
    fun setBtVisible(deger: Boolean) { btVisible = deger }
    fun getBtVisible() = btVisible
    fun setBtEnable(deger: Boolean) { isEnabled = deger }

    fun Focus() { requestFocus() }
    fun SetText(metin: String) = setText(metin)
    fun Clear() = setText("")
    // sayı kutusu (sayı klavyesi ya da ondalık türü) ve tarih kutusu (tarih klavyesi) yazıyı değil veriyi verir
    val sayiKutusu get() = btDecimalType >= 0 || inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_NUMBER
    val tarihKutusu get() = inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_DATETIME
    // kutunun verisi: sayı kutusunda sayı ("12,50" -> "12.5"), tarih kutusunda yyyy-MM-dd ("17.12.2026" -> "2026-12-17")
    fun BtDataText(): String = when {
        // Blank text is returned unchanged, spaces included.
        text.isBlank() -> text.toString()
        // stripTrailingZeros followed by toPlainString turns 12.50 into 12.5 and keeps 100 as 100.
        sayiKutusu -> BigDecimal.valueOf(GetAsFloat()).stripTrailingZeros().toPlainString()
        // Text that does not parse as dd.MM.yyyy is returned as typed.
        tarihKutusu -> try { veriTarihi.format(tarihBicimi.parse(text.toString())!!) } catch (e: Exception) { text.toString() }
        else -> text.toString()
    }
    // veri (BtDataText'in biçimi) kutuya kullanıcının yazdığı gibi gelir: "12.5" -> "12,5", "2026-12-17" -> "17.12.2026"
    fun SetData(deger: String) = SetText(if (sayiKutusu) deger.replace('.', ',') else if (tarihKutusu) TarihDuzenle(deger.take(10)) else deger)
    fun GetAsString(): String = BtDataText()
    fun IsNull(): Boolean = BtDataText().isBlank()
    fun NotIsNull(): Boolean = !IsNull()
    fun SQLText(): String = Trnk(BtDataText())

    // "1.234,5" ve "1234.5" ikisi de okunur; ondalık türü verilmiş kutuda decimal basamağa yuvarlanır
    fun GetAsFloat(): Double {
        val s = text.toString().trim()
        // With a comma present, dots are thousands separators, so 1.234,5 becomes 1234.5. Without
        // a comma, 1.234 reads as 1.234, and unparsable text gives 0.0.
        val sayi = (if (s.contains(',')) s.replace(".", "").replace(',', '.') else s).toDoubleOrNull() ?: 0.0
        return if (btDecimalType >= 0) BtFloatToDecimal(sayi, decimal) else sayi
    }

    // toInt truncates toward zero: 12.9 gives 12 and -1.5 gives -1.
    fun GetAsInteger(): Int = GetAsFloat().toInt()

    // tarih kutusu: bugünün tarihi yazılır (gg.aa.yyyy); ağaçta yalnız tip 0 kullanılır
    fun setDateWithType(tip: Int) = SetText(tarihBicimi.format(Date()))

    // Unparsable text yields the current date and time.
    fun GetAsDate(): Date = try { tarihBicimi.parse(text.toString())!! } catch (e: Exception) { Date() }
}
