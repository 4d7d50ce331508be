/*
 * Shows a form for chip ID, PIN and an optional name, and posts them as JSON, together with the
 * value from Helper.getRegistrationId, to a container-tracking endpoint. A progress dialog that
 * cannot be cancelled covers the request, and the callback dismisses it before anything else. The
 * callback then shows one of three results: the server's error messages in an alert, a generic
 * error toast, or a success toast. On success the chip ID is stored in the selected town's data
 * through ApplicationData. If the host activity is a MainActivity, it then switches to the
 * container-tracking view.
 */
package com.velrozo.muell.containertracking

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import com.velrozo.muell.ApplicationData
import com.velrozo.muell.MainActivity
import com.velrozo.muell.R
import com.velrozo.muell.datatypes.containerTracking.ApiError
import com.velrozo.muell.helper.Helper

class ContainerTrackingRegistrationFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The parent is null, so layout params declared on the XML root are not applied. The cast
        // assumes the root is a ViewGroup.
        val view = inflater.inflate(R.layout.activity_container_tracking_registration, null) as ViewGroup
        val button = view.findViewById<Button>(R.id.registerContainer)
        // The safe call means no listener is set if the layout lacks the button.
        button?.setOnClickListener { sendButtonClicked() }
        return view
    }

    private fun sendButtonClicked() {
        // This runs only from the button click, so the view exists and requireView does not throw
        // here.
        val chipId = requireView().findViewById<TextView>(R.id.chipid)
        val pinCode = requireView().findViewById<TextView>(R.id.pinCode)
        val containerName = requireView().findViewById<TextView>(R.id.containerName)

        // Only chip ID and PIN are required, and the name may be empty. The check tests length
        // only, so whitespace-only input passes.
        val allDataProvided =
            chipId.text.isNotEmpty() && pinCode.text.isNotEmpty()
        if (!allDataProvided) {
            Toast.makeText(
                requireContext(),
                getString(R.string.recyclables_fill_mandatory_fields_title),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val jsonBody = JsonObject()
        jsonBody.addProperty("chip_id", chipId.text.toString())
        jsonBody.addProperty("pin", pinCode.text.toString())
        jsonBody.addProperty("name", containerName.text.toString())
        jsonBody.addProperty(
            "token",
            Helper.getRegistrationId(requireContext())
        )

        val dialog =
            ProgressDialog.show(
                requireContext(),
                getString(R.string.loading_data),
                "",
                true
            )
        // The dialog cannot be cancelled, so the user cannot leave it before the callback
        // dismisses it.
        dialog.setCancelable(false)

        Ion.with(this)
            .load("https://api.example/api/container-tracking/attach-container")
            .progressDialog(dialog)
            .setJsonObjectBody(jsonBody)
            .asString()
            .withResponse()
            .setCallback { e, result ->
                dialog.dismiss()

                // Any exception counts as failure, and so does any status other than exactly 200,
                // including other 2xx codes.
                if (e != null || result.headers.code() != 200) {
                    // Errors are shown in an alert only if a body exists, parses as ApiError and
                    // has a non-empty error list.
                    if (result.result != null) {
                        // A body that is no ApiError, or without errors, falls through to the
                        // generic error toast below, as an empty error list does.
                        val apiError = runCatching { Gson().fromJson(result.result, ApiError::class.java) }.getOrNull()
                        if (apiError?.errors?.isNotEmpty() == true) {
                            // Messages are joined with a newline after each one. For example,
                            // ["Bad pin", "Unknown chip"] becomes "Bad pin\nUnknown chip\n".
                            var errorMsg = ""
                            for (err in apiError.errors!!) {
                                errorMsg += err
                                errorMsg += "\n"
                            }
                            with(AlertDialog.Builder(requireContext())) {
                                setTitle(requireContext().getString(R.string.DataLoadError_Message))
                                setMessage(errorMsg)
                                setNegativeButton(requireContext().getString(R.string.Button_OK)) { _, _ ->
                                    // User cancelled the dialog
                                }
                                val alertDialog = create()
                                alertDialog.show()
                            }
                            // Returning here keeps the generic error toast below from also
                            // showing.
                            return@setCallback
                        }
                    }
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.container_tracking_registration_error),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setCallback
                }

                Toast.makeText(
                    requireContext(),
                    getString(R.string.container_tracking_registration_success),
                    Toast.LENGTH_SHORT
                ).show()

                // The chip ID is read from the text view when the callback runs. It is set on the
                // selected town's data, which is then written back under the selected index before
                // navigation.
                val townData = ApplicationData.getSelectedTownData()
                townData.attachedContainerTrackingChipId = chipId.text.toString()
                ApplicationData.updateTownData(
                    ApplicationData.getSelectedTownIndex(),
                    townData
                )
                (activity as? MainActivity)?.showContainerTrackingFragment()
            }
    }

}
