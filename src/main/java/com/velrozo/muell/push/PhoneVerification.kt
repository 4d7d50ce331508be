/*
 * Lets the user type an SMS PIN into four input boxes. Once all four are filled, it posts the PIN
 * to a notification endpoint together with the phone number, reminder hour and day passed in as
 * intent extras. Text watchers move focus forward when a box reaches one character and back when a
 * box is emptied, so the boxes act like one field. The confirm button checks the boxes and extras,
 * then registerForSMSNotification builds and sends the JSON body. On HTTP 200 the activity reports
 * a result and closes; otherwise it stays open for another try.
 */
package com.velrozo.muell.push

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import com.velrozo.muell.ApplicationData
import com.velrozo.muell.R
import com.velrozo.muell.helper.Helper
import com.velrozo.muell.helper.MuellAppCompatActivity

class PhoneVerification : MuellAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_code)
        title = getString(R.string.sms_pin_confirmation)
        initView()
    }

    private fun initView() {

        // Focus chain: each of the first three boxes advances on reaching one character, and boxes
        // 2 to 4 step back to the previous box when emptied.
        val tdtPinDigit1 = findViewById<TextInputEditText>(R.id.pinDigit1)
        val tdtPinDigit2 = findViewById<TextInputEditText>(R.id.pinDigit2)
        val tdtPinDigit3 = findViewById<TextInputEditText>(R.id.pinDigit3)
        val tdtPinDigit4 = findViewById<TextInputEditText>(R.id.pinDigit4)

        // The first box has no previous box, so it only moves focus forward.
        tdtPinDigit1.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s : CharSequence?, start : Int, before : Int, count : Int) {
                if (s.toString().length == 1)
                    tdtPinDigit2.requestFocus()
            }

            override fun afterTextChanged(s : Editable?) {
            }

            override fun beforeTextChanged(s : CharSequence?, start : Int, count : Int, after : Int) {
            }

        })

        tdtPinDigit2.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s : CharSequence?, start : Int, before : Int, count : Int) {
                if (s.toString().length == 1)
                    tdtPinDigit3.requestFocus()
                else if (s.toString().isEmpty())
                    tdtPinDigit1.requestFocus()
            }

            override fun afterTextChanged(s : Editable?) {
            }

            override fun beforeTextChanged(s : CharSequence?, start : Int, count : Int, after : Int) {
            }

        })

        tdtPinDigit3.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s : CharSequence?, start : Int, before : Int, count : Int) {
                if (s.toString().length == 1)
                    tdtPinDigit4.requestFocus()
                else if (s.toString().isEmpty())
                    tdtPinDigit2.requestFocus()
            }

            override fun afterTextChanged(s : Editable?) {
            }

            override fun beforeTextChanged(s : CharSequence?, start : Int, count : Int, after : Int) {
            }

        })

        // The last box only moves focus back; filling it keeps focus there for the confirm button.
        tdtPinDigit4.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s : CharSequence?, start : Int, before : Int, count : Int) {
                if (s.toString().isEmpty())
                    tdtPinDigit3.requestFocus()
            }

            override fun afterTextChanged(s : Editable?) {
            }

            override fun beforeTextChanged(s : CharSequence?, start : Int, count : Int, after : Int) {
            }

        })

        findViewById<Button>(R.id.confirmPin).setOnClickListener {

            // All four boxes must be non-empty; the !! assertions expect each field's text to be
            // non-null.
            if (tdtPinDigit1.text!!.isNotEmpty() && tdtPinDigit2.text!!.isNotEmpty() && tdtPinDigit3.text!!.isNotEmpty() && tdtPinDigit4.text!!.isNotEmpty()) {
                // -1 marks a missing hour extra, and a missing day extra reads as false, which
                // means not the day before.
                val selectedHour = intent.getIntExtra(PhoneVerificationConstants.EXTRA_SELECTED_HOUR, -1)
                val dayBefore = intent.getBooleanExtra(PhoneVerificationConstants.EXTRA_DAY_BEFORE, false)
                val phoneNumber = intent.getStringExtra(PhoneVerificationConstants.EXTRA_PHONE_NUMBER)

                // If the intent lacks the hour or the phone number, nothing is sent and no message
                // is shown.
                if(selectedHour != -1 && phoneNumber != null) {
                    // Joins the boxes in order, so 4, 0, 7 and 1 become "4071".
                    val pin = "${tdtPinDigit1.text}${tdtPinDigit2.text}${tdtPinDigit3.text}${tdtPinDigit4.text}"
                    registerForSMSNotification(pin, selectedHour, dayBefore, phoneNumber)
                }
            } else {
                Toast.makeText(this@PhoneVerification, getString(R.string.sms_confirm_complete_pin), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Register account for sending sms notification
     * @param pin: the received pin code
     * @param phoneNumber the users phone number
     */
    private fun registerForSMSNotification(pin : String, selectedHour : Int, dayBefore : Boolean, phoneNumber : String) {
        // create json object to send to backend
        val jsonPost = JsonObject()

        // convert time
        var reminderTime = "$selectedHour:00"

        jsonPost.addProperty("phone", phoneNumber)

        var reminderDay = "0"
        // Same mapping as the email form: the day before gives "0", otherwise "1".
        if (dayBefore) reminderDay = "0" else reminderDay = "1"

        jsonPost.addProperty("day", reminderDay)
        jsonPost.addProperty("time", reminderTime)
        // Requires a selected town; with none, the non-null assertion throws before anything is
        // sent.
        jsonPost.addProperty("address", ApplicationData.getSelectedTownData()!!.addressId)
        jsonPost.addProperty("pin", pin)

        // get push registration device_token
        jsonPost.addProperty("device_token", Helper.getRegistrationId(this@PhoneVerification))

        // trash type ids
        val trashTypes = Helper.loadUserProfileTrashTypes(ApplicationData.getSelectedTownIndex())

        // add trash type id selection to json object
        val trash_ids = JsonArray()
        // One string entry per saved trash type's area id, in stored order.
        for (ti in trashTypes.indices) {
            // add selected area ids
            trash_ids.add(trashTypes[ti].area_id.toString() + "")
        }
        jsonPost.add("area_ids", trash_ids)

        // show loading dialog
        val loadingDialog = ProgressDialog.show(this@PhoneVerification, this@PhoneVerification.getString(R.string.loading_data), "", true)
        // Not cancellable while the request runs; the callback dismisses it in every outcome.
        loadingDialog.setCancelable(false)

        // POST registration data to server
        Ion.with(this@PhoneVerification)
                .load("https://backend.example/api/add_notification")
                .progressDialog(loadingDialog)
                .setJsonObjectBody(jsonPost)
                .asString()
                .withResponse()
                .setCallback { e, result ->

                    // hide loading dialog
                    loadingDialog.dismiss()

                    // display toast if everything was ok and finish activity
                    if (e == null && result.headers.code() == 200) {
                        Toast.makeText(this@PhoneVerification, getString(R.string.sms_reminder_set_up), Toast.LENGTH_SHORT).show()
                        // Set only on success, after which finish() returns to the caller; a
                        // failed attempt leaves the PIN boxes filled for a retry.
                        setResult(PhoneVerificationConstants.RESULT_OK)
                        finish()
                    }

                    // connection error or refusal
                    else {
                        // display toast
                        Toast.makeText(this@PhoneVerification, getString(R.string.sms_reminder_set_up_error), Toast.LENGTH_SHORT).show()
                    }
                }
    }
}
