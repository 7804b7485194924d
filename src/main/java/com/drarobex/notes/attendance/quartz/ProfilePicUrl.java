/*
 * Holds an image URL and a thumbnail URL so Android can pass them between components in a Parcel.
 * writeToParcel writes the two strings, and CREATOR rebuilds an instance through the Parcel
 * constructor, which reads them back.
 */
package com.drarobex.notes.attendance.quartz;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfilePicUrl implements Parcelable {

	String imageUrl;
	String thumbnailUrl;
	
	public ProfilePicUrl(String imageUrl, String thumbnailUrl) {
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public ProfilePicUrl(Parcel source) {		
		readFromParcel(source);
	}

	/**
	 * Reads must follow the order writeToParcel writes: image URL first, then thumbnail. Swapping
	 * either side swaps the two values.
	 */
	public void readFromParcel(Parcel in) {
		imageUrl = in.readString();
		thumbnailUrl = in.readString();		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageUrl);
		dest.writeString(thumbnailUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<ProfilePicUrl> CREATOR = new Creator<ProfilePicUrl>() {
		public ProfilePicUrl createFromParcel(Parcel source) {
			return new ProfilePicUrl(source);
		}

		public ProfilePicUrl[] newArray(int size) {
			return new ProfilePicUrl[size];
		}
	};
	
	
}
