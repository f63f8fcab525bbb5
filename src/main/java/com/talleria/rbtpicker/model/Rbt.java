/*
 * Ring-back tone record that can be copied, serialised and passed between Android components as a
 * Parcelable. Tones can be chained into a playlist through the previous and next links. Only eight
 * string fields cross a Parcel, so duration, album id, keyword, upload type, links and settings
 * are lost on the way, and settings come back as an empty list.
 */
package com.talleria.rbtpicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talleria.rbtpicker.modelwrapper.ToneSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Rbt implements Serializable, Parcelable
{
	public Rbt prevInPlayList;
	public Rbt nextInPlayList;
	public String largeAlbumCover;
	public Integer duration;
	public String toneName;
	public String singerName;
	public Integer albumId;
	public String mediumAlbumCover;
	public String toneId;
	public String smsKeyword;
	public String shareLink;
	public String xLargeAlbumCover;
	public String idForRE;
	public String smallAlbumCover;
	public String personID;
	public Integer uploadType;
	public List<ToneSetting> settings;

	public Rbt()
	{
		this.settings = new ArrayList<ToneSetting>();
	}

	/**
	 * Copies every field except the playlist links. The settings list is shared with the source,
	 * so changes to it show in both objects.
	 */
	public Rbt(Rbt other)
	{
		this.largeAlbumCover = other.largeAlbumCover;
		this.duration = other.duration;
		this.toneName = other.toneName;
		this.singerName = other.singerName;
		this.albumId = other.albumId;
		this.mediumAlbumCover = other.mediumAlbumCover;
		this.toneId = other.toneId;
		this.smsKeyword = other.smsKeyword;
		this.shareLink = other.shareLink;
		this.xLargeAlbumCover = other.xLargeAlbumCover;
		this.idForRE = other.idForRE;
		this.smallAlbumCover = other.smallAlbumCover;
		this.personID = other.personID;
		this.settings = other.settings;
		this.uploadType = other.uploadType;
	}


	@Override
	public String toString()
	{
		return "["+this.toneId+":"+this.toneName+":"+this.singerName+"]";
	}

	public String settingsToString()
	{
		StringBuilder sb = new StringBuilder();

		for(ToneSetting iset : settings)
		{
			sb.append(iset.toString());
			sb.append("\n");
		}

		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in the Parcel constructor, because fields are read
	 * back by position.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.largeAlbumCover);
		out.writeString(this.toneName);
		out.writeString(this.singerName);
		out.writeString(this.mediumAlbumCover);
		out.writeString(this.toneId);
		out.writeString(this.shareLink);
		out.writeString(this.xLargeAlbumCover);
		out.writeString(this.smallAlbumCover);

	}

	public static final Parcelable.Creator<Rbt> CREATOR
			= new Parcelable.Creator<Rbt>() {
		public Rbt createFromParcel(Parcel in) {
			return new Rbt(in);
		}

		public Rbt[] newArray(int size) {
			return new Rbt[size];
		}
	};

	/**
	 * Reads the strings in the order writeToParcel wrote them and starts settings empty.
	 */
	public Rbt(Parcel in) {
		this.largeAlbumCover = in.readString();
		this.toneName = in.readString();
		this.singerName = in.readString();
		this.mediumAlbumCover = in.readString();
		this.toneId = in.readString();
		this.shareLink = in.readString();
		this.xLargeAlbumCover = in.readString();
		this.smallAlbumCover = in.readString();
		this.settings = new ArrayList<ToneSetting>();
	}

}
