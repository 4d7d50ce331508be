/*
 * Collects a feedback form (email, phone, comment) and posts it as JSON to the feedback endpoint
 * under BuildConfig.BASE_URL, together with a description of the selected town, address, trash
 * types, device and registration token. onCreate inflates the layout and wires the done button.
 * That button's listener checks the email and only then calls sendFeedback, which shows a blocking
 * progress dialog, sends the request with Ion and reports the outcome in an alert. On success,
 * confirming the alert clears the three input fields, and the action bar's home button closes the
 * activity.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.wizard.Trash;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends MuellAppCompatActivity {


	/**
	 * Tag for the error lines logged when sending fails.
	 */
	private final String TAG = "ContactActivity";
	
	/**
	 *
	 * @param savedInstanceState (Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added to the window, so this call
		// has to stay above setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    	setContentView(R.layout.activity_contact);
        
        // initComponent looks up fab_done by id, so it needs the layout set first; before
        // setContentView the lookup would find nothing.
        initComponent();
        setupActionBar();
    }
	
	/**
	 * initialisation of all necessary components. Set the variables to the view objects
	 * set the onClick listeners, etc...
	 */
  private void initComponent() {
	  findViewById(R.id.fab_done).setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
            EditText txtEmail = ((EditText) findViewById(R.id.feedback_mail));
            String email = txtEmail.getText().toString();
            // An address that fails the check stops here with a dialog whose OK button does
            // nothing, and no request is sent.
            if (Helper.isValidEmail(email) == false) {
              AlertDialog.Builder builder=new AlertDialog.Builder(ContactActivity.this);
              builder.setTitle(getString(R.string.ContainerEditClient_EmailIncorrect_Title));
              builder.setMessage(getString(R.string.ContainerEditClient_EmailIncorrect_Message));
              builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}});
              builder.show();
            } else {
              sendFeedback();
            }
    	  }
        }); 
	}

  /**
   * Function to send the users feedback to the server
   */
  private void sendFeedback()
  {
      // Every stored town contributes its id, not only the selected one, while the trash ids below
      // come only from the selected town's trash areas.
      List<TownData> townDataList = ApplicationData.getTowns();
      List<String> townIdList = new ArrayList<>();
      List<String> trashIdList = new ArrayList<>();

      // Read ids of all defined towns
      for ( TownData townData : townDataList )
      {
          townIdList.add(townData.getTown().getId());
      }

      // Read ids of all defined trash types
      List<Trash> trashList = ApplicationData.getSelectedTownData().getTrashAreas();
      for ( Trash trash : trashList )
      {
          trashIdList.add(trash.area_id);
      }

      // Read app version
      String build="";

      // If the package lookup fails, build stays the empty string and is still sent as the build
      // property.
      try {
          PackageManager manager = this.getPackageManager();
          PackageInfo info = manager.getPackageInfo(
                  this.getPackageName(), 0);
          build = info.versionName;
      } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
      }

      // Read user info
      String userInfo = "{"
          + "\"town_id\":"            + "\""  + ApplicationData.getSelectedTownData().getTown().getId()                + "\","
          + "\"town_name\":"          + "\""  + ApplicationData.getSelectedTownData().getTown().getName()              + "\","
          + "\"full_address\":"       + "\""  + ApplicationData.getSelectedTownData().getAddressDetails().full_address + "\","
          + "\"house_number_id\":"    + "\""  + ApplicationData.getSelectedTownData().getAddressId()                   + "\","
          + "\"street_id\":"          + "\""  + ApplicationData.getSelectedTownData().getStreetId()                    + "\","
          + "\"trash_ids\":"                  + trashIdList                                                             + ","
          + "\"towns\":"                      + townIdList                                                              + ","
          + "\"deviceName\":"         + "\""  + android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT         + "\","
          + "\"token\":"              + "\""  + Helper.getRegistrationId(this)                                         + "\""
      + "}";

      // The dialog is indeterminate and cannot be cancelled by the user; it is passed to Ion below
      // and dismissed first thing in the callback, whatever the outcome.
      final ProgressDialog loading = ProgressDialog.show(this, "", getString(R.string.loading_data), true);
      loading.setCancelable(false);

      // user_info is added as one JSON string, not a nested object; inside it, trash_ids and towns
      // come from List.toString, so ids appear as [12, 34] without quotes while the other values
      // are quoted.
      JsonObject data = new JsonObject();
      data.addProperty("build", build);
      data.addProperty("phone", ((EditText) findViewById(R.id.feedback_phone)).getText().toString());
      data.addProperty("user_info", userInfo);
      data.addProperty("feedback", ((EditText) findViewById(R.id.feedback_comment)).getText().toString());
      data.addProperty("town_id", ApplicationData.getSelectedTownData().getTown().getId());
      data.addProperty("email", ((EditText) findViewById(R.id.feedback_mail)).getText().toString());
      data.addProperty("variant", BuildConfig.FLAVOR);

      // The request is a POST with the JSON body; the response is read as a string together with
      // its headers so the status code can be checked in the callback.
      Ion.with(this)
              .load(BuildConfig.BASE_URL + "api/userfeedback")
              .progressDialog(loading)
              .setJsonObjectBody(data)
              .asString()
              .withResponse()
              .setCallback(new FutureCallback<Response<String>>() {
                  @Override
                  public void onCompleted(Exception e, Response<String> result) {
                      loading.dismiss();
                      // An exception, a missing result or any status other than 200 counts as
                      // failure; for example, a 201 response still shows the error dialog.
                      if (e != null || result == null || result.getHeaders().code() != 200) {
                          AlertDialog.Builder adb=new AlertDialog.Builder(ContactActivity.this);
                          adb.setTitle(getResources().getString(R.string.Contact_Sending_Error_Title));
                          adb.setMessage(getResources().getString(R.string.Contact_Sending_Error_Message));
                          adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  // do nothing
                              }
                          });

                          adb.show();

                          // result can be null on this path, so reading its headers may throw; the
                          // catch keeps the callback from failing after the error dialog is
                          // already shown.
                          try {
                              Log.e(TAG, result.getHeaders().code() + ", " + result.getResult());
                          } catch (Exception ex) {
                              ex.printStackTrace();
                          }
                          // The exception message is logged on its own because the line above only
                          // covers the response's code and body.
                          if (e != null) {
                              Log.e(TAG, "" + e.getMessage());
                          }
                      } else {
                          AlertDialog.Builder adb=new AlertDialog.Builder(ContactActivity.this);
                          adb.setTitle(getResources().getString(R.string.Contact_Sending_Success_Title));
                          adb.setMessage(getResources().getString(R.string.Contact_Sending_Success_Message));
                          adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                          {
                              // The fields are cleared only when the user presses OK on the
                              // success dialog.
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  ((EditText) findViewById(R.id.feedback_phone)).getText().clear();
                                  ((EditText) findViewById(R.id.feedback_mail)).getText().clear();
                                  ((EditText) findViewById(R.id.feedback_comment)).getText().clear();
                              }
                          });
                          adb.show();
                      }
                  }
              });
  }
	
  /**
   *
   * @param item (MenuItem)
   * @return boolean: set variable 'handle'
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	    // handle starts as true so the home case reports the event as consumed; any other item is
	    // passed to the superclass, whose answer is returned.
	    boolean handle = true;
  	  int id = item.getItemId();
  	  if (id == android.R.id.home){
  		  this.finish();
  	  }else{
  		  handle = super.onOptionsItemSelected(item);
  	  }
      return handle;
  }
}
