/*
 * Loads one interstitial ad for the host app and reports it through HeliInterAdListener.
 * HeliLoadAd resets the per-request counters and calls getlocalbanner. That method either serves
 * the static cached list arrAdInter, fetches an ad from the server, or falls back to
 * getlocalbanner_random. Each ad's show count is kept in SharedPreferences under "heli_key_" plus
 * its package name, and ads for apps already installed on the device are skipped. AdClickNative
 * reports a click to the server and opens the store page for that package.
 */
package com.example.heliinteradlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HeliInitAd {
	
	
	
	/**
	 * Hold the fields of the most recent server response. Each response overwrites them, and the
	 * callbacks copy them into a new InterItems.
	 */
	String banner_package,app_name,app_desc,app_img,app_img_icon,app_img_native;
	
	/**
	 * Public and static, so every instance shares it. A successful fetch in getlocalbanner
	 * overwrites it with the server's refresh_rate; random fetches leave it unchanged.
	 */
	public static int REFRESH_RATE=5;
	/**
	 * Replaced on every HeliLoadAd call. It is used for preferences, installed-package checks,
	 * Picasso loads, Toasts and starting the store activity.
	 */
	Context context;
	
	/**
	 * Show count of the current ad as read from preferences. HeliLoadAd resets it to 0, so when an
	 * ad has no stored key the checks below see 0.
	 */
	private int heli_ad_view;
	/**
	 * Endpoint that returns the ad for the posted package name.
	 */
	String APIHBANNER = "https://adservice.example/inter_adservice/interad.php";
	/**
	 * Endpoint that returns a random ad; it is posted the package to move away from.
	 */
	String APIHBANNER_RANDOM="https://adservice.example/inter_adservice/interad_random.php";
	/**
	 * Endpoint that is told about a click on the posted package.
	 */
	String APIHCLICKCOUNT = "https://adservice.example/inter_adservice/updateclickcount_native.php";
	private HeliInterAdListener listener = null;
	// Picasso holds a Target only weakly: this keeps the one in flight until its image arrives.
	private Target target;
	// Random fetches in a row that returned an installed app; at RANDOM_TRIES the listener gets an error.
	private static final int RANDOM_TRIES = 10;
	private int random_tries;
	/**
	 * Static cache shared by all instances. Index 0 is the ad that gets checked and counted. The
	 * fetch path appends to this list, while the random path swaps in a fresh list holding just
	 * the new ad.
	 */
	public static ArrayList<InterItems> arrAdInter = new ArrayList<InterItems>();
	
    /**
     * Re-obtained at the start of getlocalbanner and getlocalbanner_random. The async callbacks
     * read these fields when they run, not when the request was sent.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

	public HeliInitAd(Context context)
	{
		this.context = context;
	}

	public void setHeliInterAdListener(HeliInterAdListener listener) {
		this.listener = listener;
	}



	/**
	 * Must be called to start loading. pkgname only reaches the server when the cache is empty;
	 * otherwise the cached ad decides what happens.
	 */
	public void HeliLoadAd(Context context, String pkgname) {
		
		heli_ad_view=0;
		random_tries=0;
		this.context = context;
		getlocalbanner(pkgname);
		
		
		
	}
	
	// Reuses the cached ad while it has been shown fewer than REFRESH_RATE times and is not installed;
	// otherwise asks for a random ad. With no cached ad, the ad is fetched from the server.
	public void getlocalbanner(String pkgname)
	{
		
		 sp = context.getSharedPreferences("heli_inter_prefs", Context.MODE_PRIVATE);
         editor = sp.edit();
         
         if(!arrAdInter.isEmpty())
         {
        	 if (sp.contains("heli_key_"+arrAdInter.get(0).getBanner_package()))
             {
             	heli_ad_view = sp.getInt("heli_key_"+arrAdInter.get(0).getBanner_package(), 0);
             	
             
             }
        	 
        	 // For example, with REFRESH_RATE 5 and a stored count of 4, the cached ad is shown
        	 // and its count becomes 5. On the next call 5 < 5 fails, so a random ad is requested
        	 // instead.
        	 if(heli_ad_view < REFRESH_RATE && !appInstalledOrNot(arrAdInter.get(0).getBanner_package()) )
        	 {
        		 // With no listener set, nothing is shown and the count is not changed.
        		 if (listener != null) 
     			{
     				
         			listener.onInterAdLoaded(arrAdInter);
         			
         			// A missing key is written as 0, so that first show goes uncounted. The next
         			// show reads 0 and stores 1.
         			if (sp.contains("heli_key_"+arrAdInter.get(0).getBanner_package()))
                     {
                     	heli_ad_view = sp.getInt("heli_key_"+arrAdInter.get(0).getBanner_package(), 0);
                     	heli_ad_view = heli_ad_view+1;
                        
                     	editor.putInt("heli_key_"+arrAdInter.get(0).getBanner_package(), heli_ad_view);
                        editor.commit();
                     }
                     else
                     {
                     	editor.putInt("heli_key_"+arrAdInter.get(0).getBanner_package(), 0);
                        editor.commit();
                     }
         			
         			
     			}
        	 }
        	 else
        	 {
        		 // The cached package is posted so that the random endpoint can return a different
        		 // ad.
        		 getlocalbanner_random(arrAdInter.get(0).getBanner_package());
        		 
        	 }
        	 
         }
         else
         {
             RequestParams rp = new RequestParams();
 			rp.put("packagename", pkgname);

 			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
 			asyncHttpClient.post(APIHBANNER, rp,
 					new JsonHttpResponseHandler() {
 						@Override
 						public void onStart() {
 							if (listener != null) 
 			    			{
 			        			listener.onInterAdReady("loading..");
 			    			}
 						}

 						@Override
 						public void onSuccess(int statusCode, Header[] headers,
 								final JSONObject response) {
 							try {
 								// A missing "status" key throws JSONException, which the catch
 								// below turns into onInterAdError.
 								int status = response.getInt("status");
 								if (status == 1) {
 									// Only the first entry is used. An empty array also throws
 									// JSONException and reaches the catch.
 									JSONObject interad = response.getJSONArray("interads")
 											.getJSONObject(0);

 									
 									banner_package = interad.getString("app_package");
 									app_name = interad.getString("app_name");
 									app_desc = interad.getString("app_desc");
 									app_img = interad.getString("app_img");
 									app_img_native = interad.getString("app_img_native");
 									app_img_icon = interad.getString("app_icon_anim");
 									REFRESH_RATE = interad.getInt("refresh_rate");
 									
 									final InterItems obj_InterItems = new InterItems();
 									
 								
 									// The stored count is read here and bumped once in onBitmapLoaded,
 									// after the ad is shown.
 									if (sp.contains("heli_key_"+banner_package))
 						            {
 						            	heli_ad_view = sp.getInt("heli_key_"+banner_package, 0);
 						            
 						            }
 						            else
 						            {
 						            	// A package seen for the first time starts at 0.
 						            	// heli_ad_view keeps its current value, which is 0 right
 						            	// after HeliLoadAd.
 						            	editor.putInt("heli_key_"+banner_package, 0);
 						                editor.commit();
 						            }
 									
 
 									
 									// A fresh ad that has already reached REFRESH_RATE, or whose
 									// app is installed, is not cached and is replaced by a random
 									// request.
 									if(heli_ad_view < REFRESH_RATE &&  !appInstalledOrNot(banner_package) )
 						        	 {
 									obj_InterItems.setBanner_package(banner_package);
 									obj_InterItems.setApp_img(app_img);
 									obj_InterItems.setApp_img_icon(app_img_icon);
 									obj_InterItems.setApp_img_native(app_img_native);
 									
 									// The ad enters the cache and reaches the listener only once
 									// its image has loaded. If the load fails, nothing is added
 									// and the listener gets an error.
 									Picasso.with(context)
									.load(app_img)
									.into(target = new Target(){

									  @Override
									  public void onBitmapLoaded(Bitmap bitmap,
											Picasso.LoadedFrom from) {
										
										obj_InterItems.setApp_bmp(bitmap);
										arrAdInter.add(obj_InterItems);
										
										 if (listener != null) 
									        {
									        	listener.onInterAdLoaded(arrAdInter);
									        	
									        	 // The key was written earlier in onSuccess when it
									        	 // was missing, so this branch normally runs. It
									        	 // increments the stored count by one for this
									        	 // display.
									        	 if (sp.contains("heli_key_"+arrAdInter.get(0).getBanner_package()))
									             {
									                	heli_ad_view = sp.getInt("heli_key_"+arrAdInter.get(0).getBanner_package(), 0);
									                	heli_ad_view = heli_ad_view+1;
									                   
									                	editor.putInt("heli_key_"+arrAdInter.get(0).getBanner_package(), heli_ad_view);
									                    editor.commit();
									            
									             }
									             else
									             {
									                	editor.putInt("heli_key_"+arrAdInter.get(0).getBanner_package(), heli_ad_view);
									                    editor.commit();
									             }
									        	
									        }
										
									}
        
									  @Override
									  public void onBitmapFailed(Drawable errorDrawable) 
									  {
										  if (listener != null) 
										  {
											  listener.onInterAdError("Inter Ad Image Load Failed");
										  }
									  }
        
									  @Override
									  public void onPrepareLoad(Drawable placeHolderDrawable) 
									  {
									  }
									  });
 									 
 									
 						        	 }
 						        	 else
 						        	 {
 						        		 // The server's ad package is posted as the one to avoid.
 						        		 getlocalbanner_random(banner_package);
 						        		 
 						        	 }

 								}
 								else
 								{
 									if (listener != null) 
 					    			{
 					        			listener.onInterAdError(response.getString("message"));
 					    			}
 								}
 							} catch (JSONException e) {
 								e.printStackTrace();
 								if (listener != null) 
 				    			{
 				        			listener.onInterAdError(e.getMessage());
 				    			}
 							}
 						}

 						// An HTTP failure reaches no listener callback, so the caller has seen
 						// only the onInterAdReady message from onStart.
 						@Override
 						public void onFailure(int statusCode, Header[] headers,
 								String res, Throwable t) {
 						}

 						@Override
 						public void onFinish() {
 						}
 					});
         }
		
	    
	}
	
	// Fetches a random ad other than exist_pkgname, retrying while the returned app is installed.
	public void getlocalbanner_random(String exist_pkgname)
	{
		       // Fetches are chained through the onSuccess retry below, and each one reuses these
		       // preference fields.
		       sp = context.getSharedPreferences("heli_inter_prefs", Context.MODE_PRIVATE);
               editor = sp.edit();
        
	           RequestParams rp = new RequestParams();
			   rp.put("packagename", exist_pkgname);
				
				AsyncHttpClient asyncHttpClient_random = new AsyncHttpClient();
				asyncHttpClient_random.post(APIHBANNER_RANDOM, rp,
						new JsonHttpResponseHandler() {
							@Override
							public void onStart() {
								if (listener != null) 
				    			{
				        			listener.onInterAdReady("loading in random..");
				    			}
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers,
									final JSONObject response) {
								try {
									int status = response.getInt("status");
									if (status == 1) {
										JSONObject interad = response.getJSONArray("interads")
												.getJSONObject(0);

										
										banner_package = interad.getString("app_package");
										app_name = interad.getString("app_name");
										app_desc = interad.getString("app_desc");
										app_img = interad.getString("app_img");
										app_img_native = interad.getString("app_img_native");
										app_img_icon = interad.getString("app_icon_anim");
										
										final InterItems obj_InterItems = new InterItems();

										// Example of the retry count: it starts at 0 after
										// HeliLoadAd. The first installed result makes it 1 (< 10)
										// and retries; the tenth makes it 10 and ends with an
										// error. Each retry excludes the package just returned,
										// not the original one. The counter is not reset on
										// success, only here or in HeliLoadAd.
										if(appInstalledOrNot(banner_package))
										{
											if(++random_tries < RANDOM_TRIES)
											{
												getlocalbanner_random(banner_package);
											}
											else
											{
												random_tries = 0;
												if (listener != null) 
												{
													listener.onInterAdError("No ad for an app that is not installed");
												}
											}
										}
										else
										{
										
										obj_InterItems.setBanner_package(banner_package);
										obj_InterItems.setApp_img(app_img);
										
										obj_InterItems.setApp_img_native(app_img_native);
										obj_InterItems.setApp_img_icon(app_img_icon);
										
										Picasso.with(context)
										.load(app_img)
										.into(target = new Target(){

										  @Override
										  public void onBitmapLoaded(Bitmap bitmap,
												Picasso.LoadedFrom from) {
											
											obj_InterItems.setApp_bmp(bitmap);
											// The cache is reset to hold only the new ad. A list
											// handed to a listener earlier keeps its ad but is no
											// longer the cached list.
											if(!arrAdInter.isEmpty())
											{
												arrAdInter = new ArrayList<InterItems>();
											}
											arrAdInter.add(obj_InterItems);
											 if (listener != null) 
       							             {
       							        	     listener.onInterAdLoaded(arrAdInter);
       							        	    
       							        	     // A random ad starts with a count of 0, so later
       							        	     // getlocalbanner calls can serve it from the cache
       							        	     // for up to REFRESH_RATE shows. Re-reading the key
       							        	     // therefore sets heli_ad_view to 0.
       							        	     editor.putInt("heli_key_"+arrAdInter.get(0).getBanner_package(), 0);
       								             editor.commit();
       								         
       								             heli_ad_view = sp.getInt("heli_key_"+arrAdInter.get(0).getBanner_package(), 0);
       							             }
											
										}
            
										  @Override
										  public void onBitmapFailed(Drawable errorDrawable) 
										  { 
											  // Unlike the fetch path, a failed image here also
											  // shows the user a Toast in addition to the listener
											  // error.
											  Toast.makeText(context, "Inter Ad Image Load Failed", Toast.LENGTH_LONG).show();
											  if (listener != null) 
											  {
												  listener.onInterAdError("Inter Ad Image Load Failed");
											  }
										  }
            
										  @Override
										  public void onPrepareLoad(Drawable placeHolderDrawable) 
										  {
										  }
										  });
										}

									}
									else
									{
										if (listener != null) 
						    			{
						        			listener.onInterAdError(response.getString("message"));
						    			}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									if (listener != null) 
					    			{
					        			listener.onInterAdError(e.getMessage());
					    			}
								}
							}

							// As with the first fetch, an HTTP failure sends nothing to the
							// listener.
							@Override
							public void onFailure(int statusCode, Header[] headers,
									String res, Throwable t) {
							}

							@Override
							public void onFinish() {
							}
						});
	
	}
	

	
	/**
	 * Returns true when PackageManager knows the package. NameNotFoundException is the only
	 * outcome treated as not installed.
	 */
	boolean appInstalledOrNot(String pkgname) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}

	
	/**
	 * The click is reported first, asynchronously, and the store is opened regardless of how that
	 * report turns out. If no activity handles the market scheme, the web details page is opened
	 * instead.
	 */
	public void AdClickNative(String app_pkg) {
		updateAdClick(app_pkg);
		
		try {
			context.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id="
							+ app_pkg)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ app_pkg)));
		}

	}
	
	/**
	 * The request's outcome is ignored because every handler is empty. A failed report changes
	 * nothing locally.
	 */
	private void updateAdClick(String pkgname) {
		RequestParams rp = new RequestParams();
		rp.put("packagename", pkgname);

		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.post(APIHCLICKCOUNT, rp,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							final JSONObject response) {
						
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String res, Throwable t) {
					}

					@Override
					public void onFinish() {
					}
				});
	}

	/**
	 * onInterAdReady fires when a request starts, onInterAdLoaded passes the cache list itself,
	 * and onInterAdError carries the server's message, or what failed.
	 */
	public interface HeliInterAdListener {
		public void onInterAdReady(String message);
		
		public void onInterAdLoaded(ArrayList<InterItems> interads);

		public void onInterAdError(String message);
	 }

}
