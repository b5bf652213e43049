/*
 * Holds eight values given as text, including the coordinates and the date, which are kept
 * unparsed, so any parsing or formatting falls to the code reading the getters. Every field is set
 * by the constructor; image is the only one that can be replaced afterwards, through setImage.
 */
package za.co.solrovel.ofm.Events;

/**
 * An event as read from the events feed.
 */
public class Event {

    private String heading;
    private String content;
    private String venue;
    private String latitude;
    private String longitude;
    private String image;
    private String thumbPath;
    private String date;

    public Event(String heading, String content, String venue, String latitude, String longitude, String image, String thumbPath, String date) {
        this.heading = heading;
        this.content = content;
        this.venue = venue;
        this.latitude = latitude;
        this.longitude = longitude;
        this.image = image;
        this.thumbPath = thumbPath;
        this.date = date;
    }

    public String getHeading() {
        return heading;
    }

    public String getContent() {
        return content;
    }

    public String getVenue() {
        return venue;
    }

    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
