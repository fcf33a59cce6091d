/*
 * A TextView subclass that reads its label type, alignment, display type, tag, name, full text and
 * a referenced target view id from XML attributes, then binds itself to that target by handing it
 * the label's text as a caption and registering itself as the target's focus label. Every
 * constructor runs init, which calls Setup to attach click listeners and run FocusKontrol.
 * onAttachedToWindow repeats FocusKontrol once a parent exists and, when an enclosing BtPanel has
 * dizaynKontrol set, runs Dizayn once. Dizayn restyles the label and lays out the target, either
 * with LinearLayout weights (btDizaynType 0) or with RelativeLayout margins beside the label
 * (btDizaynType 1). Scrolling labels skip the listeners and instead start a background thread
 * through KayanYaziThread.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvatia.bitekmobil.AlignType
import com.obvatia.bitekmobil.BtLabelEventListener
import com.obvatia.bitekmobil.DisplayType
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.LabelType
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.appContext

class BtLabel : TextView {

    /**
     * Passes null attributes, so every styled value falls back to the defaults given in init:
     * type, align, display and dizayn type 0, tag and focus ref -1, and empty strings.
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
     * Internal visibility lets other code in the same module read the listener; it is set through
     * setBtLabelEventListener.
     */
    internal var mListener: BtLabelEventListener? = null

    fun getFocusControlRef(): Int {
        return focusControlRef
    }

    /**
     * -1 means no target view; the value comes from the FocusControl attribute or from
     * setFocusControl, and FocusKontrol and Dizayn skip all target work while it is -1.
     */
    private var focusControlRef:Int = -1
    var btFullText: String = ""
    private var btlabelType: Int = LabelType.ltLabel.fieldType
    private var btAlignType: Int = AlignType.alNone.fieldType
    internal var btDisplayType: Int = DisplayType.None.fieldType
    /**
     * lateinit, so getFocusControl throws UninitializedPropertyAccessException if it is read
     * before FocusKontrol, Dizayn or setFocusControl has assigned it.
     */
    private lateinit var focusControl: View

    /**
     * Read only by Setup. Setup first runs from init, before outside code can set this, so the
     * flag only affects later Setup calls made through setFocusControl.
     */
    var gridLabel: Boolean = false
    var vbs: Boolean = false
    var vbsScript:ArrayList<String> = ArrayList<String>()
    var vbsEvent:ArrayList<String> = ArrayList<String>()
    /**
     * Set to true at the start of Dizayn; onAttachedToWindow checks it, so a detach and reattach
     * does not lay the label out a second time.
     */
    var dizaynKontrol:Boolean = false
    var btDizaynType:Int = 0

    /**
     * Non-null once the scrolling thread has started; KayanYaziThread checks it so only one thread
     * is ever started per label.
     */
    var kayanYaziThread:Thread? = null
    val textArr:ArrayList<Char> = ArrayList()

    var btTag:Int = -1
    var btName:String = ""

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {

        // defStyle is passed as the default style attribute and 0 as the default style resource,
        // so values come from the XML attrs, then the theme style, then the fallbacks below.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BtLabel, defStyle, 0)
        try {

            this.btlabelType = typedArray.getInteger(R.styleable.BtLabel_BtLabelType, 0)
            this.btAlignType = typedArray.getInteger(R.styleable.BtLabel_Align, 0)
            this.btDisplayType = typedArray.getInteger(R.styleable.BtLabel_BtDisplayType, 0)
            // getResourceId returns the -1 fallback when the attribute is absent, which keeps the
            // no-target meaning of focusControlRef.
            this.focusControlRef = typedArray.getResourceId(R.styleable.BtLabel_FocusControl, -1)
            this.btTag = typedArray.getInteger(R.styleable.BtLabel_BtTag,-1)
            this.btDizaynType = typedArray.getInteger(R.styleable.BtLabel_BtDizaynType,0)
            this.btFullText = typedArray.getString(R.styleable.BtLabel_BtFullText) ?: ""
            this.btName = typedArray.getString(R.styleable.BtLabel_btName) ?: ""

            // Setup runs inside the try, so an exception from the listeners or the focus lookup is
            // caught along with attribute errors. The finally block recycles the typed array in
            // either case.
            Setup()

        } catch (e: Exception) {

        } finally {
            typedArray.recycle()
        }
    }

    private fun Setup(){
        // Scrolling labels get no click or long-click listeners and no focus binding. Grid labels
        // are excluded the same way when Setup runs again later.
        if (!this.gridLabel && this.btlabelType != LabelType.ltScrolling.fieldType){
            this.setOnClickListener(SetupOnClickListener(this))
            this.setOnLongClickListener(SetupOnLongClickListener(this))

            FocusKontrol()
        }
    }

    fun KayanYaziThread(){
        // Three conditions must all hold: no thread started yet, the label is of the scrolling
        // type, and the current text is non-empty. An empty label therefore never starts a thread.
        if (kayanYaziThread == null && this.btlabelType == LabelType.ltScrolling.fieldType && this.text.toString().length > 0){

            // Copies the current text character by character; for the text "Hi", textArr ends up
            // holding 'H', 'i' and then the ten spaces added below, 12 entries in all.
            for (i in 0..this.text.toString().length - 1) {
                textArr.add(text[i])
            }

            // trailing gap between repeats of the scrolling text
            for (i in 0..10 - 1) {
                textArr.add(' ')
            }

            // Limits the label to one line, cut with an ellipsis at the end, so the text stays on
            // a single row while the thread runs.
            this.ellipsize = TextUtils.TruncateAt.END
            this.setMaxLines(1)
            this.setTypeface(null, Typeface.ITALIC)
            // The runnable gets this label and appContext and runs on a new thread, which starts
            // at once. Keeping the reference makes the guard above block a second start.
            this.kayanYaziThread = Thread(KayanYaziRunnable(this, appContext))
            this.kayanYaziThread!!.start()
        }
    }

    /**
     * Returns the target view; it throws if no target has been assigned yet (see the field).
     */
    fun getFocusControl():View
    {
        return this.focusControl
    }

    /**
     * Stores the view and takes its id as the new reference. Setup then reattaches the listeners
     * and runs FocusKontrol, which looks the target up again by that id inside this label's
     * parent.
     */
    fun setFocusControl(focusControl:View)
    {
        this.focusControl = focusControl
        this.focusControlRef = this.focusControl.id

        this.Setup()
    }

    fun FocusKontrol()
    {
        // The lookup calls findViewById on the parent, which searches the parent and its
        // descendants, so the target must sit under the same parent as this label. The cast needs
        // a non-null parent, which is why onAttachedToWindow repeats this step.
        if (this.focusControlRef != -1) {

            this.focusControl = (this.parent as View).findViewById(this.focusControlRef)

            // Only these six control types receive the caption and the back-reference. A target of
            // any other type is stored in focusControl and nothing more is done with it.
            if (this.focusControl is BtEdit)
            {
                (this.focusControl as BtEdit).setBtCaption(this.text.toString())
                (this.focusControl as BtEdit).setFocusLabel(this)
            }
            else if (this.focusControl is BtComboBox)
            {
                (this.focusControl as BtComboBox).setBtCaption(this.text.toString())
                (this.focusControl as BtComboBox).setFocusLabel(this)
            }
            else if (this.focusControl is BtCheck)
            {
                (this.focusControl as BtCheck).setBtCaption(this.text.toString())
                (this.focusControl as BtCheck).setFocusLabel(this)
            }
            else if (this.focusControl is BtRadioGroup)
            {
                (this.focusControl as BtRadioGroup).setBtCaption(this.text.toString())
                (this.focusControl as BtRadioGroup).setFocusLabel(this)
            }
            else if (this.focusControl is BtListBox)
            {
                (this.focusControl as BtListBox).setBtCaption(this.text.toString())
                (this.focusControl as BtListBox).setFocusLabel(this)
            }
            else if (this.focusControl is BtImage)
            {
                (this.focusControl as BtImage).setBtCaption(this.text.toString())
                (this.focusControl as BtImage).setFocusLabel(this)
            }
        }
    }

    /**
     * These setters only store the new value. No restyling or listener change happens until Setup,
     * Dizayn or KayanYaziThread runs again.
     */
    fun setBtLabelType(value: LabelType){
        this.btlabelType = value.fieldType
    }

    fun getBtLabelType(): Int {
        return this.btlabelType
    }

    fun setBtAlignType(value: AlignType){
        this.btAlignType = value.fieldType
    }

    fun setBtDisplayType(value: DisplayType)
    {
        this.btDisplayType = value.fieldType
    }

    fun getBtDisplayType(): Int {
        return this.btDisplayType
    }

    fun setBtLabelEventListener(value: BtLabelEventListener){
        this.mListener = value
    }

    /**
     * Redoes the focus binding now that the parent exists, then looks for a BtPanel at most three
     * levels up to decide whether to apply Dizayn.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        FocusKontrol()

        // The three checked shapes are: a direct BtPanel parent, a LinearLayout inside a BtPanel,
        // and a LinearLayout inside a LinearLayout inside a BtPanel. Any deeper nesting never
        // triggers Dizayn.
        if (this.parent is BtPanel){
            if ((this.parent as BtPanel).dizaynKontrol && !this.dizaynKontrol){
                Dizayn()
            }
        }
        else if (this.parent is LinearLayout)
        {
            if ((this.parent as LinearLayout).parent is BtPanel)
            {
                if (((this.parent as LinearLayout).parent as BtPanel).dizaynKontrol && !this.dizaynKontrol){
                    Dizayn()
                }
            }
            else if ((this.parent as LinearLayout).parent is LinearLayout)
            {
                if (((this.parent as LinearLayout).parent as LinearLayout).parent is BtPanel)
                {
                    if ((((this.parent as LinearLayout).parent as LinearLayout).parent as BtPanel).dizaynKontrol && !this.dizaynKontrol){
                        Dizayn()
                    }
                }
            }
        }
    }

    /**
     * Binds the target again and then lays it out next to the label. With type 0 it uses
     * LinearLayout weights; with type 1 it uses RelativeLayout margins. It ends by styling the
     * label itself according to its label type.
     */
    fun Dizayn(){

        this.dizaynKontrol = true

        // Without a target only the label-type styling at the end runs.
        if (this.focusControlRef != -1) {

            this.focusControl = (this.parent as View).findViewById(this.focusControlRef)

            // Type 0 assumes the label and its target sit in LinearLayout rows. The LinearLayout
            // params are applied only where the parent type check passes.
            if (this.btDizaynType == 0) {

                // The label gets this background for every type 0 target. A BtRadioGroup or
                // BtListBox target receives nothing else in this branch.
                this.setBackgroundResource(R.drawable.btlabel2_dizayn)

                if (this.focusControl is BtEdit) {

                    (this.focusControl as BtEdit).setBtCaption(this.text.toString())
                    (this.focusControl as BtEdit).setFocusLabel(this)

                    // The barcode button gets zero width and weight 1, so it takes a share of the
                    // row's leftover width rather than a fixed size.
                    if ((this.focusControl as BtEdit).getBarcodeBt() != null){
                        if ((this.focusControl as BtEdit).parent is LinearLayout) {
                            val params = LinearLayout.LayoutParams(DpToPx(0f,context), LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                            (this.focusControl as BtEdit).getBarcodeBt()!!.setLayoutParams(params)
                        }
                    }

                    // When a lookup button exists, the layout depends on whether the edit's focus
                    // label carries btTag -100.
                    if ((this.focusControl as BtEdit).getLookupBt() != null) {

                        var textLabel = false
                        if ((this.focusControl as BtEdit).getFocusLabel() != null){

                            textLabel = (this.focusControl as BtEdit).getFocusLabel()!!.btTag == -100
                        }

                        if (!textLabel){
                            (this.focusControl as BtEdit).setBackgroundResource(R.drawable.btedit2_dizayn)

                            if ((this.focusControl as BtEdit).parent is LinearLayout) {
                                // The edit gets weight 6 and the lookup button weight 1, both with
                                // zero width. For example, 700 px of leftover width splits into
                                // 600 px and 100 px.
                                var params = LinearLayout.LayoutParams(DpToPx(0f,context),
                                    LinearLayout.LayoutParams.MATCH_PARENT, 6f)
                                (this.focusControl as BtEdit).setLayoutParams(params)

                                params = LinearLayout.LayoutParams(DpToPx(0f,context), LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                                (this.focusControl as BtEdit).getLookupBt()!!.setLayoutParams(params)
                            }
                        }
                        else{
                            (this.focusControl as BtEdit).setBackgroundResource(R.drawable.btedit2_dizayn)

                            if ((this.focusControl as BtEdit).parent is LinearLayout) {
                                // In this case the edit takes weight 1 and the lookup button a
                                // fixed 40 dp. The edit therefore fills whatever remains after the
                                // button.
                                var params = LinearLayout.LayoutParams(DpToPx(0f,context), LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                                (this.focusControl as BtEdit).setLayoutParams(params)
                                params = LinearLayout.LayoutParams(DpToPx(40f,context), LinearLayout.LayoutParams.MATCH_PARENT)
                                (this.focusControl as BtEdit).getLookupBt()!!.setLayoutParams(params)
                            }
                        }
                    }
                    else{

                        (this.focusControl as BtEdit).setBackgroundResource(R.drawable.btedit2_dizayn)

                        if ((this.focusControl as BtEdit).parent is LinearLayout) {
                            // With no lookup button the edit fills its parent in both directions.
                            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                            (this.focusControl as BtEdit).setLayoutParams(params)
                        }
                    }

                    if (this.parent is LinearLayout){
                        // Builds new params from the label's current width and a parent-filling
                        // height. These new params carry no weight and keep only the zero top
                        // margin set here.
                        val params = LinearLayout.LayoutParams(this.layoutParams.width, LinearLayout.LayoutParams.MATCH_PARENT)
                        params.topMargin = 0
                        this.setLayoutParams(params)
                    }
                    this.gravity = Gravity.CENTER_VERTICAL
                    // Gives 4 dp horizontal padding and no vertical padding; together with the
                    // vertical centering this lines the label text up with the target row.
                    this.setPadding(DpToPx(4f,context),0,DpToPx(4f,context),0)
                }
                else if (this.focusControl is BtComboBox) {

                    (this.focusControl as BtComboBox).setBtCaption(this.text.toString())
                    (this.focusControl as BtComboBox).setFocusLabel(this)
                    (this.focusControl as BtComboBox).gravity = Gravity.CENTER_VERTICAL

                    // Uses the same 6 to 1 split between the combo box and its lookup button as
                    // the edit case above.
                    if ((this.focusControl as BtComboBox).getLookupBt() != null) {

                        (this.focusControl as BtComboBox).setBackgroundResource(R.drawable.btcombobox2_dizayn)

                        if ((this.focusControl as BtComboBox).parent is LinearLayout) {
                            var params = LinearLayout.LayoutParams(DpToPx(0f,context),
                                LinearLayout.LayoutParams.MATCH_PARENT, 6f)
                            (this.focusControl as BtComboBox).setLayoutParams(params)

                            params = LinearLayout.LayoutParams(DpToPx(0f,context), LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                            (this.focusControl as BtComboBox).getLookupBt()!!.setLayoutParams(params)
                        }
                    }
                    else{
                        (this.focusControl as BtComboBox).setBackgroundResource(R.drawable.btcombobox2_dizayn)

                        if ((this.focusControl as BtComboBox).parent is LinearLayout)
                        {
                            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                            (this.focusControl as BtComboBox).setLayoutParams(params)
                        }
                    }

                    if (this.parent is LinearLayout){
                        val params = LinearLayout.LayoutParams(this.layoutParams.width, LinearLayout.LayoutParams.MATCH_PARENT)
                        params.topMargin = 0
                        this.setLayoutParams(params)
                    }

                    this.gravity = Gravity.CENTER_VERTICAL
                    this.setPadding(DpToPx(4f,context),0,DpToPx(4f,context),0)
                }
                else if (this.focusControl is BtCheck) {

                    (this.focusControl as BtCheck).setBtCaption(this.text.toString())
                    (this.focusControl as BtCheck).setFocusLabel(this)
                    (this.focusControl as BtCheck).gravity = Gravity.CENTER_VERTICAL
                    (this.focusControl as BtCheck).setBackgroundResource(R.drawable.btlabel2_dizayn)

                    if ((this.focusControl as BtCheck).parent is LinearLayout)
                    {
                        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                        (this.focusControl as BtCheck).setLayoutParams(params)
                    }

                    if (this.parent is LinearLayout){
                        val params = LinearLayout.LayoutParams(this.layoutParams.width, LinearLayout.LayoutParams.MATCH_PARENT)
                        params.topMargin = 0
                        this.setLayoutParams(params)
                    }

                    this.gravity = Gravity.CENTER_VERTICAL
                    this.setPadding(DpToPx(4f,context),0,DpToPx(4f,context),0)
                }
                else if (this.focusControl is BtImage) {

                    (this.focusControl as BtImage).setBtCaption(this.text.toString())
                    (this.focusControl as BtImage).setFocusLabel(this)

                    // When the image has a lookup button, the row becomes image, spacer, lookup
                    // button with weights 3, 3 and 1. For example, 700 px of leftover width gives
                    // 300, 300 and 100 px.
                    if ((this.focusControl as BtImage).getLookupBt() != null) {

                        if ((this.focusControl as BtImage).parent is LinearLayout) {
                            val params = LinearLayout.LayoutParams(DpToPx(0f,context),
                                LinearLayout.LayoutParams.MATCH_PARENT, 3f)
                            (this.focusControl as BtImage).setLayoutParams(params)
                        }

                        // The spacer is an empty TextView with the label background. Its weighted
                        // params are set only when the label's parent is a LinearLayout.
                        val textL = TextView(context)
                        textL.setText("")

                        if (this.parent is LinearLayout){
                            textL.setLayoutParams(LinearLayout.LayoutParams(DpToPx(0f,context), LinearLayout.LayoutParams.MATCH_PARENT, 3f))
                        }

                        textL.setBackgroundResource(R.drawable.btlabel2_dizayn)

                        // addView appends the spacer as the last child of the label's parent.
                        if (this.parent is LinearLayout){
                            (this.parent as LinearLayout).addView(textL)
                        }
                        else if (this.parent is BtPanel){
                            (this.parent as BtPanel).addView(textL)
                        }

                        var params = LinearLayout.LayoutParams(DpToPx(0f,context), LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                        (this.focusControl as BtImage).getLookupBt()!!.setLayoutParams(params)

                        // Removing and re-adding the lookup button moves it to the end of the
                        // parent, after the spacer just added.
                        if (this.parent is LinearLayout){
                            (this.parent as LinearLayout).removeView((this.focusControl as BtImage).getLookupBt()!!)
                            (this.parent as LinearLayout).addView((this.focusControl as BtImage).getLookupBt()!!)
                        }
                        else if (this.parent is BtPanel){
                            (this.parent as BtPanel).removeView((this.focusControl as BtImage).getLookupBt()!!)
                            (this.parent as BtPanel).addView((this.focusControl as BtImage).getLookupBt()!!)
                        }

                    }
                    else{
                        // With no lookup button the image fills its parent.
                        if ((this.focusControl as BtImage).parent is LinearLayout) {
                            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                            (this.focusControl as BtImage).setLayoutParams(params)
                        }
                    }

                    if (this.parent is LinearLayout){
                        val params = LinearLayout.LayoutParams(this.layoutParams.width, LinearLayout.LayoutParams.MATCH_PARENT)
                        params.topMargin = 0
                        this.setLayoutParams(params)
                    }

                    this.gravity = Gravity.CENTER_VERTICAL
                    this.setPadding(DpToPx(4f,context),0,DpToPx(4f,context),0)
                }
            }
            else if (this.btDizaynType == 1) {
                if (this.focusControl is BtEdit) {

                    (this.focusControl as BtEdit).setBtCaption(this.text.toString())
                    (this.focusControl as BtEdit).setFocusLabel(this)

                    (this.focusControl as BtEdit).setBackgroundResource(R.drawable.btedit_dizayn)

                    val params = this.layoutParams as RelativeLayout.LayoutParams

                    val controlParams = RelativeLayout.LayoutParams(this.focusControl.layoutParams.width,this.focusControl.layoutParams.height)
                    controlParams.topMargin = params.topMargin
                    // Places the target at the label's top and 10 px past its right edge. With
                    // leftMargin 20 and width 120 the target's leftMargin becomes 150. The sum
                    // only lines up when the label's params hold a fixed pixel width.
                    controlParams.leftMargin = params.leftMargin + params.width + 10
                    (this.focusControl as BtEdit).setLayoutParams(controlParams)
                }
                else if (this.focusControl is BtComboBox) {

                    (this.focusControl as BtComboBox).setBtCaption(this.text.toString())
                    (this.focusControl as BtComboBox).setFocusLabel(this)

                    (this.focusControl as BtComboBox).setBackgroundResource(R.drawable.btcombobox_dizayn)

                    val params = this.layoutParams as RelativeLayout.LayoutParams

                    val controlParams = RelativeLayout.LayoutParams(this.focusControl.layoutParams.width,this.focusControl.layoutParams.height)
                    controlParams.topMargin = params.topMargin
                    controlParams.leftMargin = params.leftMargin + params.width + 10
                    (this.focusControl as BtComboBox).setLayoutParams(controlParams)
                }
                else if (this.focusControl is BtCheck) {

                    (this.focusControl as BtCheck).setBtCaption(this.text.toString())
                    (this.focusControl as BtCheck).setFocusLabel(this)

                    val params = this.layoutParams as RelativeLayout.LayoutParams

                    val controlParams = RelativeLayout.LayoutParams(this.focusControl.layoutParams.width,this.focusControl.layoutParams.height)
                    controlParams.topMargin = params.topMargin
                    controlParams.leftMargin = params.leftMargin + params.width + 10
                    (this.focusControl as BtCheck).setLayoutParams(controlParams)
                }
                else if (this.focusControl is BtRadioGroup) {
                    // A radio group or list box is only repositioned here; its caption and
                    // back-reference come from FocusKontrol.
                    val params = this.layoutParams as RelativeLayout.LayoutParams

                    val controlParams = RelativeLayout.LayoutParams(this.focusControl.layoutParams.width,this.focusControl.layoutParams.height)
                    controlParams.topMargin = params.topMargin
                    controlParams.leftMargin = params.leftMargin + params.width + 10
                    (this.focusControl as BtRadioGroup).setLayoutParams(controlParams)
                }
                else if (this.focusControl is BtListBox) {
                    val params = this.layoutParams as RelativeLayout.LayoutParams

                    val controlParams = RelativeLayout.LayoutParams(this.focusControl.layoutParams.width,this.focusControl.layoutParams.height)
                    controlParams.topMargin = params.topMargin
                    controlParams.leftMargin = params.leftMargin + params.width + 10
                    (this.focusControl as BtListBox).setLayoutParams(controlParams)
                }
                else if (this.focusControl is BtImage) {

                    (this.focusControl as BtImage).setBtCaption(this.text.toString())
                    (this.focusControl as BtImage).setFocusLabel(this)

                    val params = this.layoutParams as RelativeLayout.LayoutParams
                    // The label's own params are changed in place and moved down 3 dp. The image
                    // then copies that shifted top, so both move down together.
                    params.topMargin = params.topMargin + DpToPx(3f,context)
                    this.setLayoutParams(params)

                    val controlParams = RelativeLayout.LayoutParams(this.focusControl.layoutParams.width,this.focusControl.layoutParams.height)
                    controlParams.topMargin = params.topMargin
                    controlParams.leftMargin = params.leftMargin + params.width + 10
                    (this.focusControl as BtImage).setLayoutParams(controlParams)
                }
            }

        }

        // Styles the label by its type whether or not a target exists. Label types other than
        // ltLabel and ltHeader keep their current look.
        if (this.btlabelType == LabelType.ltLabel.fieldType) {
            this.setTextColor(Color.BLACK)
            this.textSize = (16.0f)
        }
        else if (this.btlabelType == LabelType.ltHeader.fieldType) {
            // A header with btTag -100 gets the header background; any other type 0 header gets
            // the label background. A type 1 header with another tag keeps its existing
            // background.
            if (this.btTag != -100 && this.btDizaynType == 0) {
                this.setBackgroundResource(R.drawable.btlabel2_dizayn)
            }

            if (this.btTag == -100) {
                this.setBackgroundResource(R.drawable.btlabel_header)
            }

            this.setTypeface(null, Typeface.BOLD)
            this.setTextColor(Color.WHITE)
            this.textSize = (20.0f)

            // Only type 0 headers get the full-height row params, vertical centering and 4 dp
            // horizontal padding; type 1 headers keep their RelativeLayout placement.
            if (this.btDizaynType == 0) {

                if (this.parent is LinearLayout){
                    val params = LinearLayout.LayoutParams(this.layoutParams.width, LinearLayout.LayoutParams.MATCH_PARENT)
                    params.topMargin = 0
                    this.setLayoutParams(params)
                }

                this.gravity = Gravity.CENTER_VERTICAL
                this.setPadding(DpToPx(4f,context),0,DpToPx(4f,context),0)
            }
        }

        // invalidate requests a redraw directly, and postInvalidate queues a second request
        // through the view's message queue.
        this.invalidate()
        this.postInvalidate()
    }
}
