package com.solvivel.babbalrai;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * TEMPORARY stand-in (issue 6a) so SetRingtoneService compiles; the real AudioItem replaces it.
 */
public class AudioItem implements Parcelable
{
	public String title;
	public String url;
	public String description;

	public AudioItem()
	{
	}

	public boolean isAsset()
	{
		return (url != null) && !url.contains("://");
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(url);
		out.writeString(description);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.url = in.readString();
			item.description = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
