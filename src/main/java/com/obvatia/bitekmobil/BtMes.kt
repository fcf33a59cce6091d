/*
 * Dialog helpers that can be called from any thread. MesajGoster shows a message with a Tamam
 * button and can also ask for a number; Sor asks an Evet or Hayır question. Both build a dialog
 * that cannot be cancelled and report the pressed button through BtMesEventListener. A number the
 * user enters is stored in preferences rather than returned, so the listener reads it back after
 * Tamam.
 */
package com.obvatia.bitekmobil

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * Every method has an empty default, so an implementer overrides only the buttons it cares about.
 */
interface BtMesEventListener {
    fun BtMesTamamClick() {}
    fun BtMesEvetClick() {}
    fun BtMesHayirClick() {}
}

// sayı soran mesajlar: girilen değer "BtMesIntVal" / "BtMesFloatVal" ayarına yazılır
enum class MesType { mtInputVal_Int, mtInputVal_Float }

// başlıklı bilgi mesajı; Tamam'a basılınca listener.BtMesTamamClick çağrılır
fun BtMes(baslik: String?, mesaj: String, context: Context? = appContext, listener: BtMesEventListener? = null) =
        MesajGoster(context, baslik, mesaj, null, listener)

// başlıksız mesaj; type verilirse bir sayı da sorar
fun BtMes(Msg: String, type: MesType? = null, context: Context? = appContext, listener: BtMesEventListener? = null) =
        MesajGoster(context, null, Msg, type, listener)

// Evet / Hayır sorusu; listener ile mListener aynı dinleyicidir
fun Sor(Baslik: String? = null, Msg: String, context: Context? = null, listener: BtMesEventListener? = null,
        mListener: BtMesEventListener? = listener) {
    // Only mListener receives the button presses. It defaults to listener, so passing just
    // listener is enough.
    val ctx = context ?: appContext!!
    goster(ctx) {
        // setCancelable(false) stops the back key and outside taps from closing the dialog, so it
        // ends only through one of the buttons.
        AlertDialog.Builder(ctx).setTitle(Baslik).setMessage(Msg).setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.Evet)) { _, _ -> mListener?.BtMesEvetClick() }
                .setNegativeButton(ctx.getString(R.string.Hayir)) { _, _ -> mListener?.BtMesHayirClick() }
                .show()
    }
}

/**
 * Reads a number that was stored as text, such as BtMesFloatVal. A missing or unparsable value
 * gives 0.
 */
fun KayitliVeriFloat(anahtar: String, context: Context? = appContext): Float =
        KayitliVeriString(anahtar, context).toFloatOrNull() ?: 0f

private fun MesajGoster(context: Context?, baslik: String?, mesaj: String, type: MesType?, listener: BtMesEventListener?) {
    val ctx = context ?: appContext!!
    goster(ctx) {
        // An input box is created only when a number is asked for; without one, setView(null) adds
        // nothing.
        val giris = if (type == null) null else EditText(ctx).also {
            it.inputType = if (type == MesType.mtInputVal_Int) InputType.TYPE_CLASS_NUMBER
            else InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        AlertDialog.Builder(ctx).setTitle(baslik).setMessage(mesaj).setView(giris).setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.Tamam)) { _, _ ->
                    val deger = giris?.text.toString().replace(',', '.')
                    // Unparsable or empty input saves 0. The Float value is stored as text, for
                    // example "3.5", which KayitliVeriFloat reads back.
                    if (type == MesType.mtInputVal_Int) VeriKaydetInt(deger.toIntOrNull() ?: 0, "BtMesIntVal", ctx)
                    if (type == MesType.mtInputVal_Float) VeriKaydetString((deger.toFloatOrNull() ?: 0f).toString(), "BtMesFloatVal", ctx)
                    // The listener is called only after the value is saved, so it can read it at
                    // once.
                    listener?.BtMesTamamClick()
                }
                .show()
    }
}

// iş parçacıklarından da çağrılır: pencere ekranın kendi iş parçacığında açılır
private fun goster(ctx: Context, ac: () -> Unit) = if (ctx is Activity) ctx.runOnUiThread(ac) else ac()
