/*
 * Shows a feedback form whose subject list is fetched for the selected town, cached in default
 * shared preferences under "Reasons", and read back from there. onActivityCreated warns when
 * offline and then calls loadData. The loadData callback stores the reasons and calls setupView,
 * which fills in the saved contact fields and wires the subject and send buttons. sendFeedback
 * checks the mandatory fields, the phone number and the mail pattern, then hands the values to
 * InternetHelper.InsertionFeedback. It then saves the contact fields and resets the subject and
 * comment. For AWS towns an extra consent block is shown and its checkbox becomes mandatory.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.datatypes.Reason;
import com.velrozo.muell.helper.ColorHelper;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.InternetHelper;
import com.velrozo.muell.helper.StringProvider;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;

public class FeedbackFragment extends Fragment {

    /**
     * Set in setupView; sendFeedback and initInputFields read it, so both rely on setupView having
     * run first.
     */
    private SharedPreferences preferences;

    /**
     * Holds only the active reasons, in the same order as the dialog rows, so a dialog index maps
     * straight to an entry here.
     */
    private Reason[] reasons;
    private AppCompatEditText buttonReasonChooser;
    /**
     * -1 means no subject is chosen, and sendFeedback rejects the form while it holds that value.
     */
    private int selectedReasonIndex = -1;

    public FeedbackFragment() {
        //empty constructor
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_feedback_form, container, false);


        // Every link of the town chain is null-checked first. Only AWS towns get the consent
        // texts, the primary-coloured send button and the visible consent block; other towns keep
        // the layout defaults.
        if(ApplicationData.getSelectedTownData() != null && ApplicationData.getSelectedTownData().getTown() != null && ApplicationData.getSelectedTownData().getTown().isAWS()){
            LinearLayout aws = view.findViewById(R.id.llAwsDsgvo);

            ((TextView)view.findViewById(R.id.textAgreement)).setText(StringProvider.get(R.string.feedback_dsgvo));
            ((TextView)view.findViewById(R.id.feedbackIntroText)).setText(StringProvider.get(R.string.FeedbackView_HeaderTitles_Intro));
            ((TextView)view.findViewById(R.id.feedback_footer)).setText(StringProvider.get(R.string.feedback_footer));
            ((Button)view.findViewById(R.id.sendFeedbackButton)).setBackgroundColor(ColorHelper.getPrimaryColor(getActivity()));
            aws.setVisibility(View.VISIBLE);
        }

        // Kept as a field because the dialog callback and the reset after sending both change its
        // text and colour.
        buttonReasonChooser = view.findViewById(R.id.buttonReasonChooser);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog only informs and nothing waits on it; loadData still runs, so an offline
        // start usually ends in the loading-error dialog from its callback.
        if (!Helper.isOnline(getActivity())) {
            // Building alert message
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getString(R.string.no_internet_title));
            alertDialogBuilder.setMessage(getString(R.string.no_internet));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // Action for ok
                }
            });

            alertDialogBuilder.show();
        }
        loadData();
    }



    private void setupView() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        // Reads the list that loadData stored just before calling this method.
        Reason[] savedReasons = gson.fromJson(preferences.getString("Reasons", ""), Reason[].class);

        // loadData stores an empty array instead of null, so a successful reply does not bring
        // this branch back and start another fetch.
        if (savedReasons == null) {
            // Try to reload data again
            loadData();
            return;
        }
        // Runs only once reasons exist, so the saved name, phone, mail and street appear together
        // with a usable subject chooser.
        initInputFields();

        ArrayList<Reason> aktivReasons = new ArrayList<>();
        if (savedReasons != null) {
            for (Reason reason : savedReasons) {
                if (reason.isActive()) {
                    aktivReasons.add(reason);
                }
            }


            final ArrayList<String> reasonsStrings = new ArrayList<>();

            // Example: 5 saved reasons with 3 active give an array of length 3, and dialog rows
            // 0..2 match reasons[0..2].
            reasons = new Reason[aktivReasons.size()];
            for (int i = 0; i < reasons.length; i++) {

                reasons[i] = aktivReasons.get(i);
                reasonsStrings.add(aktivReasons.get(i).getName());
            }


            // The listener captures this call's name list; a later setupView replaces both the
            // list and the listener.
            buttonReasonChooser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showReasonChoiceDialog(reasonsStrings);
                }
            });

        }

        // Click send button
        getView().findViewById(R.id.sendFeedbackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback(view);
            }
        });
    }

    private void showReasonChoiceDialog(final ArrayList<String> reasonStrings) {
        new MaterialDialog.Builder(getActivity())
                .title("Betreff Deines Anliegens")
                .items(reasonStrings)
                .cancelable(true)
                .positiveText(R.string.Button_OK)

                .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        // Switches from the placeholder grey to the normal input colour;
                        // sendFeedback reverses this after sending.
                        buttonReasonChooser.setTextColor(getResources().getColor(R.color.input_text_color));
                        buttonReasonChooser.setText(reasonStrings.get(which));
                        // The index is into reasonStrings, which was built in the same order as
                        // reasons, so sendFeedback can use it on reasons directly.
                        selectedReasonIndex = which;

                        // Returning true lets the chosen row stay selected.
                        return true; // allow selection
                    }
                }).show();

    }

    private void loadData() {
        // Without a town id no request is made, so setupView never runs and the subject and send
        // buttons stay without listeners.
        if (ApplicationData.getSelectedTownData() != null && ApplicationData.getSelectedTownData().getTown() != null && ApplicationData.getSelectedTownData().getTown().getId() != null) {

            // Not cancelable, so the form can't be used before the reasons arrive; the callback
            // dismisses it first, on both success and failure.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading_data), "", true);
            progressDialog.setCancelable(false);

            Ion.with(this).load("https://service.example/api/feedback_reasons/" + ApplicationData.getSelectedTownData().getTown().getId())
                    .as(new TypeToken<JsonObject>() {
                    })
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();

                            // On failure the shared error dialog offers a retry through loadData
                            // or leaves the screen via back press.
                            if (e != null || result == null) {
                                Helper.showLoadingError(getActivity(), new LoadingErrorFunctions() {
                                    @Override
                                    public void reloadFunction() {
                                        loadData();
                                    }

                                    @Override
                                    public void cancelFunction() {
                                        getActivity().onBackPressed();
                                    }
                                });
                                return;
                            } else {
                                Gson gson = new Gson();
                                // Reads the "feedback_reasons" array of the reply object; if the
                                // key is missing, Gson yields null here.
                                Reason[] jsonReasons = gson.fromJson(result.getAsJsonArray("feedback_reasons"), Reason[].class);

                                // Store feedback reasons to shared preferences
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                // This stored JSON is what setupView reads next. A reply without
                                // reasons is stored as an empty list, as null would load again.
                                editor.putString("Reasons", new Gson().toJson(jsonReasons != null ? jsonReasons : new Reason[0]));
                                // apply writes to disk later but updates the in-memory preferences
                                // at once, so setupView on the next line already sees the new
                                // list.
                                editor.apply();

                                setupView();
                            }
                        }
                    });
        }
    }

    private void sendFeedback(View v) {

        String name = ((AppCompatEditText) getView().findViewById(R.id.feedbackName)).getText().toString();
        String street = ((AppCompatEditText) getView().findViewById(R.id.feedbackAddress)).getText().toString();
        String number = ((AppCompatEditText) getView().findViewById(R.id.feedbackPhone)).getText().toString();
        String mail = ((AppCompatEditText) getView().findViewById(R.id.feedbackEmail)).getText().toString();
        String comment = ((AppCompatEditText) getView().findViewById(R.id.feedbackComment)).getText().toString();

        CheckBox agreementCheck = getView().findViewById(R.id.checkboxAgreement);

        // && binds tighter than ||, so the consent checkbox is mandatory only for AWS towns. The
        // street field is optional.
        if (TextUtils.isEmpty(name)
                || TextUtils.isEmpty(number)
                || TextUtils.isEmpty(mail)
                || TextUtils.isEmpty(comment)
                || selectedReasonIndex == -1
                || ApplicationData.getSelectedTownData() != null && ApplicationData.getSelectedTownData().getTown() != null && ApplicationData.getSelectedTownData().getTown().isAWS() && !agreementCheck.isChecked()
                ) {
            // One message covers every missing field; nothing is sent.
            Toast.makeText(getActivity(), getString(R.string.FeedbackView_MandatoryFieldError_Message), Toast.LENGTH_SHORT).show();

        } else {


            try {

                // Numbers without an international prefix are read as Austrian; a number written
                // with a + prefix keeps its own country code.
                String regionId = "AT";

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(getActivity());

                io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, regionId);

                boolean isValid = phoneUtil.isValidNumber(phoneNumber);

                if (!isValid) {
                    Toast.makeText(getActivity(), getString(R.string.FeedbackView_Sent_CheckPhoneNumber_Msg), Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e) {
                // Parse failures land here and get the same message as a number that parses but is
                // invalid.
                System.err.println("NumberParseException was thrown: " + e.toString());
                Toast.makeText(getActivity(), getString(R.string.FeedbackView_Sent_CheckPhoneNumber_Msg), Toast.LENGTH_SHORT).show();
                return;
            }

//            Check if a real email was given
            if (TextUtils.isEmpty(mail) || !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                // Sending stops here; the other fields keep what was typed.
                Toast.makeText(getActivity(), getString(R.string.ContainerEditClient_EmailIncorrect_Message), Toast.LENGTH_SHORT).show();
                return;
            }


            String msg = ((AppCompatEditText) getView().findViewById(R.id.feedbackComment)).getText().toString();
            String reasonId = null;
            // reasons is filled by setupView, which also wires the chooser that sets
            // selectedReasonIndex.
            if (reasons != null) {
                reasonId = reasons[selectedReasonIndex].getId();
            }

            // Values are passed in the fixed order message, reason id, street, phone, name, mail.
            // The success toast below appears at once and does not wait for the task.
            new InternetHelper.InsertionFeedback().execute(new String[]{msg, reasonId, street, number, name, mail});


            Toast toast = Toast.makeText(getActivity(), getString(R.string.FeedbackView_Sent_Message), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // Save all input fields again to prefs
            SharedPreferences.Editor editor = preferences.edit();
            // Saved so that initInputFields can fill them in next time; the comment and the
            // subject are not kept.
            editor.putString("feedbackName", name);
            editor.putString("feedbackPhone", number);
            editor.putString("feedbackMail", mail);
            editor.putString("feedbackStreet", street);
            editor.apply();

            // Reset all input fields
            ((AppCompatEditText) getView().findViewById(R.id.feedbackComment)).setText("");

            // Restores the placeholder text and grey colour so the chooser looks unselected again,
            // matching the reset index.
            buttonReasonChooser.setText(getString(R.string.GCCustomSectionController_CellTitles_Subject));
            buttonReasonChooser.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_40));
            selectedReasonIndex = -1;
            // Refills the contact fields from the values just saved, so only the comment and
            // subject end up cleared.
            initInputFields();
        }
    }

    /**
     * Fills the four contact fields from preferences, or with empty text where nothing is saved;
     * preferences must already be set by setupView.
     */
    private void initInputFields() {
        ((AppCompatEditText) getView().findViewById(R.id.feedbackAddress)).setText(preferences.getString("feedbackStreet", ""));
        ((AppCompatEditText) getView().findViewById(R.id.feedbackPhone)).setText(preferences.getString("feedbackPhone", ""));
        ((AppCompatEditText) getView().findViewById(R.id.feedbackName)).setText(preferences.getString("feedbackName", ""));
        ((AppCompatEditText) getView().findViewById(R.id.feedbackEmail)).setText(preferences.getString("feedbackMail", ""));
    }

}
