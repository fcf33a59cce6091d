/*
 * Click handler that lets the user pick a paired Bluetooth printer for the text in yaziciStr. It
 * checks that an adapter exists and is enabled, lists the bonded devices' names in a dialog and
 * hands the choice to FaturaPosYaziciCihazSecimDinleyici. Empty Ref holders for the device, socket
 * and streams are created on each click and shared with that listener, which fills them when it
 * connects.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.appContext
import java.io.InputStream
import java.io.OutputStream
import kotlin.jvm.internal.Ref

class FaturaPosYaziciCihazSecim(val menu: FaturaPosYaziciMenu,val yaziciStr: String):View.OnClickListener{

    override fun onClick(view: View?) {
        val mmSocket = Ref.ObjectRef<BluetoothSocket?>()
        val mmDevice = Ref.ObjectRef<BluetoothDevice?>()
        mmDevice.element = null
        val mmOutputStream = Ref.ObjectRef<OutputStream?>()
        val mmInputStream = Ref.ObjectRef<InputStream?>()

        try
        {
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // A device without Bluetooth only gets an info message, and nothing else happens on
            // this click.
            if (mBluetoothAdapter == null) {
                BtMes(appContext!!.getString(R.string.Bilgi),appContext!!.getString(R.string.Bluetooth_Adapter_Bulunamadi))
            }
            else{
                // When Bluetooth is off, this click only starts the system enable request; no
                // device list appears until a later click finds the adapter enabled.
                if(!mBluetoothAdapter.isEnabled) {
                    val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    (appContext as BtAltForm).startActivityForResult(enableBluetooth, 0)
                }
                else{
                    val pairedDevices: MutableSet<BluetoothDevice> = mBluetoothAdapter.bondedDevices
                    if(pairedDevices.size >0)
                    {
                        // Names are added in the set's iteration order, so a list position maps
                        // back to a device only by name; the listener resolves two devices with
                        // the same name to the first match.
                        val deviceList = ArrayList<String?>()
                        for (device in pairedDevices) {
                            deviceList.add(device.name)
                        }
                        // appContext must be an Activity here; a failed cast is caught below and
                        // reported through BtMes.
                        val builder = AlertDialog.Builder(appContext)
                        //****************************YAZICI SEÇİM ALANI*********************************
                        val listView = menu.dinleyici.fatura.layoutInflater.inflate(R.layout.yazici_liste, null)
                        val dialog = builder.create()
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.setView(listView)
                        val adapter = ArrayAdapter(appContext as Activity,android.R.layout.simple_expandable_list_item_1, deviceList)
                        listView.findViewById<ListView>(R.id.lvYaziciListe).adapter = adapter
                        // The listener gets the dialog so it can dismiss it after a successful
                        // print.
                        listView.findViewById<ListView>(R.id.lvYaziciListe).onItemClickListener    = FaturaPosYaziciCihazSecimDinleyici(this,pairedDevices,deviceList,mmDevice,mmSocket,mmOutputStream,mmInputStream,dialog)
                        dialog.show()
                    }
                    else{
                        // With no bonded devices, the user sees an info message instead of an
                        // empty list.
                        BtMes(appContext!!.getString(R.string.Bilgi),appContext!!.getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi))
                    }
                }
            }
        }
        catch (e:Exception)
        {
            // Errors here are printed and shown to the user.
            println(">>${e.message}")
            BtMes(appContext!!.getString(R.string.Hata), e.message ?: "")
        }


    }
}
