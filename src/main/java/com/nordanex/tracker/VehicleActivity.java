/*
 * Lets the user pick one vehicle or activity type from radio buttons and returns the choice to the
 * caller. The incoming "vehicleType" extra preselects a button, and taps update the field. Leaving
 * by back or the up button puts the current code into the result intent with RESULT_OK. Both
 * switches use the same numeric codes, so a returned value preselects the same button when it is
 * passed back in.
 */
package com.nordanex.tracker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

public class VehicleActivity extends Activity
{

	/**
	 * Created in onCreate and reused, so updateResult only swaps its vehicleType extra.
	 */
	Intent returnIntent = null;
	/**
	 * Current selection code; 2 is the fallback when the caller passes nothing usable.
	 */
	int vehicleType = 2;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle);

		setupActionBar();

		View vRad;
		returnIntent = new Intent();

		Bundle bundle = getIntent().getExtras();

		// A missing key reads as 0. That matches no case and falls to the default, which gives 2.
		if (bundle != null)
			vehicleType = bundle.getInt("vehicleType");

		switch (vehicleType)
		{
			case 1:
				vRad = findViewById(R.id.radio_paraglider);
				break;

			case 2:
				vRad = findViewById(R.id.radio_fai1);
				break;

			case 4:
				vRad = findViewById(R.id.radio_fai5);
				break;

			case 8:
				vRad = findViewById(R.id.radio_glider);
				break;

			case 16:
				vRad = findViewById(R.id.radio_paramotor);
				break;

			case 32:
				vRad = findViewById(R.id.radio_trike);
				break;

			case 64:
				vRad = findViewById(R.id.radio_powered);
				break;

			case 128:
				vRad = findViewById(R.id.radio_balloon);
				break;

			case 16388:
				vRad = findViewById(R.id.radio_bike);
				break;

			case 16385:
				vRad = findViewById(R.id.radio_walk);
				break;

			case 16400:
				vRad = findViewById(R.id.radio_hike);
				break;

			case 16386:
				vRad = findViewById(R.id.radio_run);
				break;

			case 16401:
				vRad = findViewById(R.id.radio_cycle);
				break;

			case 16402:
				vRad = findViewById(R.id.radio_mountainbike);
				break;

			case 16403:
				vRad = findViewById(R.id.radio_motorcycle);
				break;

			case 17101:
				vRad = findViewById(R.id.radio_4x4);
				break;

			case 17100:
				vRad = findViewById(R.id.radio_car);
				break;

			case 16500:
				vRad = findViewById(R.id.radio_windsurf);
				break;

			case 16501:
				vRad = findViewById(R.id.radio_kitesurf);
				break;

			case 16502:
				vRad = findViewById(R.id.radio_sailing);
				break;

			case 16600:
				vRad = findViewById(R.id.radio_snowboard);
				break;

			case 16601:
				vRad = findViewById(R.id.radio_ski);
				break;

			case 16602:
				vRad = findViewById(R.id.radio_snowkite);
				break;

			default:
				/* Unknown type: fall back to FAI1 */
				vehicleType = 2;
				vRad = findViewById(R.id.radio_fai1);
				break;
		}

		// If the layout lacks the id, findViewById returns null and no button is checked, though
		// vehicleType keeps its value.
		if (vRad != null)
			((RadioButton) vRad).setChecked(true);

	}


	/**
	 * Records the tapped button's code only when that button ends up checked; an id not listed
	 * leaves vehicleType unchanged.
	 */
	public void onRadioButtonClicked(View view)
	{
		boolean checked = ((RadioButton) view).isChecked();

		switch (view.getId())
		{
			case R.id.radio_paraglider:
				if (checked)
					vehicleType = 1;
				break;

			case R.id.radio_fai1:
				if (checked)
					vehicleType = 2;
				break;

			case R.id.radio_fai5:
				if (checked)
					vehicleType = 4;
				break;

			case R.id.radio_glider:
				if (checked)
					vehicleType = 8;
				break;

			case R.id.radio_trike:
				if (checked)
					vehicleType = 32;
				break;

			case R.id.radio_paramotor:
				if (checked)
					vehicleType = 16;
				break;

			case R.id.radio_powered:
				if (checked)
					vehicleType = 64;
				break;

			case R.id.radio_balloon:
				if (checked)
					vehicleType = 128;
				break;

			case R.id.radio_bike:
				if (checked)
					vehicleType = 16388;
				break;

			case R.id.radio_walk:
				if (checked)
					vehicleType = 16385;
				break;

			case R.id.radio_run:
				if (checked)
					vehicleType = 16386;
				break;

			case R.id.radio_hike:
				if (checked)
					vehicleType = 16400;
				break;

			case R.id.radio_cycle:
				if (checked)
					vehicleType = 16401;
				break;

			case R.id.radio_mountainbike:
				if (checked)
					vehicleType = 16402;
				break;

			case R.id.radio_motorcycle:
				if (checked)
					vehicleType = 16403;
				break;

			case R.id.radio_4x4:
				if (checked)
					vehicleType = 17101;
				break;

			case R.id.radio_car:
				if (checked)
					vehicleType = 17100;
				break;

			case R.id.radio_windsurf:
				if (checked)
					vehicleType = 16500;
				break;

			case R.id.radio_kitesurf:
				if (checked)
					vehicleType = 16501;
				break;

			case R.id.radio_sailing:
				if (checked)
					vehicleType = 16502;
				break;

			case R.id.radio_snowboard:
				if (checked)
					vehicleType = 16600;
				break;

			case R.id.radio_ski:
				if (checked)
					vehicleType = 16601;
				break;

			case R.id.radio_snowkite:
				if (checked)
					vehicleType = 16602;
				break;
		}
	}


	/**
	 * Always reports RESULT_OK with the current code, even when the user changed nothing.
	 */
	private void updateResult()
	{
		if (returnIntent != null)
		{
			returnIntent.removeExtra("vehicleType");
			returnIntent.putExtra("vehicleType", vehicleType);
		}
		setResult(RESULT_OK, returnIntent);
	}


	@Override
	public void onBackPressed()
	{
		// The result has to be set before super.onBackPressed finishes the activity, because the
		// caller gets whatever result was set at finish time.
		updateResult();
		super.onBackPressed();
	}


	/**
	 * Set up the {@link android.app.ActionBar}, if one is present.
	 */
	private void setupActionBar()
	{
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vehicle, menu);
		return true;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// The up button acts like back: it stores the result and finishes, and returning true
			// skips the default handling.
			case android.R.id.home:
				updateResult();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
