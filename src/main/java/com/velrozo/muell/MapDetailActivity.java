/*
 * Shows one point of interest of the selected town on a map, together with its name, description
 * and category names, and offers a route to it. onCreate finds the poi whose id arrived in the
 * intent extra "id", turns its type ids into names using the town's type list, fills the text
 * views and then requests the map asynchronously. onMapReady later styles the map, loads the
 * marker icon over the network and centres the camera. The found poi is kept in mPoi, which the
 * map callback, the menu and the route action all read. If the town data, the poi list or the poi
 * is missing, an error dialog closes the activity.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velrozo.muell.datatypes.poi.Poi;
import com.velrozo.muell.datatypes.poi.PoiType;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import java.util.ArrayList;

public class MapDetailActivity extends MuellAppCompatActivity implements OnMapReadyCallback {

	private GoogleMap mMap;
	private String id;

	private LocationManager locationManager;

	private Poi mPoi;

	private ArrayList<String> typesNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is compared with equals against each poi id, so a missing extra matches
		// nothing, leaves mPoi null and leads to the error dialog.
		id = getIntent().getStringExtra("id");
		typesNames = new ArrayList<String>();

		if (ApplicationData.getSelectedTownData() != null
				&& (ApplicationData.getSelectedTownData() == null || ApplicationData.getSelectedTownData().getPoi() != null)
				&& ApplicationData.getSelectedTownData().getPoi().getPoi() != null) {
			// Lookup selected poi
			for (Poi poi : ApplicationData.getSelectedTownData().getPoi().getPoi()) {
				// There is no break, so if several pois share the id, the last one in the list is
				// kept.
				if (poi.getId().equals(id)) {
					mPoi = poi;
				}
			}
			// Both the poi and the town's type list are needed for the name lookup below.
			// Returning here skips setContentView, so only the error dialog appears.
			if (mPoi == null || ApplicationData.getSelectedTownData().getPoi().getPoi_types() == null) {
				showError();
				return;
			}
			// Lookup all types of poi
			for (PoiType typeOfMyPoi : mPoi.getPoi_types()) {
				// This nested scan matches each of the poi's types to the town type with the same
				// id. A type id missing from the town list adds no name, and a town list holding
				// that id twice adds the name twice.
				for (PoiType townType : ApplicationData.getSelectedTownData().getPoi().getPoi_types()) {
					if (typeOfMyPoi.getId().equals(townType.getId())) {
						typesNames.add(townType.getName());
					}
				}
			}

			MapsInitializer.initialize(getApplicationContext());

			// Load the activity
			setContentView(R.layout.activity_map_detail);
			setupActionBar();

			((TextView) findViewById(R.id.textView1)).setText(Html.fromHtml(mPoi.getName()));

			TextView descriptionView = ((TextView) findViewById(R.id.textView2));
			String description = mPoi.getDescription();
			if (description != null)
			{
				// Raw line breaks are turned into HTML breaks because fromHtml collapses plain
				// newlines into spaces.
				description = description.replace("\n", "<br>");
				description = description.replace("\r\n", "<br>");

				// FROM_HTML_MODE_LEGACY matches the behaviour of the one-argument call below.
				int fromHtmlMode = Html.FROM_HTML_MODE_LEGACY;
				// The fromHtml overload with a mode flag exists only from API 24 (N). Older
				// devices use the single-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					descriptionView.setText(Html.fromHtml(description, fromHtmlMode));
				}
				else
				{
					descriptionView.setText(Html.fromHtml(description));
				}
				// LinkMovementMethod makes anchors in the description tappable.
				descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
			}
					
			((TextView) findViewById(R.id.textView2)).setMovementMethod(LinkMovementMethod.getInstance());

			LinearLayout layout = (LinearLayout) findViewById(R.id.list);

			TextView v = null;
			// Adds one plain TextView per resolved type name to the list container, in the order
			// the names were found.
			for (String typeName : typesNames) {
				v = new TextView(this);
				v.setText(typeName);
				v.setTextSize(14);
				layout.addView(v);
			}

			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			// Obtain the map from the MapFragment.
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

			// onMapReady runs later. mPoi is already set by then, because this point is only
			// reached after the lookup succeeded.
			mapFragment.getMapAsync(this);
		} else {
			showError();
		}
	}

	/**
	 * Called once the map is available: applies the night style if needed, adds the poi marker
	 * and moves the camera to the poi.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		if (Helper.isDarkModeOn(this.getApplicationContext())) {
			// Enable night mode
			MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night);
			mMap.setMapStyle(style);
		}

		AQuery aq = new AQuery(this);

		if (mPoi != null) {

			// The icon is fetched per poi type, and the marker is only added in the callback, so
			// it can appear after the camera move has started. Without a bitmap the icon is null
			// and the map uses its default marker.
			aq.ajax("https://assets.example/img/poi/" + mPoi.getType() + "@2x.png", Bitmap.class, 0, new AjaxCallback<Bitmap>() {
				@Override
				public void callback(String url, Bitmap bitmap, AjaxStatus status) {
					super.callback(url, bitmap, status);
					mMap.addMarker(
							new MarkerOptions().position(mPoi.getCoords()).title(mPoi.getName()).icon(bitmap == null ? null : BitmapDescriptorFactory.fromBitmap(bitmap))
									.position(mPoi.getCoords()));
				}
			});

			LatLng latlng = new LatLng(mPoi.getCoords().latitude, mPoi.getCoords().longitude);
			CameraPosition cameraPos = new CameraPosition.Builder().target(latlng).zoom(16).build();
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (mPoi != null) {
			// The route item is only offered when a poi was found, so the R.id.route case can read
			// mPoi.
			getMenuInflater().inflate(R.menu.map_detail, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			case R.id.route:
				// Builds a directions link of the form "lat,lng(name)", e.g.
				// daddr=48.1,11.5(Recycling yard), and hands it to any app that handles
				// ACTION_VIEW.
				String uri = "https://maps.google.com/maps?f=d&daddr=" + mPoi.getCoords().latitude + "," + mPoi.getCoords().longitude +
						"(" + mPoi.getName() + ")";

				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/***
	 * Helper to show an error message
	 */
	private void showError() {
		// Throw out an error message
		new AlertDialog.Builder(MapDetailActivity.this).setTitle(this
				.getResources().getString(R.string.error))
				.setMessage(this.getResources().getString(R.string.DataLoadError_Message))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming the dialog ends the activity, because without a poi there is
						// nothing to show.
						MapDetailActivity.this.finish();
					}
				}).show();
	}
}
