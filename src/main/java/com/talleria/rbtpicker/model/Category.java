package com.talleria.rbtpicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A mood or genre category with its tile image and its tone lists. Filled by Gson from
 * GetCustomCategories; listId is set by RbtApiFacade from the first list.
 */
public class Category implements Parcelable
{
	public String name;
	public int listId;
	public List<CategorySubList> lists;
	public String imageUrl;

	public Category()
	{
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match Category(Parcel). The lists go as a count (-1 for none) followed by
	 * the name and id of each list.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.name);
		out.writeInt(this.listId);
		out.writeString(this.imageUrl);
		if (this.lists == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(this.lists.size());
			for (CategorySubList subList : this.lists) {
				out.writeString(subList.listName);
				out.writeInt(subList.id);
			}
		}
	}

	public static final Parcelable.Creator<Category> CREATOR
			= new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

	public Category(Parcel in) {
		this.name = in.readString();
		this.listId = in.readInt();
		this.imageUrl = in.readString();
		int size = in.readInt();
		if (size >= 0) {
			this.lists = new ArrayList<CategorySubList>(size);
			for (int i = 0; i < size; i++) {
				CategorySubList subList = new CategorySubList();
				subList.listName = in.readString();
				subList.id = in.readInt();
				this.lists.add(subList);
			}
		}
	}
}
