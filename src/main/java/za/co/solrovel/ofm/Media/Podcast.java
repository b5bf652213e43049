/*
 * Holds one podcast entry with three strings and lets it be passed between components as a
 * Parcelable.
 */
package za.co.solrovel.ofm.Media;

import android.os.Parcel;
import android.os.Parcelable;

public class Podcast implements Parcelable {
    /**
     * Android uses CREATOR to rebuild Podcast objects, and arrays of them, from a Parcel.
     */
    public static final Creator<Podcast> CREATOR = new Creator<Podcast>() {
        @Override
        public Podcast createFromParcel(Parcel in) {
            return new Podcast(in);
        }

        @Override
        public Podcast[] newArray(int size) {
            return new Podcast[size];
        }
    };

    public String heading;
    public String podcast;
    public String iono;

    /**
     * Reads the fields in the same order writeToParcel writes them; changing either order would
     * mix up the fields.
     */
    protected Podcast(Parcel in) {
        heading = in.readString();
        podcast = in.readString();
        iono = in.readString();
    }

    public Podcast(String heading, String podcast, String iono) {
        this.heading = heading;
        this.podcast = podcast;
        this.iono = iono;
    }

    @Override
    public int describeContents() {
        // Zero marks that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(heading);
        dest.writeString(podcast);
        dest.writeString(iono);
    }
}
