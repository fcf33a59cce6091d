/*
 * Sends the print text to the bonded Bluetooth device the user picks. The tapped list position is
 * matched to a device by name; a worker thread then opens an RFCOMM socket, writes
 * clickListener.yaziciStr split on '\n', and closes the socket. The device, socket and stream
 * holders are Ref.ObjectRef cells that PrintButtonClickListener creates, so both sides see the
 * same values, and this listener fills them in.
 */
package com.obvatia.atikerp10

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.view.View
import android.widget.AdapterView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.appContext
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.UUID
import kotlin.jvm.internal.Ref

class DeviceItemClickListener(
    private val clickListener: PrintButtonClickListener,
    private val pairedDevices: Set<BluetoothDevice>,
    private val deviceList: ArrayList<String?>,
    private val mmDevice: Ref.ObjectRef<BluetoothDevice?>,
    private val mmSocket: Ref.ObjectRef<BluetoothSocket?>,
    private val mmOutputStream: Ref.ObjectRef<OutputStream?>,
    private val mmInputStream: Ref.ObjectRef<InputStream?>,
    private val dialog: AlertDialog
) : AdapterView.OnItemClickListener
{
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        val asfrm = appContext as BtAltForm
        asfrm.ProgressStart("${appContext!!.getString(R.string.Lutfen_Bekleyiniz)}")
        // deviceList was filled from this same set by name, so the first bonded device whose name
        // equals the tapped entry wins. If none matches, mmDevice stays null, and the !! below
        // throws inside the try, which shows the connection error.
        for (bt in pairedDevices) {
            if (deviceList[position] == bt.name) {
                mmDevice.element = bt
                break
            }
        }

        // Connect and writes block, so they run on a worker thread; BtMes, ProgressStop and
        // dismiss post their work to the UI thread.
        Thread {
            try {
                // Standard Serial Port Profile (SPP) UUID
                val uuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
                mmSocket.element = mmDevice.element!!.createRfcommSocketToServiceRecord(uuid)
                mmSocket.element!!.connect()
                mmOutputStream.element = mmSocket.element!!.outputStream
                mmInputStream.element = mmSocket.element!!.inputStream
                // Each piece is encoded as windows-1254, which uses one byte per Turkish letter,
                // and is followed by byte 13 and then "\n", so every piece ends in CR LF; for
                // example "ABC" goes out as 41 42 43 0D 0A.
                for (satir in BtDelimitter(clickListener.yaziciStr, '\n')) {
                    mmOutputStream.element!!
                        .write(satir.toByteArray(Charset.forName("windows-1254")))
                    mmOutputStream.element!!.write(13)
                    mmOutputStream.element!!
                        .write("\n".toByteArray(Charset.forName("windows-1254")))
                }
                mmSocket.element!!.close()
                (appContext as BtAltForm).ProgressStop()
                dialog.dismiss()
            } catch (e: Exception) {
                // A failed connect or write closes the socket and its streams, so a later tap does
                // not leave them open.
                mmSocket.element?.close()
                BtMes("${appContext!!.getString(R.string.Hata)}", "${appContext!!.getString(R.string.Bluetooth_Baglanti_Hata)}")
            } finally {
                val asfrm = appContext as BtAltForm
                asfrm.ProgressStop()
            }
        }.start()

    }
}
