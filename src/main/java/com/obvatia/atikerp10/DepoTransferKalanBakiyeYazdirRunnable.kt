/*
 * Builds a plain-text receipt showing one current account's balance, then shows it in a read-only
 * dialog with print and close buttons. run() reads four company header values for the current
 * branch, then runs the balance query and the receipt-layout query, polling both until ready, and
 * appends one or more lines per layout row to a single string. run() sleeps while polling, so
 * calling it on the UI thread would freeze the screen. Only after the string is complete does it
 * post a runnable that inflates the dialog and fills it. bakiye supplies the field helpers, the
 * dialog slot and the print routine, and receives the rounded balance.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.view.View
import android.view.Window
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.GetCariRecID
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StringOrtala
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.math.BigDecimal

class DepoTransferKalanBakiyeYazdirRunnable(val bakiye: DepoTransferKalanBakiye) : Runnable {

    override fun run() {

        // Posted before any query is run; bakiye.ProgressStop() is called only as the last step of
        // the dialog runnable below.
        bakiye.runOnUiThread(DepoTransferKalanBakiyeProgressRunnable(this))

        var yazdirStr = ""
        var Qry = BtQuery()

        // Each header query reads one ATBLPROGPRMS parameter for the branch, whose code is spliced
        // into the SQL unquoted; the address comes from VALUE_TEXT, the other three from
        // VALUE_STR.
        val unvanQry = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TICARI_UNVAN' AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        val webSitesiQry = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_WEB_SITESI' AND SUBE_KODU = ${appInfo.appSube_Kodu} "
        val telefonQry = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TELEFON' AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        val adresQry = "SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_ADRES' AND SUBE_KODU = ${appInfo.appSube_Kodu}"


        Qry.SQL.text = unvanQry
        Qry.Open()
        yazdirStr += "  " + Qry.FieldByName("VALUE_STR").AsString() + "\n"
        Qry.SQL.text = webSitesiQry
        Qry.Open()
        yazdirStr += "  " + Qry.FieldByName("VALUE_STR").AsString() + "\n"
        Qry.SQL.text = telefonQry
        Qry.Open()
        yazdirStr += "  " + Qry.FieldByName("VALUE_STR").AsString() + "\n"
        Qry.SQL.text = adresQry
        Qry.Open()
        yazdirStr += "  " + Qry.FieldByName("VALUE_TEXT").AsString() + "\n"

        var QryBakiye = BtQuery()
        QryBakiye.BtUseWebServis = true

        // GetCariRecID turns the account code into the record ID passed to the database function;
        // this query and the layout query set BtUseWebServis and are then polled.
        QryBakiye.SQL.text = "SELECT * FROM dbo.PrgFn_MOBCARIFISYAZDIR(${GetCariRecID(bakiye.cariKodu)})"
        QryBakiye.Open()

        // Loops in 50 ms steps with no upper limit until serviceCheck turns true; Found and
        // FieldByName are read only after that.
        while (!QryBakiye.serviceCheck) Thread.sleep(50)

        if (QryBakiye.Found()) {
            // BAKIYE is parsed from text, so an empty or non-numeric value throws
            // NumberFormatException; 1234.565 rounds half-up to 1234.57. With no row found,
            // carininBakiyesi keeps its earlier value.
            var scaleCariBakiye = BigDecimal(QryBakiye.FieldByName("BAKIYE").AsString())
            scaleCariBakiye = scaleCariBakiye.setScale(2, BigDecimal.ROUND_HALF_UP);
            val str = scaleCariBakiye.toPlainString()
            bakiye.carininBakiyesi = BtFloatToStrOnd(str)
        }


        var QryDizayn = BtQuery()
        QryDizayn.BtUseWebServis = true

        // Takes the layout rows for BELGE_TIPI 101 in GENEL_SIRA order, skipping rows whose
        // VALUE_STR is IMAGE.
        QryDizayn.SQL.text = "SELECT * FROM TBLMOBFISDIZAYNI WHERE ISNULL(VALUE_STR,'') <> 'IMAGE' AND  BELGE_TIPI = '101'  ORDER BY GENEL_SIRA"
        QryDizayn.Open()

        while (!QryDizayn.serviceCheck) {
            Thread.sleep(50)
        }

        if (QryDizayn.Found()) {
            if (QryDizayn.Found()) {
                QryDizayn.First()
                for (i in 0 until QryDizayn.RecordCount()) {

                    // Rows with QRY_TEXT print VALUE_STR as a label, followed by bakiye.FisQry's
                    // result; the first line is capped at 42 characters.
                    if (QryDizayn.FieldByName("QRY_TEXT").AsString().isNotEmpty()) {
                        var Deger = "  " + QryDizayn.FieldByName("VALUE_STR").AsString() + bakiye.FisQry(QryDizayn.FieldByName("QRY_TEXT").AsString(), QryDizayn.FieldByName("VALUE_TEXT").AsString())

                        if (Deger.length < 42) {
                            var DegerLen = Deger.length

                            Deger = Deger.substring(0, DegerLen)
                            yazdirStr += Deger + "\n"
                        } else {
                            val DegerLen = 42

                            yazdirStr += Deger.substring(0, DegerLen) + "\n"

                            // Remaining text is printed in 42-character lines
                            if (Deger.length > 42) {
                                // Each pass prints the next 42 characters, indented two spaces; a
                                // 100-character value prints 0-42 first, then 42-84 and 84-100,
                                // because 100/42 = 2 passes.
                                for (y in 0 until Deger.length / 42) {
                                    var DegerLen = (y + 1) * 42
                                    var Str = ""
                                    Str = Deger.substring(DegerLen, minOf(DegerLen + 42, Deger.length))
                                    yazdirStr += "  " + Str + "\n"

                                }
                            }
                        }
                    } else if (QryDizayn.FieldByName("VALUE_STR").AsString().contains("BASLIK")) {
                        // Rows whose VALUE_STR contains BASLIK pass VALUE_TEXT,
                        // bakiye.FisKarakterSayisi and '-' to StringOrtala; a non-empty text also
                        // gets a blank line before it.
                        val Str = StringOrtala(QryDizayn.FieldByName("VALUE_TEXT").AsString(), bakiye.FisKarakterSayisi, '-')
                        yazdirStr += if (QryDizayn.FieldByName("VALUE_TEXT").AsString().length == 0) {
                            Str + "\n"
                        } else {
                            "\n" + Str + "\n"
                        }

                    } else {
                        // All other rows print the label followed by bakiye.FisDegerAl's result
                        // for VALUE_TEXT, with no wrapping.
                        yazdirStr += "  " +
                                QryDizayn.FieldByName("VALUE_STR").AsString() +
                                bakiye.FisDegerAl(QryDizayn.FieldByName("VALUE_TEXT").AsString()) +
                                "\n"
                    }
                    QryDizayn.Next()
                }
            }

        }

        // Views must be touched on the UI thread, so the dialog is built in this posted runnable,
        // which captures the finished yazdirStr.
        bakiye.runOnUiThread(object : Runnable {
            override fun run() {
                val builder = AlertDialog.Builder(bakiye)
                // Throws ClassCastException if appContext is not an Activity.
                var inflater = (appContext as Activity).getLayoutInflater()
                var dialoglayout = inflater.inflate(R.layout.yazici_dizayn, null)

                bakiye.fisDialog = builder.create()
                bakiye.fisDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                (bakiye.fisDialog as AlertDialog).setView(dialoglayout)
                var Text = dialoglayout.findViewById<BtEdit>(R.id.edtYazici)
                Text.setText(yazdirStr)

                bakiye.fisDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                bakiye.fisDialog.setCancelable(false)

                val Text2 = dialoglayout.findViewById<BtEdit>(R.id.edtYazici)
                // A null key listener stops keyboard input into the receipt text.
                Text2.setKeyListener(null)
                dialoglayout.findViewById<Button>(R.id.BtnPaylas).visibility = View.GONE
                dialoglayout.findViewById<Button>(R.id.BtnPDF).visibility = View.GONE
                // The print button hands bakiye.yazdir the same string shown in the dialog.
                dialoglayout.findViewById<Button>(R.id.BtnYazdir).setOnClickListener(View.OnClickListener { v -> bakiye.yazdir(yazdirStr) })

                dialoglayout.findViewById<Button>(R.id.BtnKapat).setOnClickListener(DepoTransferKalanBakiyeKapatListener(this@DepoTransferKalanBakiyeYazdirRunnable))
                bakiye.fisDialog.show()

                Text2.setTextSize(10f)

                bakiye.ProgressStop()
            }
        })

    }
}
