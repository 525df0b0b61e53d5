/*
 * Holds one ad: its package, image URLs and decoded bitmap. HeliInitAd fills it in and puts it in
 * the cache list handed to the listener. Fields are public and can also be reached through the
 * accessors.
 */
package com.example.heliinteradlib;

import android.graphics.Bitmap;

public class InterItems {
	public Bitmap getApp_bmp() {
		return app_bmp;
	}
	public void setApp_bmp(Bitmap app_bmp) {
		this.app_bmp = app_bmp;
	}
	public String getBanner_package() {
		return banner_package;
	}
	
	public String getApp_img_native() {
		return app_img_native;
	}
	public void setApp_img_native(String app_img_native) {
		this.app_img_native = app_img_native;
	}
	public void setApp_img_icon(String app_img_icon) {
		this.app_img_icon = app_img_icon;
	}
	public void setBanner_package(String banner_package) {
		this.banner_package = banner_package;
	}
	public String getApp_name() {
		return app_name;
	}
	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}
	public String getApp_desc() {
		return app_desc;
	}
	public void setApp_desc(String app_desc) {
		this.app_desc = app_desc;
	}
	public String getApp_img() {
		return app_img;
	}
	public void setApp_img(String app_img) {
		this.app_img = app_img;
	}
	/**
	 * Only banner_package and the three image URLs are set by HeliInitAd; app_img_icon has a
	 * setter but no getter.
	 */
	public String banner_package,app_name,app_desc,app_img,app_img_icon,app_img_native;
	/**
	 * Set from Picasso's loaded image before the item is added to the cache. Every item in that
	 * list therefore has a bitmap.
	 */
	public Bitmap app_bmp;
}
