/*
 * Collects an email address, a reminder hour and a choice between the day before or not, then
 * posts them with the selected town's address and area ids to a backend registration endpoint.
 * initView seeds dayBefore and selectedHour from the selected town data, or from defaults. It also
 * wires the time field to setTime, and wires the send button through checkMandatoryFields before
 * registerForEmailNotification. setTime's dialog writes back to the same two fields that
 * registerForEmailNotification later reads, so the values the user last confirmed are the ones
 * sent. The server reply only drives a toast and, on HTTP 200, clears the form.
 */
package com.velrozo.muell.push

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import com.velrozo.muell.ApplicationData
import com.velrozo.muell.R
import com.velrozo.muell.helper.Helper
import com.velrozo.muell.helper.MuellAppCompatActivity

class EmailRegistrationActivity : MuellAppCompatActivity() {

    /**
     * Shared by initView, the time dialog and the request; true means remind on the day before,
     * which is sent as day "0".
     */
    private var dayBefore = false
    /**
     * Hour of day from 0 to 23; only whole hours are sent, as "<hour>:00", so 7 becomes "7:00"
     * with no zero padding.
     */
    private var selectedHour = 0

    /**
     * Text field used as a clickable time display; it is assigned in initView, so setTime relies
     * on initView having run first.
     */
    private var btnAlarmTime: AppCompatEditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_email_registration)

        setupActionBar()

        val tvTitle = findViewById<TextView>(R.id.title)
        tvTitle.text = getString(R.string.register_for_email_notification_title)

        val tvIntro = findViewById<TextView>(R.id.introTextEmailRegistration)
        tvIntro.text = Html.fromHtml(getString(R.string.email_reminder_intro_text))

        title = getString(R.string.register_for_email_notification_activity_title)
        initView()

    }

    private fun initView() {

        btnAlarmTime = findViewById(R.id.spn_alarm_time)

        // With no selected town the defaults are the day before at hour 19.
        if (ApplicationData.getSelectedTownData() != null) {
            dayBefore = ApplicationData.getSelectedTownData().trashAlarmOnDayBefore
            selectedHour = ApplicationData.getSelectedTownData().trashAlarmHours
        } else {
            dayBefore = true
            selectedHour = 19
        }

        var dayText = if (dayBefore) getString(R.string.day_before) else getString(R.string.not_day_before)
        // Padded to two digits, so hour 7 with minute 0 shows as "07:00" in this first label.
        var hours = String.format("%02d", selectedHour)
        // With no selected town the safe call falls back to 0 minutes.
        var min = String.format("%02d", ApplicationData.getSelectedTownData()?.trashAlarmMinutes ?: 0)
        var btnText = "$dayText $hours:$min"

        btnAlarmTime!!.setOnClickListener {
            setTime(it)
        }

        btnAlarmTime!!.setText(btnText)

        val sendRegistrationButton = findViewById<Button>(R.id.sendRegistration)
        sendRegistrationButton.setOnClickListener {
            // Registration is attempted only after both the email format check and the agreement
            // check pass.
            if(checkMandatoryFields()){
                registerForEmailNotification()
            }
        }

        val checkboxAgreement = findViewById<CheckBox>(R.id.checkboxAgreement)
        val textAgreement = findViewById<TextView>(R.id.textAgreement)
        // Tapping the label flips the checkbox, so the label behaves as part of the checkbox.
        textAgreement.setOnClickListener {
            checkboxAgreement.isChecked = !checkboxAgreement.isChecked
        }

        val linkToPrivacyPoliy = findViewById<TextView>(R.id.linkToAgreementInfos)
        // LinkMovementMethod makes the links inside the HTML text tappable.
        linkToPrivacyPoliy.movementMethod = LinkMovementMethod.getInstance()
        linkToPrivacyPoliy.text = Html.fromHtml(resources.getString(R.string.agreement_link_text))

        val textView = findViewById<TextView>(R.id.textAgreement)
        textView.setOnClickListener {
            checkboxAgreement.isChecked = !checkboxAgreement.isChecked
        }

        val linkToAgreementInfos = findViewById<TextView>(R.id.linkToAgreementInfos)
        linkToAgreementInfos.movementMethod = LinkMovementMethod.getInstance()
        linkToAgreementInfos.text = Html.fromHtml(resources.getString(R.string.agreement_link_text))

    }

    /**
     * Builds a dialog with an hour picker and a day spinner, both preselected from the current
     * fields. Changes reach the fields and the label only through the OK button, so dismissing the
     * dialog any other way keeps the old values.
     */
    fun setTime(v: View) {
        val mBuilder = AlertDialog.Builder(this, 0)
        val mInflater = this.layoutInflater
        val mView = mInflater.inflate(R.layout.set_time_alert, null)
        val numberPicker = mView.findViewById<View>(R.id.numberPicker) as NumberPicker
        numberPicker.minValue = 0
        numberPicker.maxValue = 23
        // Wrapping lets the picker scroll from 23 round to 0 and back.
        numberPicker.wrapSelectorWheel = true

        numberPicker.value = selectedHour

        val mySpinner = mView.findViewById<Spinner>(R.id.spinner1)

        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.set_day,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        mySpinner.adapter = adapter

        // Position 0 stands for the day before and position 1 for not, the same mapping
        // onItemSelected uses below.
        mySpinner.setSelection(if (!dayBefore) 1 else 0)

        // Local copy, so moving the spinner does not touch dayBefore until OK is pressed.
        var pickedDayBefore = dayBefore
        mySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {

                // The day choice, like the hour, is only stored when OK is pressed.
                when (position) {
                    0 -> pickedDayBefore = true
                    1 -> pickedDayBefore = false
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }

        // The inflated layout is set as the custom title, so the dialog has no separate body view.
        mBuilder.setCustomTitle(mView)

        val currentAlert = mBuilder.create()
        // The button is added to the already built dialog before show(); it is the only place
        // where the picked values are saved.
        currentAlert.setButton(
            AlertDialog.BUTTON_POSITIVE,
            this.getString(R.string.Button_OK)
        ) { dialog, which ->
            val hour = numberPicker.value
            // For example, picking 6 with spinner position 0 sets selectedHour to 6, sets
            // dayBefore to true and sets the label to "<day-before text> 6:00".
            val timeString = "$hour:00"
            selectedHour = hour
            dayBefore = pickedDayBefore
            try {
                var day = if (dayBefore) getString(R.string.day_before) else getString(R.string.not_day_before)
                btnAlarmTime!!.setText("$day $timeString")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        currentAlert.show()
    }


    /**
     * Checks only the shape of an address. The shape is one or more allowed characters, an @, then
     * dot-separated labels of letters, digits and hyphens. matches() needs the whole string to
     * fit, so "a@b" passes while "a b@c" fails, and no dot is required after the @.
     */
    class EmailValidator {
        companion object {
            @JvmStatic
            val EMAIL_REGEX = "^[a-zA-Z0-9.!#\$%&’*+\\/=?^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*\$"

            fun isEmailValid(email: String): Boolean {
                // The pattern is compiled anew on every call.
                val pattern = Regex(EMAIL_REGEX)
                return pattern.matches(email)
            }
        }
    }

    /**
     * Checks the email first, then the agreement, and stops at the first failure, so the user sees
     * one message at a time; it returns true only when both pass.
     */
    private fun checkMandatoryFields(): Boolean {
        if (!EmailValidator.isEmailValid(findViewById<AppCompatEditText>(R.id.emailAddress).text.toString())) {
            Toast.makeText(this, this.getString(R.string.ContainerEditClient_EmailIncorrect_Message), Toast.LENGTH_SHORT).show()
            return false
        } else if(!findViewById<CheckBox>(R.id.checkboxAgreement).isChecked) {
            val builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.agreement_title))
            builder.setMessage(getString(R.string.push_alternative_agreement_error_message))
            builder.setPositiveButton(getString(android.R.string.ok)) { dialog, which -> }
            builder.show()
            return false
        } else {
            return true
        }
    }

    /**
     * Builds the JSON body from the confirmed hour and day, the typed email, the selected town's
     * address id, consent 1, the device token and the area id of each saved trash type. It then
     * posts the body while a progress dialog blocks the screen.
     */
    private fun registerForEmailNotification() {

        // create json object to send to backend
        val jsonPost = JsonObject()

        // convert time
        var reminderTime = "$selectedHour:00"

        jsonPost.addProperty("email", findViewById<AppCompatEditText>(R.id.emailAddress).text.toString())

        var reminderDay = "0"
        // Inverse of dayBefore: true gives "0" and false gives "1".
        if (dayBefore) reminderDay = "0" else reminderDay = "1"

        jsonPost.addProperty("day", reminderDay)
        jsonPost.addProperty("time", reminderTime)
        // Without a selected town no address is sent, and the server refuses the registration.
        jsonPost.addProperty("address", ApplicationData.getSelectedTownData()?.addressId)
        // Sent as 1 because checkMandatoryFields has already required the agreement checkbox.
        jsonPost.addProperty("consent", 1)

        // get push registration id
        jsonPost.addProperty("device_token", Helper.getRegistrationId(this@EmailRegistrationActivity))

        // trash type ids
        val trashTypes = Helper.loadUserProfileTrashTypes(ApplicationData.getSelectedTownIndex())

        // add trash type id selection to json object
        val trash_ids = JsonArray()
        // One string entry per saved trash type, in stored order; with no saved types an empty
        // array is sent.
        for (ti in trashTypes.indices) {
            // add selected area ids
            trash_ids.add(trashTypes[ti].area_id.toString() + "")
        }
        jsonPost.add("area_ids", trash_ids)

        // show loading dialog
        val loadingDialog = ProgressDialog.show(this@EmailRegistrationActivity, this@EmailRegistrationActivity.getString(R.string.loading_data), "", true)
        // Not cancellable, so the user cannot leave the dialog while the request runs; the
        // callback dismisses it on both success and failure.
        loadingDialog.setCancelable(false)

        // POST registration data to server
        Ion.with(this@EmailRegistrationActivity)
            .load("https://backend.example/api/mail/register")
            .progressDialog(loadingDialog)
            .setJsonObjectBody(jsonPost)
            .asString()
            .withResponse()
            .setCallback { e, result ->

                // hide loading dialog
                loadingDialog.dismiss()

                // hide keyboard
                val view = this.currentFocus
                // currentFocus is null when no view has focus, so the keyboard is only hidden when
                // a focused view exists.
                if (view != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(view.windowToken, 0)
                }

                // display toast and reset the form if everything was ok
                if (e == null && result.headers.code() == 200) {
                    // Reached only with no exception and status 200; because && short-circuits,
                    // result is not read when e is set. Any other status goes to the error toast.
                    Toast.makeText(this@EmailRegistrationActivity, getString(R.string.email_reminder_set_up), Toast.LENGTH_SHORT).show()
                    // Clearing the email and the agreement means another send needs both filled in
                    // again, while the hour and day stay as chosen.
                    findViewById<AppCompatEditText>(R.id.emailAddress).setText(null)
                    findViewById<CheckBox>(R.id.checkboxAgreement).setChecked(false)
                }

                // connection error or refusal
                else {
                    // display toast
                    Toast.makeText(this@EmailRegistrationActivity, getString(R.string.email_reminder_set_up_error), Toast.LENGTH_SHORT)
                        .show()
                }
            }
    }

}
