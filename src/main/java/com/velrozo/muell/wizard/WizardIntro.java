/*
 * Shows the intro screen, where the user must accept an agreement before going on to town
 * selection. The start button handler first runs the Google Play Services check in Helper, then
 * requires the agreement checkbox to be ticked before opening the town selection step. If the box
 * is not ticked, it shows an error dialog instead.
 */
package com.velrozo.muell.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velrozo.muell.R;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.MuellAppCompatActivity;

public class WizardIntro extends MuellAppCompatActivity {

	private CheckBox checkboxAgreement;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);
		checkboxAgreement = (CheckBox)findViewById(R.id.checkboxAgreement);
		// Tapping the agreement text toggles the checkbox too, so the whole label works as a tap
		// target.
		findViewById(R.id.textAgreement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxAgreement.setChecked(!checkboxAgreement.isChecked());
			}
		});
		((TextView)findViewById(R.id.linkToAgreementInfos)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)findViewById(R.id.linkToAgreementInfos)).setText(Html.fromHtml(getResources().getString(R.string.agreement_link_text)));
	}
	
	/**
	 * Does nothing at all when the Play Services check fails.
	 */
	public void startNowButtonClicked(View view)
	{
		//Google Play Services availability check
		if(Helper.checkPlayServices(this))
		{
			if(checkboxAgreement.isChecked())
			{
				Intent intent = new Intent(this, WizardStep1_TownSelection.class);
				startActivity(intent);
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.agreement_title));
				builder.setMessage(getString(R.string.agreement_error_message));
				// OK only closes the dialog, so the user stays here to tick the box.
				builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {}
			       });
				builder.show();
			}
		}
	}
}
