/*
 * Collects SMS reminder settings and a phone number, checks the number with a remote service, then
 * opens PhoneVerification. initView seeds dayBefore and selectedHour from the selected town's
 * alarm data and shows them in the time field. setTime's dialog overwrites both only when OK is
 * pressed. The confirm button runs checkMandatoryFields and then checkPhone, which posts the
 * number and, on HTTP 200, starts PhoneVerification for a result with both values and the number
 * as extras. onActivityResult then resets the phone field and the agreement box.
 */
package com.velrozo.muell.push

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText

import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import com.velrozo.muell.ApplicationData
import com.velrozo.muell.R
import com.velrozo.muell.helper.MuellAppCompatActivity

class SMSRegistrationActivity : MuellAppCompatActivity() {
    private var btnAlarmTime: AppCompatEditText? = null
    /**
     * Hour of the reminder, kept in 0–23 by the picker once the dialog has been confirmed.
     */
    private var selectedHour = 0
    /**
     * True when the reminder fires the day before collection rather than on the collection day.
     */
    private var dayBefore = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_reminder)
        setupActionBar()
        val textView = findViewById<TextView>(R.id.introTextEmailRegistration)
        textView.text = Html.fromHtml(getString(R.string.push_alternative_sms_intro_text))
        title = getString(R.string.sms_reminder)
        initView()
    }

    private fun initView() {
        btnAlarmTime = findViewById(R.id.spn_alarm_time)
        dayBefore = ApplicationData.getSelectedTownData().trashAlarmOnDayBefore
        selectedHour = ApplicationData.getSelectedTownData().trashAlarmHours
        // Builds the label from the stored alarm, for example dayBefore true, hour 7 and minutes 5
        // give the day-before text followed by " 07:05".
        var value = ""
        value += if (dayBefore) {
            getString(R.string.day_before)
        } else {
            getString(R.string.not_day_before)
        }
        value += " " + String.format(
            "%02d", selectedHour
        )
        value += ":" + String.format(
            "%02d", ApplicationData.getSelectedTownData().trashAlarmMinutes
        )
        // The time field acts as a button that opens the picker dialog instead of taking typed
        // input.
        btnAlarmTime!!.setOnClickListener { v -> setTime(v) }
        btnAlarmTime!!.setText(value)
        val btnConfirm = findViewById<Button>(R.id.sendRegistration)
        btnConfirm.setOnClickListener {
            // The phone request is only sent once the agreement box is checked.
            if (checkMandatoryFields()) {
                checkPhone()
            }
        }
        val agreementCheckbox = findViewById<CheckBox>(R.id.checkboxAgreement)
        // Tapping the agreement text toggles the checkbox, so the label works as part of the
        // control.
        findViewById<View>(R.id.textAgreement).setOnClickListener { v: View? -> agreementCheckbox.isChecked = !agreementCheckbox.isChecked }
        // LinkMovementMethod is needed for links in the HTML text to respond to taps.
        findViewById<TextView>(R.id.linkToAgreementInfos).movementMethod = (LinkMovementMethod.getInstance())
        findViewById<TextView>(R.id.linkToAgreementInfos).text = (Html.fromHtml(resources.getString(R.string.agreement_link_text)))
        findViewById<View>(R.id.textAgreement).setOnClickListener { v -> agreementCheckbox.isChecked = !agreementCheckbox.isChecked }
        findViewById<TextView>(R.id.linkToAgreementInfos).movementMethod = (LinkMovementMethod.getInstance())
        findViewById<TextView>(R.id.linkToAgreementInfos).text = (Html.fromHtml(resources.getString(R.string.agreement_link_text)))
    }

    fun setTime(v: View) {
        val builder = AlertDialog.Builder(this, 0)
        val inflater = layoutInflater
        val pickerView = inflater.inflate(R.layout.set_time_alert, null)
        val np = pickerView.findViewById<NumberPicker>(R.id.numberPicker)
        np.minValue = 0
        np.maxValue = 23
        np.wrapSelectorWheel = true
        np.value = selectedHour
        val spinner = pickerView.findViewById<Spinner>(R.id.spinner1)
        val adapter = ArrayAdapter.createFromResource(
            this, R.array.set_day,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // The spinner positions must match the order of entries in R.array.set_day, where 0 means
        // day before and 1 means collection day.
        val defaultSelection = if (dayBefore) SPINNER_DAY_BEFORE else SPINNER_COLLECTION_DAY
        spinner.setSelection(defaultSelection)
        // The selection is kept here and written to dayBefore only when OK is pressed.
        var pickedDayBefore = dayBefore
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                // Any position other than the two known ones leaves the pending choice unchanged.
                when (pos) {
                    SPINNER_DAY_BEFORE -> pickedDayBefore = true
                    SPINNER_COLLECTION_DAY -> pickedDayBefore = false
                    else -> {
                        //do nothing
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        builder.setCustomTitle(pickerView)
        val dialog = builder.create()
        // On OK the minute is fixed at 0, so hour 7 gives the label "7:00" without the zero
        // padding that initView uses.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Button_OK)) { dialogInterface, i ->
            val minute = 0
            val hour = np.value
            val displayTime = hour.toString() + ":" + minute + "0"
            selectedHour = hour
            // The pending spinner choice is committed here, so cancelling the dialog keeps the
            // previous dayBefore.
            dayBefore = pickedDayBefore
            try {
                var text = ""
                text += if (dayBefore) {
                    getString(R.string.day_before)
                } else {
                    getString(R.string.not_day_before)
                }
                text += " $displayTime"
                btnAlarmTime!!.setText(text)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        dialog.show()
    }

    private fun checkMandatoryFields(): Boolean {
        val agreementCheckbox = findViewById<CheckBox>(R.id.checkboxAgreement)
        // If the box is unchecked, the user sees an explanatory dialog and false stops the
        // request.
        if (agreementCheckbox.isChecked == false) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.agreement_title))
            builder.setMessage(getString(R.string.push_alternative_agreement_error_message))
            builder.setPositiveButton(getString(android.R.string.ok)) { _, _ -> }
            builder.show()
            return false
        }
        return true
    }

    private fun checkPhone() {
        val json = JsonObject()
        val phoneEditText = findViewById<AppCompatEditText>(R.id.phoneNumber)
        val phone = phoneEditText.text.toString()
        // The number is sent exactly as typed. An empty field is still posted, and the server's
        // answer decides what happens next.
        json.addProperty("phone", phone)
        json.addProperty("consent", 1)
        // The non-cancelable progress dialog blocks input while the request runs and is dismissed
        // in the callback whatever the outcome.
        val progressDialog = ProgressDialog.show(this, getString(R.string.loading_data), "", true)
        progressDialog.setCancelable(false)
        Ion.with(this)
                .load("https://service.example/api/check_phone")
                .progressDialog(progressDialog)
                .setJsonObjectBody(json)
                .asString()
                .withResponse()
                .setCallback { error, result ->
                    progressDialog.dismiss()
                    // Only status 200 counts as success. Any transport error or other status, even
                    // another 2xx, shows the error toast and stays on this screen.
                    if (error == null && result.headers.code() == 200) {
                        // The extras carry the confirmed reminder settings and the checked number
                        // so that PhoneVerification can complete the registration.
                        val intent = Intent(this, PhoneVerification::class.java)
                        intent.putExtra(
                            PhoneVerificationConstants.EXTRA_DAY_BEFORE,
                            dayBefore
                        )
                        intent.putExtra(
                            PhoneVerificationConstants.EXTRA_SELECTED_HOUR,
                            selectedHour
                        )
                        intent.putExtra(PhoneVerificationConstants.EXTRA_PHONE_NUMBER, phone)
                        startActivityForResult(intent, PhoneVerificationConstants.REQUEST_CODE)
                    } else {
                        Toast.makeText(this, getString(R.string.phone_number_check_error), Toast.LENGTH_SHORT).show()
                    }
                }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val phoneNumberInput = findViewById<AppCompatEditText>(R.id.phoneNumber)
        // The reset runs for every returned result, whatever the request or result code, so
        // another attempt needs the number re-entered and the agreement re-checked.
        phoneNumberInput.text = null
        val checkbox = findViewById<CheckBox>(R.id.checkboxAgreement)
        checkbox.isChecked = false
    }

    companion object {
        /**
         * Spinner positions for the day choice in the time dialog.
         */
        private const val SPINNER_DAY_BEFORE = 0
        private const val SPINNER_COLLECTION_DAY = 1
    }
}
