/*
 * Holds one chart entry: its position, title, artist, image and song ID, all set by the
 * constructor. There are no setters, so an entry keeps its values, and a changed chart means
 * building new entries.
 */
package za.co.solrovel.ofm.OnAir;

/**
 * A song on a chart, at its position this week.
 */
public class ChartItem {

    private int position;
    private String title;
    private String artist;
    private String image;
    private int songId;

    public ChartItem(int position, String title, String artist, String image, int songId) {
        this.position = position;
        this.title = title;
        this.artist = artist;
        this.image = image;
        this.songId = songId;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getImage() {
        return image;
    }

    public int getSongId() {
        return songId;
    }
}
