/*
 * Mutable record of a song title, its artist, an integer like/neutral/dislike value and a show
 * flag. The constructor sets all four fields, and each has a matching getter and setter. Nothing
 * checks the range of the integer value.
 */
package za.co.solrovel.ofm.listenlive;

public class SongLikeDislike {

    private String song;
    private String artist;
    private int likeneutraldislike;
    private boolean show;

    public SongLikeDislike(String song, String artist, int likeneutraldislike, boolean show){
        this.song = song;
        this.artist = artist;
        this.likeneutraldislike = likeneutraldislike;
        this.show = show;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getLikeneutraldislike() {
        return likeneutraldislike;
    }

    public void setLikeneutraldislike(int likeneutraldislike) {
        this.likeneutraldislike = likeneutraldislike;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }


}
