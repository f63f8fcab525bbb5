package com.talleria.rbtpicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One home page banner: its image and the tone list it opens. Filled by Gson from GetAds.
 */
public class Banner implements Parcelable
{
	public String imageUrl;
	public String rbtListName;
	public int rbtListId;

	public Banner()
	{
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match Banner(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.imageUrl);
		out.writeString(this.rbtListName);
		out.writeInt(this.rbtListId);
	}

	public static final Parcelable.Creator<Banner> CREATOR
			= new Parcelable.Creator<Banner>() {
		public Banner createFromParcel(Parcel in) {
			return new Banner(in);
		}

		public Banner[] newArray(int size) {
			return new Banner[size];
		}
	};

	public Banner(Parcel in) {
		this.imageUrl = in.readString();
		this.rbtListName = in.readString();
		this.rbtListId = in.readInt();
	}
}
