/*
 * Holds one app's listing data as public string fields plus a list of picture strings, and passes
 * it between Android components as a Parcelable. writeToParcel writes the eighteen string fields
 * and then the picture list in a fixed order. The Parcel constructor, reached through CREATOR,
 * reads them back in that same order, so adding or moving a field means changing both methods
 * together. getAppId and getRating turn the stored id and rating strings into numbers for callers.
 */
package com.caldevex.market.client.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppInfo implements Parcelable {
	public String app_id;
	public String app_icon;
	public String app_name;
	public String app_author;
	public String app_price;
	public String app_rated;
	public String app_rated_count;
	public String app_download_count;
	public String app_description;
	public String app_version;
	public String app_vcode;
	public String app_package;
	public String app_file_size;
	public String app_url;
	public String app_filename;
	public String app_comments_count;
	public String app_picture_count;
	public String app_filemd5;
	public ArrayList<String> app_pictures;

	/**
	 * Parses app_id as a decimal long. A null or non-numeric id makes Long.parseLong throw
	 * NumberFormatException, which is not caught here.
	 */
	public Long getAppId(){
		return Long.parseLong(app_id);
	}

	/**
	 * Never throws. A null app_rated (NullPointerException) or text such as "abc"
	 * (NumberFormatException) is caught and 0 is returned, while "4.5" gives 4.5f.
	 */
	public float getRating(){
		float rating = 0;
		try{
			rating = Float.valueOf(app_rated);
		}catch(Exception e){
		}
		return rating;
	}

	public AppInfo(){
	}

	/**
	 * Read order must match writeToParcel field for field; one mismatch shifts every later value
	 * into the wrong field.
	 */
	public AppInfo(Parcel source){
		app_id = source.readString();
		app_icon = source.readString();
		app_name = source.readString();
		app_author = source.readString();
		app_price = source.readString();
		app_rated = source.readString();
		app_rated_count = source.readString();
		app_download_count = source.readString();
		app_description = source.readString();
		app_version = source.readString();
		app_vcode = source.readString();
		app_package = source.readString();
		app_file_size = source.readString();
		app_url = source.readString();
		app_filename = source.readString();
		app_comments_count = source.readString();
		app_picture_count = source.readString();
		app_filemd5 = source.readString();
		// The list is created before readList because readList appends into an existing list;
		// String elements need no class loader, so null is passed.
		app_pictures = new ArrayList<String>();
		source.readList(app_pictures,null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(app_id);
		dest.writeString(app_icon);
		dest.writeString(app_name);
		dest.writeString(app_author);
		dest.writeString(app_price);
		dest.writeString(app_rated);
		dest.writeString(app_rated_count);
		dest.writeString(app_download_count);
		dest.writeString(app_description);
		dest.writeString(app_version);
		dest.writeString(app_vcode);
		dest.writeString(app_package);
		dest.writeString(app_file_size);
		dest.writeString(app_url);
		dest.writeString(app_filename);
		dest.writeString(app_comments_count);
		dest.writeString(app_picture_count);
		dest.writeString(app_filemd5);
		dest.writeList(app_pictures);
	}

	/**
	 * CREATOR is the static field Android looks up to rebuild an AppInfo from a Parcel, for
	 * example when it is read back out of an Intent extra.
	 */
	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>(){
		@Override
		public AppInfo[] newArray(int size){
			return null;
		}

		@Override
		public AppInfo createFromParcel(Parcel source){
			return new AppInfo(source);
		}
	};

	@Override
	public String toString() {
		return "AppInfo [app_id=" + app_id + ", app_icon=" + app_icon
				+ ", app_name=" + app_name + ", app_author=" + app_author
				+ ", app_price=" + app_price + ", app_rated=" + app_rated
				+ ", app_rated_count=" + app_rated_count
				+ ", app_download_count=" + app_download_count
				+ ", app_description=" + app_description + ", app_version="
				+ app_version + ", app_vcode=" + app_vcode + ", app_package="
				+ app_package + ", app_file_size=" + app_file_size
				+ ", app_url=" + app_url + ", app_filename=" + app_filename
				+ ", app_comments_count=" + app_comments_count
				+ ", app_picture_count=" + app_picture_count
				+ ", app_pictures=" + app_pictures + "]";
	}

}
