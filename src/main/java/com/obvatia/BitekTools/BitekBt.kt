/*
 * Provides an image button that acts as one of several action kinds, chosen by a run-type code:
 * opening a lookup guide, showing a record action menu or popup menu, picking a map location into
 * an edit, offering image options, scanning a barcode, or toggling an up/down state. The
 * constructors read the layout attributes into fields and pick a drawable. onAttachedToWindow
 * links the button to a sibling widget found by resource id, and each touch press runs Click.
 * Click runs optional script and listener hooks before and after the type-specific branch. Several
 * branches pass results back through the hosting BtAltForm's listener and through package-level
 * state such as rehberBtn, controlPanel and barkodOkudum.
 */
package com.obvatia.BitekTools

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog

import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtPopUp
import com.obvatia.bitekmobil.BtPopUpAdapter
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.lastKnownLocation
import com.obvatia.bitekmobil.toStr
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.RehberResimli
import com.obvatia.bitekmobil.RunType
import com.obvatia.bitekmobil.interpreter
import com.obvatia.bitekmobil.rehberBtn
import com.obvatia.bitekmobil.controlPanel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.jvm.internal.Ref

/**
 * Public fields set by layout attributes or by the hosting form drive the behaviour. btRunType
 * holds the integer fieldType of a RunType, and Setup and Click compare it against those codes.
 */
class BitekBt : ImageButton {

    /**
     * This is the integer code from RunType.fieldType, not the enum itself. Change it through
     * setBtRunType so that Setup redraws the button.
     */
    private var btRunType = RunType.rfNone.fieldType
    /**
     * Resource id of the linked widget, or -1 when there is none. Dizayn resolves it into
     * lookUpEdit. The barcode branch of Click checks this id before it reads lookUpEdit, because
     * reading a lateinit property that was never assigned throws.
     */
    private var lookUpEditRef = -1
    private lateinit var lookUpEdit: View
    /**
     * Follows the same -1 sentinel rule as lookUpEditRef, for the widget that receives scanned
     * barcode text.
     */
    private var barcodeEditRef = -1
    private lateinit var barcodeEdit: View
    /**
     * The inflater and the map layout are created on the first location press and reused on later
     * presses. The map view therefore has to be detached from its old dialog before it is set on a
     * new one.
     */
    private var mapInflater: LayoutInflater? = null
    private var viewMap: View? = null
    /**
     * rehberComboVarMi, comboRehberItem and comboRehberEx are handed over unchanged when the guide
     * opens.
     */
    var rehberComboVarMi = false
    var comboRehberItem: String = ""
    var comboRehberEx: String = ""
    /**
     * Rows for the popup run type. Click clears and rebuilds this list on every press, and the row
     * click handler indexes into it by list position.
     */
    private var popUpVeriler = ArrayList<BtPopUp>()
    private var popUpAdapter: BtPopUpAdapter? = null
    var btUseWebServis: Boolean = false
    /**
     * Either 0 or 1. In Setup it picks the drawable variant. In Dizayn, 0 only registers the
     * button with its linked widget, while 1 also moves the button beside that widget.
     */
    var btDizaynType = 0
    /**
     * createImageFile sets this path and setScaledBitmap reads it, so the file must be created
     * before the bitmap is decoded.
     */
    lateinit var imageFilePath: String
    val CAMERA_REQUEST_CODE = 0
    /**
     * Receives BtBeforeClick, BtAfterClick and BtAfterMenuItemClick from Click. When it is null,
     * no listener calls are made.
     */
    private var mListener: BitekBtEventListener? = null

    var btMasterFields = ""
    var btSQL = ""
    var btWebServisURL: String = ""
    var btCaption = ""
    var btGuideExData = ""
    /**
     * Makes GuideOpen start the RehberResimli activity instead of the plain guide runnable.
     */
    var resimli: Boolean = false
    var bagliTablo = ""
    var bagliKeyAlan = ""
    var btTag = -1
    var btName = ""
    var btRun: Boolean = false
    var btBackgroundID = -1
    var btVisible: Boolean = false
    var btVisibleOzel: Boolean = false
    var vbs: Boolean = false
    /**
     * vbsScript, vbsEvent, vbsBaslik and vbsDil are parallel lists: index i of each describes the
     * same script entry, and Click reads them together by that index.
     */
    var vbsScript = ArrayList<String>()
    var vbsEvent = ArrayList<String>()
    var vbsBaslik = ArrayList<String>()
    var vbsDil = ArrayList<Int>()
    /**
     * When false, Click does nothing at all: no hooks, no listener calls and no action.
     */
    var btEnabled = true
    var upDown: Boolean = true; //false görüyorsa true ya cevir canİ up true görüyorsa down yap cnm
    var btCodeRunning: Boolean = false
    /**
     * Gates the up/down toggle. While it is false, pressing an up/down button leaves its state and
     * drawable unchanged.
     */
    var canOpenable: Boolean = true

    /**
     * Semicolon-separated captions that come before the fixed entries in the record action menu.
     */
    var btDelAndPosItems: String = ""
    /**
     * Semicolon-separated captions appended after any script-defined popup rows.
     */
    var btPopUpItems: String = ""
    var btPopUpBaslik: String = ""
    /**
     * Handed over together with redKosulDeger when the guide opens; both are passed as they are.
     */
    var redKosulField: String = ""
    var redKosulDeger: String = ""
    /**
     * Joined with toStr and handed over when the guide opens.
     */
    var baslikInvisibleList = ArrayList<String>()
    /**
     * When false, the take-location button in the map dialog is hidden. This check runs only when
     * the map view is first inflated.
     */
    var konumGetir: Boolean = true
    /**
     * When false, the delete entry is left out of the record action menu.
     */
    var kayitSil: Boolean = true

    /**
     * All three constructors share init. Without attrs, the styled attribute lookup yields only
     * the defaults passed below.
     */
    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    /**
     * Reads every custom attribute with a fallback: missing strings become empty, and missing
     * resource ids and BtTag become -1. Setup runs last inside the try because it depends on
     * btRunType, btDizaynType and btBackgroundID, which are all read above it.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.BitekBt, defStyle, 0)

        try {
            scaleType = ImageView.ScaleType.FIT_XY
            btRunType = typedArray.getInteger(R.styleable.BitekBt_BtRunFor, 0)
            btRun = typedArray.getBoolean(R.styleable.BitekBt_BtRun, false)
            btMasterFields = typedArray.getString(R.styleable.BitekBt_BtMasterFields) ?: ""
            btWebServisURL = typedArray.getString(R.styleable.BitekBt_BtWebServisURL) ?: ""
            btSQL = typedArray.getString(R.styleable.BitekBt_BtSQL) ?: ""
            btDelAndPosItems = typedArray.getString(R.styleable.BitekBt_BtDelAndPosItems) ?: ""
            btPopUpItems = typedArray.getString(R.styleable.BitekBt_BtPopUpItems) ?: ""
            btPopUpBaslik = typedArray.getString(R.styleable.BitekBt_BtPopUpBaslik) ?: ""
            btCaption = typedArray.getString(R.styleable.BitekBt_BtCaption) ?: ""
            bagliTablo = typedArray.getString(R.styleable.BitekBt_BagliTablo) ?: ""
            bagliKeyAlan = typedArray.getString(R.styleable.BitekBt_BagliKeyAlan) ?: ""
            btName = typedArray.getString(R.styleable.BitekBt_btName) ?: ""
            btGuideExData = typedArray.getString(R.styleable.BitekBt_BtGuideExData) ?: ""

            // A missing reference becomes -1, the sentinel that Dizayn, GuideOpen and Click check
            // before they use the linked views.
            lookUpEditRef = typedArray.getResourceId(R.styleable.BitekBt_BtLookUpEdit, -1)
            barcodeEditRef = typedArray.getResourceId(R.styleable.BitekBt_BtBarcodeEdit, -1)
            btTag = typedArray.getInteger(R.styleable.BitekBt_BtTag, -1)
            btDizaynType = typedArray.getInteger(R.styleable.BitekBt_BtDizaynType, 0)
            btUseWebServis = typedArray.getBoolean(R.styleable.BitekBt_BtUseWebServis, false)
            btBackgroundID = typedArray.getResourceId(R.styleable.BitekBt_BtBackground, -1)
            btVisibleOzel = typedArray.getBoolean(R.styleable.BitekBt_BtVisibleOzel, false)
            Setup()
        } catch (ex: Exception) {

        } finally {
            // release the TypedArray so that it can be reused.
            typedArray.recycle()
        }
    }

    /**
     * Click runs on the initial press, not on release. A touch that is later dragged off or
     * cancelled has therefore already triggered the action. super still receives the event for
     * normal pressed-state handling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event!!.action == MotionEvent.ACTION_DOWN)
            Click()
        return super.onTouchEvent(event)
    }

    /**
     * Picks the drawable from btRunType and btDizaynType unless an explicit background id was
     * given. For most types, design 0 picks the variant ending in 2. The guide type is the other
     * way round: design 1 picks rehber_buton and any other value picks rehber_buton2. Report, PDF
     * and up/down use one fixed drawable regardless of design. A type not listed leaves the
     * background untouched.
     */
    private fun Setup() {
        if (btBackgroundID == -1) {
            if (btRunType == RunType.rfDelAndPos.fieldType) {
                setBackgroundResource(if (btDizaynType == 0) R.drawable.delandpos_buton2 else R.drawable.delandpos_buton)
            } else if (btRunType == RunType.rfGuide.fieldType) {
                setBackgroundResource(if (btDizaynType == 1) R.drawable.rehber_buton else R.drawable.rehber_buton2)
            } else if (btRunType == RunType.rfDelete.fieldType) {
                setBackgroundResource(if (btDizaynType == 0) R.drawable.delete_buton2 else R.drawable.delete_buton)
            } else if (btRunType == RunType.rfNew.fieldType) {
                setBackgroundResource(if (btDizaynType == 0) R.drawable.new_buton2 else R.drawable.new_buton)
            } else if (btRunType == RunType.rfPost.fieldType) {
                setBackgroundResource(if (btDizaynType == 0) R.drawable.post_buton2 else R.drawable.post_buton)
            } else if (btRunType == RunType.rfExec.fieldType) {
                setBackgroundResource(if (btDizaynType == 0) R.drawable.exec_buton2 else R.drawable.exec_buton)
            } else if (btRunType == RunType.rfReport.fieldType) {
                setBackgroundResource(R.drawable.rapor_buton)
            } else if (btRunType == RunType.rfPopUp.fieldType) {
                setBackgroundResource(if (btDizaynType == 0) R.drawable.popup_buton2 else R.drawable.popup_buton)
            } else if (btRunType == RunType.rfPrint.fieldType) {
                // Print and share set the foreground image instead of the background, so with
                // FIT_XY the icon stretches over the whole button.
                setImageResource(R.drawable.yazdir)
            } else if (btRunType == RunType.rfShare.fieldType) {
                setImageResource(R.drawable.paylas)
            } else if (btRunType == RunType.rfGPS.fieldType) {
                setBackgroundResource(if (btDizaynType == 0) R.drawable.gps_buton2 else R.drawable.gps_buton)
            } else if (btRunType == RunType.rfImage.fieldType) {
                setBackgroundResource(if (btDizaynType == 0) R.drawable.resim_buton2 else R.drawable.resim_buton)
            } else if (btRunType == RunType.rfBarcode.fieldType) {
                setBackgroundResource(if (btDizaynType == 0) R.drawable.barkod_buton2 else R.drawable.barkod_buton)
            } else if (btRunType == RunType.rfPDF.fieldType) {
                setBackgroundResource(R.drawable.pdf)
            } else if (btRunType == RunType.rfUpDown.fieldType) {
                setBackgroundResource(R.drawable.up_button)
            } else if (btRunType == RunType.rfFilter.fieldType) {
                setBackgroundResource(if (btDizaynType == 0) R.drawable.filter_buton2 else R.drawable.filter_buton)
            }
        } else {
            // An explicit BtBackground attribute overrides every type-based choice above.
            setBackgroundResource(btBackgroundID)
        }

    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
    }

    /**
     * Linking happens on attach rather than in init because the sibling widget is looked up
     * through parent, which the view only gets when it is added to a layout.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Dizayn()
    }

    /**
     * Resolves the barcode and lookup ids among the parent's children and links this button to
     * them. The parent must be a View, and the ids must name views reachable from it. Design 0
     * registers the button as the widget's barcodeBt or lookupBt, and hides it with GONE when the
     * widget is not visible. Design 1 also moves the button to the right of the widget, and hides
     * it with INVISIBLE, which keeps its space in the layout.
     */
    fun Dizayn() {
        if (barcodeEditRef != -1) {
            barcodeEdit = (parent as View).findViewById(barcodeEditRef)
            if (btDizaynType == 0) {
                // Only a BtEdit target is linked for barcodes. With other widget types the button
                // stays visible without being registered.
                if (barcodeEdit is BtEdit) {
                    if ((barcodeEdit as BtEdit).btVisible)
                        (barcodeEdit as BtEdit).barcodeBt = this
                    else
                        visibility = View.GONE
                }
                // Setup runs again here so that FIT_XY and the type-based drawable are reapplied
                // after linking.
                scaleType = ImageView.ScaleType.FIT_XY
                Setup()

            }

        }
        if (lookUpEditRef != -1) {
            lookUpEdit = (parent as View).findViewById(lookUpEditRef)
            if (btDizaynType == 0) {
                if (lookUpEdit is BtEdit) {
                    // For an edit target, btVisibleOzel hides the button even when the edit itself
                    // is visible. The other widget types ignore this flag.
                    if (!btVisibleOzel) {
                        if ((lookUpEdit as BtEdit).btVisible) {
                            (lookUpEdit as BtEdit).lookupBt = this
                            visibility = View.VISIBLE
                        } else
                            visibility = View.GONE
                    } else {
                        visibility = View.GONE
                    }
                } else if (lookUpEdit is BtImage) {
                    if ((lookUpEdit as BtImage).btVisible) {
                        (lookUpEdit as BtImage).lookupBt = this
                        visibility = View.VISIBLE
                    } else
                        visibility = View.GONE
                } else if (lookUpEdit is BtComboBox) {
                    if ((lookUpEdit as BtComboBox).btVisible) {
                        (lookUpEdit as BtComboBox).lookupBt = this
                        visibility = View.VISIBLE
                    } else
                        visibility = View.GONE
                } else if (lookUpEdit is BtListBox) {
                    if ((lookUpEdit as BtListBox).btVisible) {
                        (lookUpEdit as BtListBox).lookupBt = this
                        visibility = View.VISIBLE
                    } else
                        visibility = View.GONE
                }
                scaleType = ImageView.ScaleType.FIT_XY
                Setup()
            } else if (btDizaynType == 1) {
                if (lookUpEdit is BtEdit) {
                    if ((lookUpEdit as BtEdit).btVisible) {
                        val lookupParams = lookUpEdit.layoutParams as RelativeLayout.LayoutParams
                        val newParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height)
                        // Bottom-aligns the button with the widget: the widget's top, plus its
                        // height, minus the button height. For example, topMargin 10, widget
                        // height 40 and button height 30 give 10 + 40 - 30 = 20, so both bottoms
                        // sit at 50.
                        newParams.topMargin = lookupParams.topMargin + lookUpEdit.layoutParams.height - layoutParams.height
                        // Places the button 3 dp to the right of the widget's right edge. For
                        // example, leftMargin 8 and width 200 give 208 plus the pixel value of 3
                        // dp.
                        newParams.leftMargin = lookupParams.leftMargin + lookupParams.width + DpToPx(3f, context)
                        (lookUpEdit as BtEdit).lookupBt = this
                        layoutParams = newParams
                        visibility = View.VISIBLE
                    } else
                        visibility = View.INVISIBLE
                } else if (lookUpEdit is BtImage) {
                    if ((lookUpEdit as BtImage).btVisible) {
                        val lookupParams = lookUpEdit.layoutParams as RelativeLayout.LayoutParams
                        val newParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height)
                        newParams.topMargin = lookupParams.topMargin + lookUpEdit.layoutParams.height - layoutParams.height
                        newParams.leftMargin = lookupParams.leftMargin + lookupParams.width + DpToPx(3f, context)
                        (lookUpEdit as BtImage).lookupBt = this
                        layoutParams = newParams
                        visibility = View.VISIBLE
                    } else
                        visibility = View.INVISIBLE
                } else if (lookUpEdit is BtComboBox) {
                    if ((lookUpEdit as BtComboBox).btVisible) {
                        val lookupParams = lookUpEdit.layoutParams as RelativeLayout.LayoutParams
                        val newParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height)
                        newParams.topMargin = lookupParams.topMargin + lookUpEdit.layoutParams.height - layoutParams.height
                        newParams.leftMargin = lookupParams.leftMargin + lookupParams.width + DpToPx(3f, context)
                        (lookUpEdit as BtComboBox).lookupBt = this
                        layoutParams = newParams
                        visibility = View.VISIBLE
                    } else
                        visibility = View.INVISIBLE
                } else if (lookUpEdit is BtListBox) {
                    if ((lookUpEdit as BtListBox).btVisible) {
                        val lookupParams = lookUpEdit.layoutParams as RelativeLayout.LayoutParams
                        val newParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height)
                        newParams.topMargin = lookupParams.topMargin + lookUpEdit.layoutParams.height - layoutParams.height
                        newParams.leftMargin = lookupParams.leftMargin + lookupParams.width + DpToPx(3f, context)
                        (lookUpEdit as BtListBox).lookupBt = this
                        layoutParams = newParams
                        visibility = View.VISIBLE
                    } else
                        visibility = View.INVISIBLE
                }
            }
        }
    }

    fun setBitekBtEventListener(eventListener: BitekBtEventListener) {
        mListener = eventListener
    }

    fun getBitekBtEventListener(): BitekBtEventListener? {
        return mListener
    }

    /**
     * Prepares and launches the lookup guide. The query, key, filter, combo and title values are
     * all handed over before any thread or activity starts, so whatever runs next finds them in
     * place. The button goes into rehberBtn and the nearest enclosing BtPanel into controlPanel.
     * resimli chooses between starting the RehberResimli activity and starting a GuideOpenRunnable
     * thread. In both cases the GuideOpenThread created at the top starts last.
     */
    fun GuideOpen() {
        // This reads lookUpEdit, so it must already be assigned; Click only reaches this method
        // after checking the view's type.
        if (lookUpEdit is BtEdit) {
            (lookUpEdit as BtEdit).requestFocus()
        }
        // Created first but started only at the very end, after every value has been handed over.
        val thread = Thread(GuideOpenThread(this))
        VeriKaydetString(btSQL, "RehberQuery", context)
        VeriKaydetString(btMasterFields, "KeyAlan", context)
        // RehberKontrol is always handed over as false when the guide opens.
        VeriKaydetBool(false, "RehberKontrol", context)
        VeriKaydetString(redKosulField, "RedKosulField", context)
        VeriKaydetString(redKosulDeger, "RedKosulDeger", context)
        VeriKaydetBool(rehberComboVarMi, "RehberComboVarMi", context)
        VeriKaydetString(comboRehberItem, "RehberComboRehberItem", context)
        VeriKaydetString(comboRehberEx, "RehberComboRehberEx", context)
        VeriKaydetString(baslikInvisibleList.toStr(), "BaslikInvisibleList")
        VeriKaydetString(btGuideExData, "RehberExData")
        rehberBtn = this
        // Looks at most three levels up for a BtPanel: the direct parent, or through one or two
        // LinearLayout levels. If nothing matches, controlPanel keeps whatever value it already
        // had.
        if (parent is BtPanel) {
            controlPanel = parent as BtPanel
        } else if (parent is LinearLayout) {
            if ((parent as LinearLayout).parent is BtPanel) {
                controlPanel = (parent as LinearLayout).parent as BtPanel
            } else if ((parent as LinearLayout).parent is LinearLayout) {
                if (((parent as LinearLayout).parent as LinearLayout).parent is BtPanel)
                    controlPanel = ((parent as LinearLayout).parent as LinearLayout).parent as BtPanel
            }
        }
        // The title is the focus label's text followed by the Rehberi string, or btCaption when
        // the widget has no focus label. With no lookup id, or with an image or list target, this
        // call hands over no title.
        if (lookUpEditRef != -1) {
            if (lookUpEdit is BtEdit) {
                val label: BtLabel? = (lookUpEdit as BtEdit).focusLabel
                if (label != null)
                    VeriKaydetString(label.text.toString() + " " + context.getString(R.string.Rehberi), "RehberTitle", context)
                else VeriKaydetString(btCaption + " " + context.getString(R.string.Rehberi), "RehberTitle", context)
            } else if (lookUpEdit is BtComboBox) {
                val label: BtLabel? = (lookUpEdit as BtComboBox).focusLabel
                if (label != null)
                    VeriKaydetString(label.text.toString() + " " + context.getString(R.string.Rehberi), "RehberTitle", context)
                else VeriKaydetString(btCaption + " " + context.getString(R.string.Rehberi), "RehberTitle", context)
            }
        }
        // The URL is handed over only when the web service flag is on; otherwise only the false
        // flag is handed over.
        if (btUseWebServis) {
            VeriKaydetBool(true, "RehberUseWebServis", context)
            VeriKaydetString(btWebServisURL, "RehberWebServis", context)
        } else {
            VeriKaydetBool(false, "RehberUseWebServis", context)
        }

        // Image-backed guides also hand over the linked table and key field, then open
        // RehberResimli as an activity. The plain guide runs GuideOpenRunnable on a new thread
        // instead.
        if (resimli) {
            VeriKaydetString(bagliTablo, "ResimliRehberBagliTablo", context)
            VeriKaydetString(bagliKeyAlan, "ResimliRehberBagliKeyAlan", context)
            val intent = Intent(context, RehberResimli::class.java)
            context.startActivity(intent)
        } else {
            Thread(GuideOpenRunnable(this)).start()
        }
        thread.start()
    }

    /**
     * Setting the type through this method redraws the button at once via Setup.
     */
    fun setBtRunType(type: RunType) {
        btRunType = type.fieldType
        Setup()
    }

    /**
     * Uses the view's id as the reference. A view without an id gives View.NO_ID, which equals the
     * -1 sentinel, so later id checks treat the button as unlinked even though lookUpEdit is set.
     */
    fun setLookUpEdit(view: View) {
        lookUpEdit = view
        lookUpEditRef = lookUpEdit.id
        Setup()
    }

    /**
     * Throws if neither Dizayn nor setLookUpEdit has assigned the view yet.
     */
    fun getLookUpEdit(): View {
        return lookUpEdit
    }

    /**
     * Handles one press in a fixed order: the first OnBeforeClick script, BtBeforeClick, the
     * branch for btRunType, the first OnAfterClick script, then BtAfterClick. Branches that open a
     * dialog only show it here. The after hooks therefore run while the dialog is still open,
     * before the user has picked anything.
     */
    fun Click() {
        if (btEnabled) {
            if (vbs) {
                if (vbsScript.size > 0) {
                    // Only the first entry whose event is OnBeforeClick counts. That entry is
                    // evaluated when its script is non-empty, and the loop stops at it either way,
                    // so a later entry for the same event never runs.
                    for (i in 0 until vbsEvent.size) {
                        if (vbsEvent[i] == "OnBeforeClick") {
                            if (vbsScript[i].length > 0) {
                                interpreter.eval(vbsScript[i])
                                break
                            }
                            break
                        }
                    }
                }
            }

            if (mListener != null) {
                mListener!!.BtBeforeClick()
            }

            if (btRunType == RunType.rfGuide.fieldType) {
                // The guide opens only for an edit or combo target with a non-empty query, and
                // only while the view itself is enabled. btEnabled, checked above, is a separate
                // flag.
                if (lookUpEdit is BtEdit || lookUpEdit is BtComboBox) {
                    if (btSQL.length > 0 && isEnabled) {
                        GuideOpen()
                    }
                }
            } else if (btRunType == RunType.rfDelAndPos.fieldType) {

                // For example, btDelAndPosItems "A;B" with kayitSil true gives A, B, then the
                // save, new-record and delete captions. With kayitSil false, the delete caption is
                // left out.
                var items = ArrayList<String>()

                if (btDelAndPosItems.length > 0) {
                    for (item in BtDelimitter(btDelAndPosItems, ';')) {
                        items.add(item)
                    }
                }
                items.add(context.getString(R.string.Kayit_Tamamla_Ve_Sakla))
                items.add(context.getString(R.string.Yeni_Kayit_Girisi))
                if (kayitSil)
                    items.add(context.getString(R.string.Secili_Kaydi_Sil))

                val siList = items.toTypedArray<CharSequence>()//listedeki degiskenleri yerlersene buton isimlerini

                val builder = AlertDialog.Builder(context)
                // The click listener receives the same caption array that is shown.
                builder.setItems(siList, ClickItemsListener(this, siList))

                val dialog = builder.create()
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                // Anchors the menu at the bottom centre of the screen instead of the usual centred
                // dialog position.
                dialog.window!!.attributes.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                dialog.show()
            } else if (btRunType == RunType.rfPopUp.fieldType) {
                // Rebuilt on each press so that rows from an earlier press never pile up.
                popUpVeriler.clear()
                if (vbs) {
                    if (vbsScript.size > 0) {
                        // Script rows are ordered by their menu number, not by list order. For s
                        // from 0 to 9, an entry adds its caption when its event text before the
                        // first underscore is PopupMenu:1 through PopupMenu:10. For example,
                        // entries PopupMenu:2_x then PopupMenu:1_y put y's caption first. Numbers
                        // above 10 never match.
                        for (s in 0 until 10) {
                            for (i in 0 until vbsEvent.size) {
                                if (BtDelimitter(vbsEvent[i], '_')[0] == "PopupMenu:" + (s + 1)) {
                                    popUpVeriler.add(BtPopUp(vbsBaslik[i]))
                                }
                            }
                        }
                    }
                }
                // Static items come after all script rows.
                if (btPopUpItems.length > 0) {
                    for (item in BtDelimitter(btPopUpItems, ';')) {
                        popUpVeriler.add(BtPopUp(item))
                    }
                }

                // With no rows, no dialog is shown and the press only runs the surrounding hooks.
                if (popUpVeriler.size > 0) {
                    val builder = android.app.AlertDialog.Builder(context)
                    // The context must be an Activity here.
                    val inflater = (context as Activity).getLayoutInflater()

                    val view: View = inflater.inflate(R.layout.bitekbt_popup, null)
                    // The header text is set only when a title is given; otherwise the layout's
                    // own text stays.
                    if (btPopUpBaslik.length > 0) {
                        val lblBaslik = view.findViewById<BtLabel>(R.id.lblBaslik)
                        lblBaslik.text = btPopUpBaslik
                    }

                    popUpAdapter = BtPopUpAdapter((context as Activity), popUpVeriler)
                    val listView: ListView = view.findViewById<ListView>(R.id.lvBtpOPuP)
                    listView.adapter = popUpAdapter
                    val dialog = builder.create()
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                    dialog.setView(view)

                    // Attached after the dialog exists so that the handler can dismiss it.
                    listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parentAdapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // The loop does not stop at the first match, so when two script
                            // entries share a caption the later one wins. The script runs, and the
                            // dialog closes, only when that entry's vbsDil value is 2.
                            var tIndex: Int = -1
                            if (vbs) {
                                if (vbsScript.size > 0) {
                                    for (i in 0 until vbsBaslik.size) {
                                        if (vbsBaslik[i] == popUpVeriler[position].item) {
                                            tIndex = i
                                        }
                                    }
                                    if (tIndex != -1) {
                                        if (vbsDil[tIndex] == 2) {
                                            interpreter.eval(vbsScript[tIndex])
                                            dialog.dismiss()
                                        }
                                    }

                                }
                            }

                            // The listener receives the tapped row's caption. If no script ran and
                            // no listener is set, the dialog stays open.
                            if (mListener != null) {
                                mListener!!.BtAfterMenuItemClick(popUpVeriler[position].item)
                                dialog.dismiss()
                            }
                        }
                    }

                    dialog.show()
                }
            } else if (btRunType == RunType.rfGPS.fieldType) {
                // The location branch needs an edit target and a BtAltForm host. The progress
                // indicator started next is stopped after the branch on every path that does not
                // throw past the inner try blocks.
                if (lookUpEdit is BtEdit) {
                    if (context is BtAltForm) {
                        (context as BtAltForm).ProgressStart(context.getString(R.string.Lutfen_Bekleyiniz))
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            // Without coarse location permission, this press only requests it with
                            // request code 0 and does nothing else. The user has to press again
                            // after granting it.
                            if ((context as Activity).checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                (context as Activity).requestPermissions(
                                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                                        0)
                            } else {

                                val mLocationManager: LocationManager = (appContext as Activity).getSystemService(Context.LOCATION_SERVICE) as LocationManager
                                try {
                                    // On API 23 and above only the GPS provider is checked. When
                                    // it is off, the user is asked whether to open the location
                                    // settings.
                                    if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        //Bir diyalog açar
                                        val mesajVer: BtMesEventListener = object : BtMesEventListener {
                                            override fun BtMesEvetClick() {
                                                (context as Activity).startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                                            }
                                        }
                                        Sor(context.getString(R.string.Onay), context.getString(R.string.GPS_Kapali_Hata_Ayarlar_Yonlendirme), null, mesajVer)
                                    } else {
                                        // The location lives in a mutable holder seeded with
                                        // lastKnownLocation and passed to ClickLocationListener.
                                        // The take-location button and the map callback read
                                        // whatever the holder contains at the moment they run.
                                        val location = Ref.ObjectRef<Location>()
                                        location.element = lastKnownLocation
                                        val locationListener: LocationListener = ClickLocationListener(location)
                                        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                                        // Updates come from the network provider with no minimum
                                        // time or distance. The take-location button removes them,
                                        // and the cancel listener is given the same manager and
                                        // listener.
                                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)

                                        val builder = android.app.AlertDialog.Builder(context)
                                        // Not cancellable, so the dialog closes only through its
                                        // own buttons.
                                        builder.setCancelable(false)
                                        // The map layout is inflated once and cached, so the
                                        // konumGetir check applies only to this first inflation.
                                        if (mapInflater == null) {
                                            mapInflater = (context as BtAltForm).layoutInflater
                                            viewMap = mapInflater!!.inflate(R.layout.harita, null)
                                            if (!konumGetir)
                                                (viewMap as View).findViewById<Button>(R.id.btnKonumAl).visibility = View.INVISIBLE
                                        }

                                        val dialog = builder.create()
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                                        // The cached view may still belong to an earlier dialog. A
                                        // view that has a parent cannot be added again, so it is
                                        // detached first.
                                        if ((viewMap as View).parent != null) {
                                            ((viewMap as View).parent as ViewGroup).removeView((viewMap as View))
                                        }
                                        dialog.setView(viewMap)


                                        // Konum Al
                                        (viewMap as View).findViewById<Button>(R.id.btnKonumAl).setOnClickListener(object : View.OnClickListener {
                                            // Writes latitude and longitude separated by a
                                            // semicolon, for example 41.01;28.97, which is the
                                            // format MapReady parses back. It then removes the
                                            // updates and closes the dialog.
                                            override fun onClick(v: View) {
                                                (lookUpEdit as BtEdit).setText(location.element.latitude.toString() + ";" + location.element.longitude.toString())
                                                locationManager.removeUpdates(locationListener)
                                                dialog.dismiss()
                                            }
                                        })

                                        // İptal
                                        (viewMap as View).findViewById<Button>(R.id.btnIptal).setOnClickListener(ClickCancelListener(locationManager, locationListener, dialog))

                                        // Holds the map once it is ready.
                                        val mMap = Ref.ObjectRef<GoogleMap>()

                                        // The map fragment is found by R.id.map in the host form's
                                        // fragment manager. The form is passed as the map
                                        // callback, and map readiness reaches this code through
                                        // MapReady on the listener assigned below. That assignment
                                        // replaces any listener set earlier on the form, such as
                                        // the barcode result listener.
                                        val mapGuide = (context as BtAltForm).supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                                        mapGuide.getMapAsync(context as BtAltForm)

                                        val bafl: BtAltFormEventListener = object : BtAltFormEventListener {
                                            override fun MapReady(googleMap: GoogleMap?) {
                                                if (googleMap != null) {
                                                    mMap.element = googleMap

                                                    mMap.element?.isMyLocationEnabled = true

                                                    try {
                                                        if ((lookUpEdit as BtEdit).text.toString().length > 0) {
                                                            // An existing value is split on the semicolon. For
                                                            // example, "41.01;28.97" centres the camera at zoom
                                                            // 10 on that point and adds an untitled marker
                                                            // there. A value that fails to parse, or an empty
                                                            // holder in the else branch, lands in the catch and
                                                            // leaves the camera where it was.
                                                            val mevcutLatitude = BtDelimitter((lookUpEdit as BtEdit).text.toString(), ';')[0].toDouble()
                                                            val mevcutLongitude = BtDelimitter((lookUpEdit as BtEdit).text.toString(), ';')[1].toDouble()

                                                            val merkez = LatLng(mevcutLatitude, mevcutLongitude)
                                                            mMap.element?.moveCamera(CameraUpdateFactory.newLatLngZoom(merkez, 10f))

                                                            val latit = BtDelimitter((lookUpEdit as BtEdit).text.toString(), ';')[0].toDouble()
                                                            val longi = BtDelimitter((lookUpEdit as BtEdit).text.toString(), ';')[1].toDouble()
                                                            val adres = LatLng(latit, longi)
                                                            mMap.element?.addMarker(MarkerOptions().position(adres).title("").snippet(""))
                                                        } else {
                                                            val merkez = LatLng(location.element!!.latitude, location.element!!.longitude)
                                                            mMap.element?.moveCamera(CameraUpdateFactory.newLatLngZoom(merkez, 10f))
                                                        }
                                                    } catch (ne: Exception) {
                                                        ne.printStackTrace()
                                                    }
                                                }
                                            }
                                        }
                                        (context as BtAltForm).btAltFormEventListener = bafl

                                        dialog.show()
                                    }
                                } catch (ex: Exception) {

                                }
                            }
                        } else {
                            // Below API 23 there is no runtime permission check, and the settings
                            // prompt appears only when both the GPS and the network providers are
                            // off.
                            val mLocationManager: LocationManager = (appContext as Activity).getSystemService(Context.LOCATION_SERVICE) as LocationManager
                            try {
                                if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                    //Bir diyalog açar
                                    val mesajVer: BtMesEventListener = object : BtMesEventListener {
                                        override fun BtMesEvetClick() {
                                            (context as Activity).startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                                        }
                                    }
                                    Sor(context.getString(R.string.Onay), context.getString(R.string.GPS_Kapali_Hata_Ayarlar_Yonlendirme), null, mesajVer)
                                } else {
                                    val location = Ref.ObjectRef<Location>()
                                    location.element = lastKnownLocation
                                    val locationListener: LocationListener = ClickLocationListener(location)
                                    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)

                                    val builder = android.app.AlertDialog.Builder(context)
                                    builder.setCancelable(false)
                                    if (mapInflater == null) {
                                        mapInflater = (context as BtAltForm).layoutInflater
                                        viewMap = mapInflater!!.inflate(R.layout.harita, null)
                                        if (!konumGetir)
                                            (viewMap as View).findViewById<Button>(R.id.btnKonumAl).visibility = View.INVISIBLE
                                    }
                                    val dialog = builder.create()
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                                    if ((viewMap as View).parent != null) {
                                        ((viewMap as View).parent as ViewGroup).removeView((viewMap as View))
                                    }
                                    dialog.setView(viewMap)


                                    // Konum Al
                                    (viewMap as View).findViewById<Button>(R.id.btnKonumAl).setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            (lookUpEdit as BtEdit).setText(location.element.latitude.toString() + ";" + location.element.longitude.toString())
                                            locationManager.removeUpdates(locationListener)
                                            dialog.dismiss()
                                        }
                                    })

                                    // İptal
                                    (viewMap as View).findViewById<Button>(R.id.btnIptal).setOnClickListener(ClickCancelListener(locationManager, locationListener, dialog))

                                    val mMap = Ref.ObjectRef<GoogleMap>()

                                    val mapGuide = (context as BtAltForm).supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                                    mapGuide.getMapAsync(context as BtAltForm)

                                    val bafl: BtAltFormEventListener = object : BtAltFormEventListener {
                                        override fun MapReady(googleMap: GoogleMap?) {
                                            if (googleMap != null) {
                                                mMap.element = googleMap

                                                mMap.element?.isMyLocationEnabled = true

                                                try {
                                                    if ((lookUpEdit as BtEdit).text.toString().length > 0) {
                                                        val mevcutLatitude = BtDelimitter((lookUpEdit as BtEdit).text.toString(), ';')[0].toDouble()
                                                        val mevcutLongitude = BtDelimitter((lookUpEdit as BtEdit).text.toString(), ';')[1].toDouble()

                                                        val merkez = LatLng(mevcutLatitude, mevcutLongitude)
                                                        mMap.element?.moveCamera(CameraUpdateFactory.newLatLngZoom(merkez, 10f))

                                                        val latit = BtDelimitter((lookUpEdit as BtEdit).text.toString(), ';')[0].toDouble()
                                                        val longi = BtDelimitter((lookUpEdit as BtEdit).text.toString(), ';')[1].toDouble()
                                                        val adres = LatLng(latit, longi)
                                                        mMap.element?.addMarker(MarkerOptions().position(adres).title("").snippet(""))
                                                    } else {
                                                        val merkez = LatLng(location.element!!.latitude, location.element!!.longitude)
                                                        mMap.element?.moveCamera(CameraUpdateFactory.newLatLngZoom(merkez, 10f))
                                                    }
                                                } catch (ne: Exception) {
                                                    ne.printStackTrace()
                                                }
                                            }
                                        }
                                    }
                                    (context as BtAltForm).btAltFormEventListener = bafl

                                    dialog.show()
                                }
                            } catch (ex: Exception) {
                            } finally {
                                (context as BtAltForm).ProgressStop()
                            }
                        }
                        (context as BtAltForm).ProgressStop()
                    }
                }
            } else if (btRunType == RunType.rfImage.fieldType) {
                // The image menu is offered only for a BtAltForm host with a BtImage target.
                if (context is BtAltForm) {
                    if (lookUpEdit is BtImage) {

                        var items: Array<CharSequence>? = null
                        // The delete entry is offered only when the image already holds a bitmap,
                        // so the menu has one or two items.
                        if ((lookUpEdit as BtImage).bitmap == null) {
                            items = arrayOf(context.getString(R.string.Kamerayi_Ac))
                        } else {
                            items = arrayOf(context.getString(R.string.Kamerayi_Ac), (context.getString(R.string.Resmi_sil)))
                        }

                        val builder = AlertDialog.Builder(context)
                        builder.setItems(items, ClickImageListener(this, items))

                        val dialog = builder.create()
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                        dialog.window!!.attributes.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        dialog.show()
                    }
                }
            } else if (btRunType == RunType.rfBarcode.fieldType) {
                // Each id is tested before its lateinit view is read, so a view that was never
                // assigned is not touched. When both pairs pass, both edits qualify.
                if ((barcodeEditRef != -1 && barcodeEdit is BtEdit) || (lookUpEditRef != -1 && lookUpEdit is BtEdit)) {
                    val ACTION_SCAN = "com.google.zxing.client.android" + ".SCAN"
                    val intent = Intent(ACTION_SCAN)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)

                    // Barcode uygulaması yüklü mü değil mi kontrol ediyoruz
                    val pm = (context as Activity).packageManager
                    // Only an installed activity from that exact package counts. Other apps that
                    // answer the same action are ignored, and the scanner is treated as not
                    // installed.
                    val list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    var barkodPaketAdi = ""
                    if (list != null) {
                        barkodPaketAdi = list.map { it.activityInfo.packageName }
                                .firstOrNull { it == "com.google.zxing.client.android" } ?: ""
                    }

                    // When the scanner package is missing, the user is asked, and on yes is sent
                    // to the store app. If that fails, the store web page is tried. A second
                    // failure is swallowed.
                    if (barkodPaketAdi.length == 0) { // Yüklü değilse Google PlayStore'a yonlendiriyoruz
                        val mesajVer: BtMesEventListener = object : BtMesEventListener {
                            override fun BtMesEvetClick() {
                                try {
                                    val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.zxing.client.android"))
                                    context.startActivity(marketIntent)
                                } catch (anfe: Exception) {
                                    try {
                                        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.zxing.client.android"))
                                        context.startActivity(marketIntent)
                                    } catch (ne: Exception) {

                                    }
                                }
                            }
                        }
                        Sor(context.getString(R.string.Onay), (context.getString(R.string.Barkod_Uygulama_Bulunamadi_Mesaj)), null, mesajVer)
                    } else { // Uygulma yüklü ise barcode okutuyoruz
                        // The intent is pinned to the package found above and started with request
                        // code 1, which the result listener below checks.
                        intent.setPackage(barkodPaketAdi)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        (context as BtAltForm).startActivityForResult(intent, 1)

                        val bafl: BtAltFormEventListener = object : BtAltFormEventListener {
                            // Only a successful result with data is used, and the lookup edit wins
                            // when both ids are set. The scanned text gets a newline appended, so
                            // 12345 arrives as 12345 followed by a line break. barkodOkudum is
                            // true only while focus and text are being set.
                            override fun ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                                if (requestCode == 1) {
                                    if (resultCode == Activity.RESULT_OK) {
                                        if (data != null) {
                                            if (lookUpEditRef != -1) {
                                                println("barkod23 if e girdim")
                                                barkodOkudum = true
                                                (lookUpEdit as BtEdit).Focus()
                                                (lookUpEdit as BtEdit).setText(data.getStringExtra("SCAN_RESULT") + "\n")
                                                barkodOkudum = false
                                            } else {
                                                println("barkod23 else e girdim")
                                                barkodOkudum = true
                                                (barcodeEdit as BtEdit).Focus()
                                                (barcodeEdit as BtEdit).setText(data.getStringExtra("SCAN_RESULT") + "\n")
                                                barkodOkudum = false
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        (context as BtAltForm).btAltFormEventListener = bafl
                    }
                }
            } else if (btRunType == RunType.rfUpDown.fieldType) {
                (context as Activity).runOnUiThread(object : Runnable {
                    // Flips the state on each press while canOpenable is true. upDown starts true,
                    // so the first press shows down_buton and sets it to false, and the second
                    // press shows up_button and sets it back to true.
                    override fun run() {
                        if (canOpenable) {
                            if (upDown) {
                                setBackgroundResource(R.drawable.down_buton)
                            } else {
                                setBackgroundResource(R.drawable.up_button)
                            }
                            upDown = !upDown
                        }
                    }
                })

            }
            // Follows the same first-match rule as the before-click scripts, here for
            // OnAfterClick.
            if (vbs) {
                if (vbsScript.size > 0) {
                    for (i in 0 until vbsEvent.size) {
                        if (vbsEvent[i] == "OnAfterClick") {
                            if (vbsScript[i].length > 0) {
                                interpreter.eval(vbsScript[i])
                                break
                            }
                            break
                        }
                    }
                }
            }
            if (mListener != null) {
                mListener!!.BtAfterClick()
            }
        }
    }

    /**
     * Creates an empty, uniquely named JPEG file in the app's external pictures folder and records
     * its absolute path in imageFilePath. The name is JPEG_, then the current time as
     * yyyyMMdd_HHmmss, then an underscore. createTempFile adds a unique part and the .jpg suffix,
     * so two calls within the same second still get different files. The folder is created first
     * when missing. An IOException from file creation reaches the caller.
     */
    @Throws(IOException::class)
    fun createImageFile(): File {
        // Create an image file name
        val time = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + time + "_"
        val storageDir = (context as Activity).getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        val image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir      /* directory */
        )
        imageFilePath = image.absolutePath
        return image
    }

    /**
     * Decodes the file at imageFilePath at a reduced size. createImageFile must have run first.
     * The first pass reads only the dimensions. The second pass decodes with inSampleSize set to
     * the smaller of the integer width and height ratios to a 600 by 900 target.
     */
    fun setScaledBitmap(): Bitmap {
        // Target dimensions
        val targetW = 600
        val targetH = 900

        // Get the dimensions of the bitmap
        val bmOptions = BitmapFactory.Options()
        // This bounds-only pass fills outWidth and outHeight without allocating any pixels.
        bmOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imageFilePath, bmOptions)
        val photoW = bmOptions.outWidth
        val photoH = bmOptions.outHeight

        // Determine how much to scale down the image
        val scaleFactor = Math.min(photoW / targetW, photoH / targetH)

        // Decode the image file into a scaled Bitmap
        bmOptions.inJustDecodeBounds = false
        // For example, 2400x3600 gives min(4, 4) = 4, about 600x900. 1800x2700 gives 3, which the
        // decoder rounds down to the power of two 2, giving 900x1350. A photo smaller than the
        // target gives 0, which BitmapFactory treats as 1, so it decodes at full size.
        bmOptions.inSampleSize = scaleFactor
        return BitmapFactory.decodeFile(imageFilePath, bmOptions)
    }
}
