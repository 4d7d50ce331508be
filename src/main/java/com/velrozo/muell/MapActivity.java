/*
 * Shows the selected town's points of interest on a map, filtered by POI type. onCreate builds the
 * type flags from the launching intent and collects the type names, then asks the map fragment for
 * the map. onMapReady applies the night style in dark mode and places the filtered points with the
 * camera centred on them. Each marker is added only when its icon download answers. The types menu
 * opens a multi-choice dialog over the same checked array; pressing OK clears the map and redraws
 * without moving the camera. Tapping an info window opens the detail screen for the matching
 * point.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velrozo.muell.datatypes.poi.Poi;
import com.velrozo.muell.datatypes.poi.PoiType;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.MarkerComparator;
import com.velrozo.muell.helper.MuellAppCompatActivity;
import com.velrozo.muell.helper.StringProvider;

import java.util.ArrayList;

public class MapActivity extends MuellAppCompatActivity implements OnMapReadyCallback {

	/**
	 * Request code that ties the permission request in addMapPoints to onRequestPermissionsResult.
	 */
	private final int TAG_CODE_PERMISSION_LOCATION = 987;

	private ArrayList<String> typeNames;
	/**
	 * One slot per drawn point, replaced on each redraw; its identity lets icon callbacks from an
	 * earlier redraw recognise themselves.
	 */
	private MarkerOptions[] markers;
	private String[] ids;

	/**
	 * One flag per POI type, in the order of the town's type list; shared by the filter dialog and
	 * getFilteredPOI.
	 */
	private boolean[] checked;

	/**
	 * State of the neutral select-all toggle; it lasts across openings of the dialog.
	 */
	private boolean setAllTypes = false;

	private GoogleMap mMap;
	private LocationManager locationManager;

	/**
	 * The extra holds an index into the town's type list and narrows the first filter to that one
	 * type.
	 */
	public static final String EXTRA_SELECTED_CAT_INDEX = "EXTRA_SELECTED_CAT_INDEX";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_new);
		initData();
		setTitle(StringProvider.get(R.string.title_activity_map_new));

		setupActionBar();
	}

	private void initData() {
		try {
			// Must be set before the map is requested, because onMapReady filters with this array.
			this.checked = getCheckedTypes();

			typeNames = new ArrayList<>();

			for (PoiType type : ApplicationData.getSelectedTownData().getPoi().getPoi_types()) {
				typeNames.add(type.getName());
			}

			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

		} catch (Exception e) {
			e.printStackTrace();
			showLoadingError();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		if (googleMap == null) {
			return;
		}

		mMap = googleMap;

		if (Helper.isDarkModeOn(getApplicationContext())) {
			MapStyleOptions styleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night);
			mMap.setMapStyle(styleOptions);
		}

		// true centres the camera on the points; later redraws from the filter dialog pass false.
		addMapPoints(getFilteredPOI(checked), true);

	}


	private void addMapPoints(final Poi[] pois, boolean fitCameraToMarkers) {
		// Get LocationManager object from System Service LOCATION_SERVICE
		locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		Location userLocation = Helper.getLastBestLocation(MapActivity.this);

		try {
			// Without permission a request is made instead, and onRequestPermissionsResult enables
			// the location layer later; markers are still placed meanwhile.
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED && mMap != null) {

				mMap.setMyLocationEnabled(true);
			} else {

				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, TAG_CODE_PERMISSION_LOCATION);

			}

			// null from getFilteredPOI means the town has no points at all, while an empty array
			// means none match the checked types.
			if (pois == null) {
				showLoadingError();
				return;
			} else if (pois.length == 0) {
				Toast.makeText(this, getString(R.string.MapFragment_NoPOIs), Toast.LENGTH_LONG).show();
				return;
			}

			// Fresh arrays for each call, so callbacks from an earlier call can detect that the
			// field has moved on.
			ids = new String[pois.length];
			markers = new MarkerOptions[pois.length];

			double maxLongitude;
			double minLongitude;
			double maxLatitude;
			double minLatitude;
			double sumLongitude = 0;
			double sumLatitude = 0;
			int amount = 0;


			// Init maxLongitude with userPosition or first position, if userPosition unknown
			if (userLocation != null) {
				maxLongitude = userLocation.getLongitude();
				maxLatitude = userLocation.getLatitude();
				minLongitude = userLocation.getLongitude();
				minLatitude = userLocation.getLatitude();
			} else {
				maxLongitude = pois[0].getCoords().longitude;
				maxLatitude = pois[0].getCoords().latitude;
				minLongitude = pois[0].getCoords().longitude;
				minLatitude = pois[0].getCoords().latitude;
			}

			final AQuery aQuery = new AQuery(this);
			// This call's array; callbacks compare it with the field and drop icons that arrive
			// after a newer redraw.
			final MarkerOptions[] markerArray = markers;

			for(int i = 0; i < pois.length; i++) {
				final int markerIndex = i;

				// Sums are gathered only when fitting the camera; otherwise amount stays 0 and the
				// camera block below is skipped.
				if (fitCameraToMarkers) {

					sumLatitude = sumLatitude + pois[i].getCoords().latitude;
					sumLongitude = sumLongitude + pois[i].getCoords().longitude;
					amount++;

					// Get maxima and minima
					if (pois[i].getCoords().latitude < minLatitude) {
						minLatitude = pois[i].getCoords().latitude;
					}
					if (pois[i].getCoords().latitude > maxLatitude) {
						maxLatitude = pois[i].getCoords().latitude;
					}

					if (pois[i].getCoords().longitude < minLongitude) {
						minLongitude = pois[i].getCoords().longitude;
					}
					if (pois[i].getCoords().longitude > maxLongitude) {
						maxLongitude = pois[i].getCoords().longitude;
					}

				}


				// The same listener is set again on each pass; the last one set is the one that
				// stays active.
				if (mMap != null) {

					// Set a listener for marker click.
					mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

						@Override
						public void onInfoWindowClick(final Marker marker) {
							startDetail(marker);
						}
					});

				}

				// The icon is chosen by the point's type. Markers appear in the order the
				// downloads answer, not in list order.
				aQuery.ajax("https://service.example/img/poi/" + pois[i].getType() + "@2x.png", Bitmap.class, 0, new AjaxCallback<Bitmap>() {

					@Override
					public void callback(String url, Bitmap bm, AjaxStatus status) {
						super.callback(url, bm, status);
						// an icon of an earlier filter belongs to a cleared map
						if (markers != markerArray) {
							return;
						}
						// without an icon the marker keeps the map's default one
						markers[markerIndex] = new MarkerOptions().position(pois[markerIndex].getCoords()).title(pois[markerIndex].getName()).icon(bm == null ? null : BitmapDescriptorFactory.fromBitmap(bm)).position(pois[markerIndex].getCoords());
						if (mMap != null) {
							mMap.addMarker(markers[markerIndex]);
						}

					}
				});

				// Ids are filled at once, unlike markers, which fill in as icons arrive.
				ids[i] = pois[i].getId();

			}

			if (fitCameraToMarkers) {

				// Mean of all drawn points, e.g. two points at latitude 48.0 and 48.2 give 48.1;
				// amount is at least 1 because empty input returned earlier.
				LatLng mapCenter = new LatLng(sumLatitude / amount, sumLongitude / amount);
				// Animate the camera to the average position of all POIs with a zoom of 13.

				CameraPosition cameraPosition = new CameraPosition.Builder().target(mapCenter).zoom(13).build();
				if (mMap != null) {
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			showLoadingError();
		}
	}


	/**
	 * Returns one flag per type and also stores it in the field. With extra index 2 and 4 types
	 * the result is {false, false, true, false}; without the extra all are true.
	 */
	private boolean[] getCheckedTypes() {

		int selectedCategoryIndex = -1;
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_SELECTED_CAT_INDEX)) {
			selectedCategoryIndex = getIntent().getExtras().getInt(EXTRA_SELECTED_CAT_INDEX);
		}

		try {

			int size = ApplicationData.getSelectedTownData().getPoi().getPoi_types().size();
			checked = new boolean[size];

			for (int i = 0; i < checked.length; i++) {
				if (selectedCategoryIndex != -1) {
					checked[i] = (i == selectedCategoryIndex);
				} else {
					checked[i] = true;
				}

			}

			return checked;

		} catch (Exception e) {
			e.printStackTrace();
			showLoadingError();
			// An empty array makes getFilteredPOI match no points.
			return new boolean[0];
		}

	}

	private void showLoadingError() {
		Toast.makeText(this, getString(R.string.DataLoadError_Message), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case TAG_CODE_PERMISSION_LOCATION: {
				// Returns only when neither fine nor coarse location is granted; either one is
				// enough to enable the location layer.
				if (ActivityCompat.checkSelfPermission(MapActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MapActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				// Location permission was granted
				{
					if (mMap != null) {
						mMap.setMyLocationEnabled(true);
					}

				}

			}

		}

	}


	/**
	 * Matches by title against point names, then confirms with MarkerComparator; each confirmed
	 * point starts a detail screen with its id under "id".
	 */
	private void startDetail(Marker marker) {
		for (final Poi poi : ApplicationData.getSelectedTownData().getPoi().getPoi()) {
			if (marker.getTitle().equals(poi.getName())) {
				if (MarkerComparator.compare(poi, marker)) {
					Intent intent = new Intent(MapActivity.this, MapDetailActivity.class);
					intent.putExtra("id", poi.getId());
					startActivity(intent);
				}
			}
		}
	}

	private void setTypes() {

		if (typeNames != null) {
			String[] types = new String[(typeNames.size())];

			for (int i = 0; i < typeNames.size(); i++) {
				types[i] = typeNames.get(i);
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);

			// Passing checked shows the current filter, and the dialog edits the same array in
			// place.
			builder.setMultiChoiceItems(types, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (isChecked) {
						checked[which] = true;
					}

				}
			})
			.setNeutralButton(getString(R.string.map_select_all), null)
					.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							//Map has been initiated
							if (mMap != null) {
								// clear removes the old markers before the redraw; if mMap is null
								// the map is not ready yet and nothing happens.
								mMap.clear();
								addMapPoints(getFilteredPOI(checked), false);
							}
						}
					});

			final AlertDialog dialog = builder.create();
			// The neutral button gets its own listener once the dialog is shown, so pressing it
			// does not close the dialog as a builder listener would.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface shownDialog) {
					Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ListView currentList = dialog.getListView();
							// Each press flips the toggle: the first press checks all types, the
							// next one clears them all.
							setAllTypes = !setAllTypes;

							for (int i = 0; i < currentList.getCount(); i++) {
								currentList.setItemChecked(i, setAllTypes);
								// Keeps the array in step with the list, because OK redraws from
								// the array.
								checked[i] = setAllTypes;
							}

							((Button) view).setText(setAllTypes ? getResources().getString(R.string.deselect_all_types) : getResources().getString(R.string.select_all_types));
						}
					});
				}
			});

			dialog.show();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's home arrow closes this screen.
			case android.R.id.home:
				finish();
				return true;
			case R.id.types:
				setTypes();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Matches checked types to filtered amount of corresponding POIs.
	 *
	 * @param checked boolean[] containing the currently checked types
	 * @return POIS which in their array of types have one of the checked ones.
	 */
	private Poi[] getFilteredPOI(boolean[] checked) {

		Poi[] res;

		// Returns null when the town has no points, after showing its own toast; addMapPoints then
		// also shows the load-error toast.
		if (ApplicationData.getSelectedTownData().getPoi().getPoi() == null || ApplicationData.getSelectedTownData().getPoi().getPoi().isEmpty()) {
			Toast.makeText(this, getString(R.string.MapFragment_NoPOIs), Toast.LENGTH_LONG).show();
			res = null;

		} else {
			ArrayList<Poi> fullList = new ArrayList<>();

			// Flag i selects type i of the town's list, matched by id. A point carrying two
			// checked types is added once per match, so it can appear twice.
			for (int i = 0; i < checked.length; i++) {
				if (checked[i]) {

					String type = ApplicationData.getSelectedTownData().getPoi().getPoi_types().get(i).getId();

					for (Poi onePoi : ApplicationData.getSelectedTownData().getPoi().getPoi()) {
						for (PoiType poiType : onePoi.getPoi_types()) {
							if (poiType.getId().equals(type)) {
								fullList.add(onePoi);
							}
						}
					}
				}
			}

			res = new Poi[fullList.size()];
			res = fullList.toArray(res);
		}

		return res;
	}

}
