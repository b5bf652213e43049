/*
 * Mutable holder for one now-playing entry: headings, image URLs, show and presenter names, a
 * stream URL, a main-stream flag and a song id. The constructor sets all nine fields, and each
 * field has a plain getter and setter with no validation or null checks.
 */
package za.co.solrovel.ofm.listenlive;

public class NowPlaying {

    private String Heading;
    private String Subheading;
    private String ImageUrl;
    private String Show;
    private String Presenter;
    private String ShowImage;
    private String StreamUrl;
    private boolean IsMainStream;
    private int SongId;

    /**
     * Seven of the parameters are Strings, so swapping two of them still compiles; callers must
     * pass them in exactly this order.
     */
    public NowPlaying(String heading, String subheading, String imageUrl, String show, String presenter, String showImage, String streamUrl, boolean isMainStream, int songId) {
        Heading = heading;
        Subheading = subheading;
        ImageUrl = imageUrl;
        Show = show;
        Presenter = presenter;
        ShowImage = showImage;
        StreamUrl = streamUrl;
        IsMainStream = isMainStream;
        SongId = songId;
    }

    public int getSongId() {
        return SongId;
    }

    /**
     * Stores the id as given; nothing here checks that it is unique or positive.
     */
    public void setSongId(int songId) {
        SongId = songId;
    }

    public String getHeading() {
        return Heading;
    }

    public void setHeading(String heading) {
        Heading = heading;
    }

    public String getSubheading() {
        return Subheading;
    }

    public void setSubheading(String subheading) {
        Subheading = subheading;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public String getShow() {
        return Show;
    }

    public void setShow(String show) {
        Show = show;
    }

    public String getPresenter() {
        return Presenter;
    }

    public void setPresenter(String presenter) {
        Presenter = presenter;
    }

    public String getShowImage() {
        return ShowImage;
    }

    public void setShowImage(String showImage) {
        ShowImage = showImage;
    }

    public String getStreamUrl() {
        return StreamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        StreamUrl = streamUrl;
    }

    /**
     * The boolean accessors are named isMainStream and setMainStream, while the field is
     * IsMainStream.
     */
    public boolean isMainStream() {
        return IsMainStream;
    }

    public void setMainStream(boolean mainStream) {
        IsMainStream = mainStream;
    }
}
