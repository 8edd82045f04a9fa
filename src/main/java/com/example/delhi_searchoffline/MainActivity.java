/*
 * Shows an offline street map with the device position and lets the user search a bundled
 * place-name database, listing matches by distance and pinning a chosen one on the map. On first
 * launch onCreate copies the SQLite database from assets into the app's data directory and a tile
 * archive into the osmdroid folder on external storage, then builds the start map with tiles from
 * disk only. The search menu item calls searchoffline, which swaps in the search layout; its
 * button queries the database and fills the parallel places, lat and lon arrays. A list click
 * passes them to addmap, which swaps the map layout back in, and leftStartMap makes back restart
 * the activity instead of closing it.
 */
package com.example.delhi_searchoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralradex.pune_searchoffline.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class MainActivity extends Activity{
	
	/**
	 * Tag for the log lines written by complain and alert.
	 */
	static final String TAG = "com.example.delhi_searchoffline";
	MapView mapView;
	private ScaleBarOverlay mScaleBarOverlay;
	String place;
	GeoPoint gpspoint;
	/**
	 * Origin for the distance calculation in searchoffline, taken from the GPS fix or the default
	 * coordinates.
	 */
	Double gpslat,gpslon;
	private Location gpslocation;
	private GPSTracker gpstracker;

	/**
	 * leftStartMap is 0 on a fresh start and set to 1 by search and addmap; cnt holds the match
	 * count of the last search and is later capped at 10 for markers.
	 */
	int leftStartMap=0,cnt;
	private String provider;
	String root;
	private InterstitialAd interstitial;
	/**
	 * Parallel arrays: index i in places, lat and lon describes the same row, and after sorting, i
	 * is also the list position.
	 */
	String[] places;
	Double[] lat,lon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Base path of external storage, used to build the osmdroid folder path below.
		root = Environment.getExternalStorageDirectory().toString();
		
		//copy offline place names database to application internal storage
			File dbfile= new File(getApplicationInfo().dataDir+"/pune.s3db");
			// The copy runs only when the file is missing, so later launches reuse the existing
			// database.
			if (dbfile.exists()){}
				else{
					try{
						FileOutputStream out = new FileOutputStream(dbfile);
						InputStream in = getAssets().open("pune.s3db");
						// Copies in 1 KB chunks until read returns -1 at the end of the asset.
						byte[] buf = new byte[1024];
					    int len;
					    while((len = in.read(buf))!=-1){
					        out.write(buf, 0, len);
					    }
					    in.close();
					    out.close();
						   } catch(IOException e) {dbfile.delete();}
				     }
				    
			//copy offline map zip file to external storage

		File f= new File(root+"/osmdroid/PUNE.zip");
		File f1= new File(root+"/osmdroid");
				// mkdirs creates the osmdroid folder and any missing parents before the archive is
				// written into it.
				if(!f1.exists()){
						f1.mkdirs();
					}
				// Same copy-once pattern as the database: an existing archive is kept, and a
				// failed copy removes the partial file.
				if(f.exists()){}
					else{
						  AssetManager assetManager = getAssets();

						  try {
							  FileOutputStream out = new FileOutputStream(root+"/osmdroid/PUNE.zip");
							  InputStream in = assetManager.open("PUNE.zip");
							  byte[] buf = new byte[1024];
							  int len;
							  while((len = in.read(buf))!=-1){
							         out.write(buf, 0, len);
							        }
							  in.close();
							  out.close();
							    		
						    }
						   catch (IOException e) {
						    	   e.printStackTrace();
						    	   f.delete();
						    }
					}

		    // MapView
		gpstracker = new GPSTracker(this);
		// The location is read before the layout is set because the code below decides the map
		// center and marker from it.
		gpslocation = gpstracker.getLocation();
	
		setContentView(R.layout.map);
		mapView=(MapView)findViewById(R.id.map1);
		
		mapView.setClickable(true);		
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		mapView.setBuiltInZoomControls(true);
		mapView.getController().setZoom(11);
		// With the network off, tiles can come only from the archive copied above.
		mapView.setUseDataConnection(false); //keeps the mapView from loading online tiles using network connection.
	
     //Add GPS point on MAP
        ArrayList <OverlayItem> mItems = new ArrayList<OverlayItem>();
    	
    	//Default map center
			
        mapView.getController().setCenter(new GeoPoint(18.529,73.869));
        // Default center and zoom 11 are used as they stand when there is no fix; a fix below
        // overrides them with its own center and zoom 14.
        mapView.getController().setZoom(11);
	     
		if(gpslocation != null)
		{   GeoPoint gPt1 = new GeoPoint(gpslocation.getLatitude(), gpslocation.getLongitude());
	 		Drawable gpsMarker  = this.getBaseContext().getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
	 	    OverlayItem gpsItem = new OverlayItem("GPS location", "GPS location", gPt1 );
	 	    gpsItem.setMarker(gpsMarker);
	 		mItems.add(gpsItem);
	 		
	        DefaultResourceProxyImpl defaultResourceProxyImpl = new DefaultResourceProxyImpl(getBaseContext());
	        // gpsMarker is also the overlay's default marker; the null listener means taps on
	        // items are not handled here.
	        ItemizedIconOverlay<OverlayItem> mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(mItems, gpsMarker, null, defaultResourceProxyImpl);
	        mapView.getOverlays().add(mMyLocationOverlay);
	        
	         
	        mapView.getController().setCenter(new GeoPoint(gpslocation.getLatitude(), gpslocation.getLongitude()));
	        mapView.getController().setZoom(14);
		}
        

        
		//Admob ads
		AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		Toast.makeText(getBaseContext(), "map loaded", Toast.LENGTH_SHORT).show();
		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Each branch that handles an item returns true below; any other id goes to the
		// superclass.
		if(item.getItemId() == R.id.menu_GPS){
			//Display GPS location
			gpstracker = new GPSTracker(MainActivity.this);
			// A new tracker replaces the one made in onCreate, so GPS OFF later stops this newer
			// instance.
			if(!gpstracker.isGPSEnabled){
  	            // Ask the user to enable GPS
  	            gpstracker.showSettingsAlert();
  	        }
	        gpslocation = gpstracker.getLocation();
  		    }
		else if(item.getItemId() == R.id.menu_GPS_OFF)
			{
			//stop GPS
			gpstracker.stopUsingGPS();
			}
		else if(item.getItemId() == R.id.menu_search)			//Searchoffline
			{
			searchoffline();
			// Marks that the start map was left, so back restarts the activity.
			leftStartMap=1;
			}

	        else {
	            return super.onOptionsItemSelected(item);
	        }
	        return true;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	protected boolean isRouteDisplayed() {
		return false;
	}

	
	public static void copyFdToFile(FileDescriptor src, File dst) throws IOException {
        // The input channel is opened first; if opening the output then throws, finally closes
        // only the input because outChannel is still null.
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try
        {
            outChannel = new FileOutputStream(dst).getChannel();
            // Transfers from position 0 up to the input channel's size into the destination file.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } 
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
	
	public void searchoffline(){
		
		// Replaces the map layout with the search layout; the mapView field still refers to the
		// old, no longer shown view.
		setContentView(R.layout.activity_main);
	
	    //Geocoding from Offline database			
	    final Button btnFind= (Button) findViewById(R.id.button1);
		btnFind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				EditText place1 = (EditText)findViewById(R.id.editText1);
				place= place1.getText().toString();
				
				// Each search reads the location afresh, so distances follow the device between
				// searches.
				gpslocation = gpstracker.getLocation();
		        if(gpslocation != null){
		        	gpslat = gpslocation.getLatitude();
		       		gpslon = gpslocation.getLongitude();
		       		gpspoint = new GeoPoint(gpslocation.getLatitude(), gpslocation.getLongitude());
		        	}
		        else{
		        	//Default location
		        	gpslat=18.529;
		        	gpslon= 73.869;
		        	gpspoint= new GeoPoint(18.529,73.869);        	
		        	Toast.makeText(getBaseContext(),"No GPS; Distances are from Default location",Toast.LENGTH_SHORT).show();
		        	}
		           
						
				// Query for results from the offline place names database
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getApplicationInfo().dataDir+"/pune.s3db",null);
				// Empty input runs no query, closes the database again and shows only a hint.
				if(!place.isEmpty()){
					String query= "SELECT placename,lat,lon FROM pune WHERE placename like ?";
					// The text is bound as a parameter and wrapped in % signs, so LIKE matches it
					// anywhere in placename.
					Cursor result = db.rawQuery(query,new String[]{"%"+place+"%"});
										
					cnt= result.getCount(); // count of records result
					
					Toast.makeText(getBaseContext(), cnt+" selections available",Toast.LENGTH_SHORT).show();
					
					// Arrays are sized from the cursor count so that every row gets one slot, and
					// an empty result gives zero-length arrays and an empty list.
					places= new String[cnt];// placeholders for place data for Addlistview
					Double[] ddis= new Double[cnt]; 
					lat= new Double[cnt];
					lon= new Double[cnt];
					
			//Get place details placename,lat,lon,distance from GPS location for all records from database
							
						int j=0;
				    	if (result.moveToFirst()){
						do {
							 places[j]= result.getString(0);
					       	        
					        float[] dist=new float[1];
							 
							  lat[j] =result.getDouble(1);
							  lon[j] =result.getDouble(2);
							  
							  GeoPoint gPt0 = new GeoPoint(lat[j],lon[j]);
							 gPt0.distanceTo(gpspoint);
							  
							  
					         // distanceBetween fills dist[0] with the straight-line distance in
					         // metres.
					         Location.distanceBetween(gpslat, gpslon, lat[j], lon[j], dist); // distance in metres
							  // Converts metres to km and scales by 1.5; for example, 2000 m gives
							  // 2.0 km and then 3.0.
							  ddis[j]=dist[0]*0.001*1.5;
							 DecimalFormat threeDForm = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US));
							 // Rounds to at most three decimals by formatting to a string with a
							 // '.' decimal point, whatever the device locale, and parsing it back.
							 // For example, 3.14159 becomes "3.142" and then 3.142; 3.0 becomes
							 // "3" and then 3.0.
							 ddis[j] = Double.valueOf(threeDForm.format(ddis[j]));
							 // The label carries the distance text, so the list shows it without a
							 // separate column; for example "Station,  3.0 km".
							 places[j] =places[j]+",  "+ddis[j].toString()+" km";
							j++;
						  
					    		} 
						while (result.moveToNext());
						 }
					    
				    	
				    	//Sorting nearest to farther algorithm for all places fetched
				    	for(int i=0;i<cnt;i++)
							for(int x=i+1;x<cnt;x++)
							{
							// Exchange sort by ascending distance: every pair (i, x) with i before
							// x is compared and swapped when out of order, and all four arrays are
							// swapped together so their indices stay aligned. For example,
							// distances 5, 2, 3 become 2, 5, 3 after i=0 and 2, 3, 5 after i=1.
							if(ddis[i]>ddis[x])
								{
								Double temp=ddis[x];
								ddis[x]=ddis[i];
								ddis[i]=temp; 
								
								Double tlat=lat[x];
								lat[x]=lat[i];
								lat[i]=tlat;
								
								Double tlon=lon[x];
								lon[x]=lon[i];
								lon[i]=tlon;
								
								String tplace=places[x];
								places[x]=places[i];
								places[i]=tplace;
								}
							}
    				   
					    //Set ListView and make it clickable
        				ListView listContent=(ListView)findViewById(R.id.listView1);        				 
						// The adapter shows the sorted places array in text1, so list position
						// equals array index.
						ArrayAdapter<String> adapter=new ArrayAdapter<String>(getBaseContext(),android.R.layout.simple_expandable_list_item_2,android.R.id.text1,places);
						listContent.setAdapter(adapter);
						
						db.close();
						
						listContent.setClickable(true);
						listContent.setOnItemClickListener(new AdapterView.OnItemClickListener() 
							{
						        // ListView Clicked item value
						        String  selitem ;
						          @Override
						          public void onItemClick(AdapterView<?> l, View v, int position, long id) 
						            {
						        	    // Code to display selected GPS location over map
	                          				   	       	                                   				    			    		
						                   // getting listitem value
						        		Object item=l.getItemAtPosition(position);
	                         			 // selitem is the clicked label and becomes the title of
	                         			 // every marker added below.
	                         			 selitem= item.toString();
						                    result.moveToPosition(position);
	                         			 	ArrayList <OverlayItem> mItems = new ArrayList<OverlayItem>();
						        	   		//Add Markers for the first (at most 10) places
						        	   		Drawable newMarker = getBaseContext().getResources().getDrawable(R.drawable.yellow_dot);
						        	   		
						        	   		// Writing the cap back to cnt keeps it at 10 for later
						        	   		// clicks on the same result list.
						        	   		if(cnt>10)
						        	   			{cnt=10;}
						        	   		 // Markers for the nearest entries, since the arrays
						        	   		 // are sorted by distance.
						        	   		 for (int i=0;i<cnt;i++)
					        	   	 				{   	
						        	   			 	Double tlat=lat[i];
						        	   	 			Double tlon=lon[i];
	                         			 			GeoPoint gPt0 = new GeoPoint(tlat,tlon);
	                         			 			OverlayItem olItem = new OverlayItem(selitem, selitem, gPt0 );        				
	  
					        	   	 				olItem.setMarker(newMarker);
					        	   	 				mItems.add(olItem);
					        	   	 				
					        	   				}
	        		            	    		      	
					        	   	 		//Add  marker for place mentioned.
					       	   	 				Double tlat=lat[position];
					       	   				
					       	   	 				// The clicked place gets one more marker; if it is
					       	   	 				// among the first ten it appears twice at the same
					       	   	 				// point.
					       	   	 				Double tlon=lon[position];
					       	   				GeoPoint gPt0 = new GeoPoint(tlat,tlon);
			        				              				    
					       	   				OverlayItem olItem = new OverlayItem(selitem, selitem, gPt0 );        				
					       	   	 
					       	   				olItem.setMarker(newMarker);
					       	   				mItems.add(olItem);
					       	   				
					       	        	// Switches to the map layout centered on the clicked place
					       	        	// with the collected markers.
					       	        	addmap(tlat,tlon,mItems,selitem,position,newMarker);
						            	    
	                        			  		leftStartMap=1;
						            	    
			        	   					//Displays a toast message 
					            	    Toast.makeText(getBaseContext(), places[position], Toast.LENGTH_LONG ).show();
						            }
						        }); //End of OnItemClickListener for AddlistView
					}		 // End of if for result fetch for offline database
						    else {
						    	db.close();
						    	Toast.makeText(getBaseContext(),"Please give place name and search",Toast.LENGTH_LONG).show();
						    }
						return;
			}	//Onclick of search button	
		});	// onClickListener for search button

		
	}
	 //Adds Map on click of place in List(Top 10)
	private  void addmap(Double clat,Double clon,ArrayList <OverlayItem> mItems,String selitem,int position,Drawable newMarker) 
	{
		// Replaces the search layout, so the MapView must be looked up again below.
		setContentView(R.layout.map);
	 	// create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");        
         // create ad request for the interstitial ad.
       AdRequest adRequest = new AdRequest.Builder().build();
       if(gpslocation != null){
    	   // The request carries the last known location only when a fix exists.
    	   adRequest = new AdRequest.Builder().setLocation(gpslocation).build();
       }
       // begin loading your interstitial ad.
        interstitial.loadAd(adRequest);
        // The ad is shown from onAdLoaded, once loading has finished.
        interstitial.setAdListener(new AdListener() {
        	public void onAdLoaded() {
        		displayInterstitial();
            } });
                
		// Rebuilt with the same offline settings as in onCreate, but zoomed to 14 around the
		// selected place.
		mapView=(MapView)findViewById(R.id.map1);
		mapView.setClickable(true);		
		mapView.setTileSource(TileSourceFactory.MAPNIK);			
		mapView.setBuiltInZoomControls(true);
		mapView.getController().setZoom(14);
		mapView.setUseDataConnection(false); //keeps the mapView from loading online tiles using network connection.
		 
		mapView.getController().setCenter(new GeoPoint(clat,clon));
		mapView.getController().setZoom(14);
		
		
		//add GPS location overlay on map
		if(gpslocation != null){
				GeoPoint gPt1 = new GeoPoint(gpslocation.getLatitude(), gpslocation.getLongitude());
				Drawable gpsMarker = this.getBaseContext().getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
				// The GPS marker goes into the same list as the place markers, so one overlay
				// draws them all.
				OverlayItem gpsItem = new OverlayItem(selitem, selitem, gPt1);
				gpsItem.setMarker(gpsMarker);
				mItems.add(gpsItem);		
				
				}
	
		//Adds overlay marker
		DefaultResourceProxyImpl defaultResourceProxyImpl = new DefaultResourceProxyImpl(getBaseContext());
		// newMarker is the default icon; items given their own marker, such as the GPS one, keep
		// it.
		ItemizedIconOverlay<OverlayItem> mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(mItems, newMarker, null, defaultResourceProxyImpl);
		mapView.getOverlays().add(mMyLocationOverlay);
		
		//Admob ads with location added
		AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adViewRequest = new AdRequest.Builder().build();
		if(gpslocation != null){
			adViewRequest= new AdRequest.Builder().setLocation(gpslocation).build();
			}
		adView.loadAd(adViewRequest);
		leftStartMap=1;
			
		// position indexes the sorted places array, so the toast shows the clicked label with its
		// distance.
		Toast.makeText(getBaseContext(), places[position], Toast.LENGTH_LONG ).show();
		return;
	}
	
	@Override
	public void onBackPressed(){
		// leftStartMap is 1 once the user has opened search or a result map. Back then restarts
		// this activity to return to the start map instead of leaving the app.
		if(leftStartMap==1){
			// Starts a fresh MainActivity and finishes this one, so onCreate runs again and
			// rebuilds the start map.
			Intent backPressedIntent = new Intent();
			backPressedIntent.setClass(getApplicationContext(), MainActivity.class);
	        startActivity(backPressedIntent);
	        finish();
			}
		else{
			// From the start map, an interstitial load is started and the activity finishes
			// straight after.
			interstitial = new InterstitialAd(this);
	        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");    
	        // create ad request for the interstitial ad.
	        AdRequest adRequest = new AdRequest.Builder().build();
	        if(gpslocation != null){
	    	      adRequest = new AdRequest.Builder().setLocation(gpslocation).build();
	        }
	        // begin loading your interstitial ad.
	        interstitial.loadAd(adRequest);
	        interstitial.setAdListener(new AdListener() {
	        public void onAdLoaded() {
	        	displayInterstitial();
	            } });
	         
			finish();
		}
		
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	

	public void displayInterstitial() {
		  // show is called only once the ad has loaded; otherwise the call does nothing.
		  if (interstitial.isLoaded()) {
		   interstitial.show();
		  }
		}

	@Override
	protected void onDestroy(){
		super.onDestroy();				
		
	}
	
	void complain(String message) {
		// Logs the message as an error and then shows it to the user through alert.
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// A null listener on the neutral button means OK just dismisses the dialog.
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
}
