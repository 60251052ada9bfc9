package ma.music.NCS.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its url is an address, or an asset name relative to the playlist's
 * folder; it is also the track's key in the offline cache.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track the resource arrays name, by their lower-case names. */
	public enum TrackType {
		ASSET, URL, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType parse(String name) {
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** A network item, whose address can be shared. */
	public boolean isRemote() {
		return type == TrackType.URL || type == TrackType.STREAM;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file that can be downloaded to the offline cache. */
	public boolean isCacheable() {
		return type == TrackType.URL;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && url.equals(other.url);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
