/*
 * Carries one media article with its podcasts between components as a Parcelable. writeToParcel
 * and the Parcel constructor must handle the same values in the same order and types. Adding a
 * field means adding it at the same position in both; otherwise every later value is read
 * misaligned. The podcast list is written as a typed list and rebuilt with Podcast.CREATOR.
 */
package za.co.solrovel.ofm.Media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Article implements Parcelable {
    /**
     * Android finds this field by its name, CREATOR, when it rebuilds an Article from a Parcel,
     * and uses newArray to build arrays of them.
     */
    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    private int articleID;
    private String heading;
    private String teaser;
    private String content;
    private String date;
    private String image;
    private String thumbnail;
    private ArrayList<Podcast> podcasts;

    protected Article(Parcel in) {
        articleID = in.readInt();
        heading = in.readString();
        teaser = in.readString();
        content = in.readString();
        date = in.readString();
        image = in.readString();
        thumbnail = in.readString();
        // A null list written by writeTypedList comes back as null here, and an empty list comes
        // back empty.
        podcasts = in.createTypedArrayList(Podcast.CREATOR);
    }

    public Article(int articleID, String heading, String teaser, String content, String date, String image, String thumbnail, ArrayList<Podcast> podcasts) {
        this.articleID = articleID;
        this.heading = heading;
        this.teaser = teaser;
        this.content = content;
        this.date = date;
        this.image = image;
        this.thumbnail = thumbnail;
        this.podcasts = podcasts;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(articleID);
        dest.writeString(heading);
        dest.writeString(teaser);
        dest.writeString(content);
        dest.writeString(date);
        dest.writeString(image);
        dest.writeString(thumbnail);
        dest.writeTypedList(podcasts);
    }

    public int getArticleID() {
        return articleID;
    }

    public String getHeading() {
        return heading;
    }

    public String getTeaser() {
        return teaser;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }

    /**
     * image is the only field that can change after construction.
     */
    public void setImage(String image) {
        this.image = image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public ArrayList<Podcast> getPodcasts() {
        return podcasts;
    }
}
