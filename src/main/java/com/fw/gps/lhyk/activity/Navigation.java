/*
 * Offers a set of buttons, each running a nearby-place search for a keyword read from a string
 * resource and centred on the user's current position. onCreate picks a location source from the
 * stored map type. Type 1 uses the platform LocationManager and a Google Maps web search. Any
 * other value uses the Baidu LocationClient and Baidu Maps. onResume starts location updates and
 * onPause stops them, and each listener stores its first fix in a field and then stops its own
 * updates. openPlaceSearch reads that stored position when a button is tapped and opens either the
 * Baidu Maps app or the in-app Web activity with a search URL.
 */
package com.fw.gps.lhyk.activity;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;

import java.io.File;
import java.util.List;

public class Navigation extends BaseActivity
{

	/**
	 * Registered with the Baidu client in onCreate; it is the only writer of mapPoint, which the
	 * Baidu search branch requires.
	 */
	public BaiduLocationListener baiduLocationListener = new BaiduLocationListener();
	LocationClient locationClient;
	/**
	 * Latest Baidu fix in bd09ll coordinates, scaled to integer microdegrees. It stays null until
	 * the first callback, and while it is null Baidu searches are refused.
	 */
	private GeoPoint mapPoint; 
	/**
	 * Platform fix used by the Google search. It is seeded from getLastKnownLocation and replaced
	 * by gpsListener; when null, the search URL carries no position.
	 */
	private Location lastLocation;
	private LocationManager locationManager;
	/**
	 * Network provider if enabled, else GPS, else null. A null value skips both the last-known
	 * lookup and the update request in onResume.
	 */
	private String provider;

	/**
	 * Treats a package as installed when its private data directory exists; the result decides
	 * between launching the Baidu Maps app and opening the web page.
	 */
	private boolean isAppInstalled(String packageName)
	{
		return new File("/data/data/" + packageName).exists();
	}

	private void openPlaceSearch(String keyword)
	{
		String url;
		
		try
		{
			// Map type 1 goes to the Google branch; every other value depends on the Baidu fix.
			if (AppSettings.getInstance(this).getMapType() != 1)
			{
				// Without a Baidu fix there is nothing to centre the search on, so a toast asks
				// the user to wait and nothing opens.
				if (mapPoint == null)
				{
					Toast.makeText(this,"等待定位,请稍候再试",Toast.LENGTH_LONG).show();
					return;
				}
				
				Intent intent;
				// Both Baidu URLs turn microdegrees back into degrees: a latitude stored as
				// 39915000 becomes 39915000/1e6 = 39.915.
				if (isAppInstalled( "com.baidu.BaiduMap"))
				{	
					//在已安装百度地图的情况下使用百度地图客户端搜索
					url ="intent://map/place/search?query="+keyword+"&location="+mapPoint.getLatitudeE6()/1e6+","+mapPoint.getLongitudeE6()/1e6+"&coord_type=bd09ll&radius=1500&referer=Fw|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
					intent=Intent.getIntent(url);
				}
				else
				{	
					url="http://api.map.baidu.com/place/search?query="+keyword+"&location="+mapPoint.getLatitudeE6()/1e6+","+mapPoint.getLongitudeE6()/1e6+"&coord_type=bd09ll&radius=1500&output=html";
					intent = new Intent();
					intent.putExtra("url", url);
					intent.putExtra("title", keyword);
					intent.setClass(this,Web.class);
				}
				
				startActivity(intent);
			}
			else
			{
				// With no platform fix the search still opens, just without an @lat,lng,zoom
				// centre.
				if(lastLocation==null)
				{
					url="https://www.google.com/maps/search/"+keyword+"/";
				}
				else
				{
					// Appends the fix and a 13.5 zoom level, for example @22.5,114.05,13.5z.
					url="https://www.google.com/maps/search/"+keyword+"/@"+lastLocation.getLatitude()+","+lastLocation.getLongitude()+",13.5z";
				}
				
				Intent intent = new Intent();
				intent.putExtra("url", url);
				intent.putExtra("title", keyword);
				intent.setClass(this,Web.class);
				startActivity(intent);
			}
		}
		catch (Exception e)
		{
			// Any exception while building or launching the intent is only logged, so the tap then
			// has no visible effect.
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.navigation);

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		if (AppSettings.getInstance(this).getMapType() != 1)
		{
			try
			{
				// Privacy consent is set before the client is constructed.
				LocationClient.setAgreePrivacy(true);
				locationClient = new LocationClient(getApplicationContext());

				locationClient.registerLocationListener(baiduLocationListener);
				LocationClientOption option = new LocationClientOption();
				option.setOpenGps(true);
				option.setCoorType("bd09ll");
				// Asks for a fix every 10000 ms. The listener stops the client after the first
				// fix, and onResume starts it again.
				option.setScanSpan(10000);
				locationClient.setLocOption(option);
			}
			catch (Exception e)
			{	
				e.printStackTrace();
			}

		}
		else
		{
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);
			// Network is preferred over GPS when both are enabled. If neither is enabled, provider
			// stays null and lastLocation stays null, so Google searches carry no coordinates.
			if (providers.contains(LocationManager.NETWORK_PROVIDER))
			{
				provider = LocationManager.NETWORK_PROVIDER;
			}
			else if (providers.contains(LocationManager.GPS_PROVIDER))
			{
				provider = LocationManager.GPS_PROVIDER;
			}
			if (provider != null)
			{
				// getLastKnownLocation can return null; openPlaceSearch copes with that by leaving
				// the coordinates out.
				lastLocation = locationManager.getLastKnownLocation(provider);
			}
		}

		findViewById(R.id.btnNearOil).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Each button passes its own localized keyword to the shared search routine.
				openPlaceSearch(getResources().getString(R.string.nearoil));
			}
		});

		findViewById(R.id.btnNearBank).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				openPlaceSearch(getResources().getString(R.string.Bank));
			}
		});
		findViewById(R.id.btnNearPark).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{	
				openPlaceSearch(getResources().getString(R.string.DrivingPark));
			}

		});

		findViewById(R.id.btnHospital).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openPlaceSearch(getResources().getString(R.string.Hospital));
			}
		});

		findViewById(R.id.btnFood).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openPlaceSearch(getResources().getString(R.string.food));
			}
		});

		findViewById(R.id.btnShoppingMall).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openPlaceSearch(getResources().getString(R.string.shopping));
			}
		});
		
		findViewById(R.id.btnHotel).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openPlaceSearch(getResources().getString(R.string.hotel));
			}
		});
		
		findViewById(R.id.btnConvenience).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openPlaceSearch(getResources().getString(R.string.juhe));
			}
		});
		
		
		findViewById(R.id.btnCarService).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openPlaceSearch(getResources().getString(R.string.autoService));
			}
		});
	}

	public class BaiduLocationListener implements BDLocationListener
	{

		@Override
		public void onReceiveLocation(BDLocation location)
		{

			if (location == null)
				return;
			
			// Stores degrees as int microdegrees, truncating toward zero: 39.9151234 becomes
			// 39915123.
			mapPoint = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));

			Toast.makeText(Navigation.this, "定位完成", 3000).show();

			if (locationClient != null)
			{
				// One fix is enough, so the client is stopped until the next onResume.
				locationClient.stop();
			}
		}

	}

	/**
	 * Only onLocationChanged acts; the status and provider callbacks are empty.
	 */
	LocationListener gpsListener = new LocationListener()
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}

		@Override
		public void onProviderEnabled(String provider)
		{

		}

		@Override
		public void onProviderDisabled(String provider)
		{

		}

		@Override
		public void onLocationChanged(Location location)
		{
			lastLocation = location;
			Toast.makeText(Navigation.this, "定位完成", 3000).show();

			if (locationManager != null)
			{
				// Unregisters itself after the first fix, as the Baidu listener does.
				locationManager.removeUpdates(gpsListener);
			}
		}
	};

	@Override
	protected void onPause()
	{

		// Stops both sources while the screen is hidden; either may be null depending on which
		// branch onCreate took.
		if (locationClient != null)
		{
			locationClient.stop();
		}

		if (locationManager != null)
		{
			locationManager.removeUpdates(gpsListener);
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		if (locationClient != null)
		{
			locationClient.start();
		}

		if (locationManager != null && provider != null)
		{
			// Requests updates at most every 3000 ms or 1 m of movement; gpsListener drops them
			// after the first fix.
			locationManager.requestLocationUpdates(provider, 3000, 1, gpsListener);
		}

		super.onResume();
	}
}
