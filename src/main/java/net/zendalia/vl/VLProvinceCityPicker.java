/*
 * Shows a two-wheel dialog for choosing a province and then one of its cities, read once from a
 * bundled text list. The data sits in two parallel static lists: the province at index i owns the
 * city array at index i. The wheels stay in step through setCities, which refills the city wheel
 * whenever the province wheel moves. encodeProvinceCity turns a pair into the single display
 * string.
 */
package net.zendalia.vl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a province and one of its cities from province_city.txt beside this class (a line each:
 * "province:city,city,..."). The dialog closes only through OK, so the listener always gets a
 * pick.
 */
public class VLProvinceCityPicker
{
	/**
	 * Called on the main thread from the OK click.
	 */
	public interface VLProvinceCityPickerListener
	{
		void onProvinceCityPick(String province, String city);
	}

	/**
	 * Stay null until load runs; afterwards they keep the same length and index order.
	 */
	private static List<String> sProvinces = null;
	private static List<String[]> sCities = null;

	/**
	 * The location as shown: "province city", one name when both are the same or one is empty,
	 * "" when both are empty.
	 */
	public static String encodeProvinceCity(String province, String city)
	{
		province = VLUtils.V(province);
		city = VLUtils.V(city);
		// ("Beijing","Beijing") gives "Beijing", ("","X") gives "X", and ("P","") skips this
		// branch and gives "P" below.
		if (province.length() == 0 || province.equals(city))
		{
			return city;
		}
		if (city.length() == 0)
		{
			return province;
		}
		return province + " " + city;
	}

	private static synchronized void load()
	{
		// Makes the loading happen only once; a failed read still stores what was read so far and
		// is not retried.
		if (sProvinces != null)
		{
			return;
		}
		List<String> provinces = new ArrayList<String>();
		List<String[]> cities = new ArrayList<String[]>();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(VLProvinceCityPicker.class.getResourceAsStream("province_city.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				int colon = line.indexOf(':');
				// Lines with no colon, or with the colon first, are skipped. "P:" gives one empty
				// city, because "".split(",") returns [""].
				if (colon > 0)
				{
					provinces.add(line.substring(0, colon));
					cities.add(line.substring(colon + 1).split(","));
				}
			}
			reader.close();
		}
		catch (IOException e)
		{
			VLDebug.logE("province_city.txt: %s", e);
		}
		sProvinces = provinces;
		sCities = cities;
	}

	/**
	 * Opens on the given province and city when the list holds them.
	 */
	public static void show(Activity activity, String title, String province, String city, final VLProvinceCityPickerListener listener)
	{
		load();
		final NumberPicker provincePicker = new NumberPicker(activity);
		final NumberPicker cityPicker = new NumberPicker(activity);
		provincePicker.setMinValue(0);
		provincePicker.setMaxValue(sProvinces.size() - 1);
		provincePicker.setDisplayedValues(sProvinces.toArray(new String[0]));
		provincePicker.setWrapSelectorWheel(false);
		// An unknown province gives indexOf -1, which becomes the first province.
		int provinceIndex = Math.max(0, sProvinces.indexOf(province));
		provincePicker.setValue(provinceIndex);
		setCities(cityPicker, provinceIndex);
		// With no match the city wheel stays on the first city; with duplicate names the last
		// match wins.
		for (int i = 0; i < sCities.get(provinceIndex).length; i++)
		{
			if (sCities.get(provinceIndex)[i].equals(city))
			{
				cityPicker.setValue(i);
			}
		}
		provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				// Changing province always jumps the city wheel back to that province's first
				// city.
				setCities(cityPicker, newVal);
			}
		});

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		layout.addView(provincePicker, params);
		// The second view gets a copy, so each wheel has its own params at equal weight and takes
		// half the width.
		layout.addView(cityPicker, new LinearLayout.LayoutParams(params));

		new AlertDialog.Builder(activity).setTitle(title).setView(layout).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The wheels' current values are read at click time, so the pick is
						// whatever the user left on screen.
						String[] cities = sCities.get(provincePicker.getValue());
						listener.onProvinceCityPick(sProvinces.get(provincePicker.getValue()), cities[cityPicker.getValue()]);
					}
				}).show();
	}

	private static void setCities(NumberPicker cityPicker, int provinceIndex)
	{
		String[] cities = sCities.get(provinceIndex);
		// The old names must go before the range shrinks below them.
		cityPicker.setDisplayedValues(null);
		cityPicker.setMinValue(0);
		cityPicker.setMaxValue(cities.length - 1);
		cityPicker.setDisplayedValues(cities);
		cityPicker.setWrapSelectorWheel(false);
		// Set after the new range so the value is valid for the new city list.
		cityPicker.setValue(0);
	}
}
