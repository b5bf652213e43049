/*
 * Holds one competition as read from an item of the competitions JSON array, with its nested
 * Fields object. CompetitionListFragment.parse builds it and passes lists of it to the recycler
 * adapter. Every value is stored as given, so startdate stays a raw string and is never parsed as
 * a date.
 */
package za.co.solrovel.ofm.Competitions;

public class Competition {

    private int TID;
    private String heading;
    private String content;
    private String startdate;
    private String Image;
    private String PageUrl;
    /**
     * This is a boxed Boolean with no setter, like PageUrl, so it is fixed at construction. parse
     * fills it from getBoolean, which yields a primitive, so items built there never hold null.
     */
    private Boolean IsCustom;
    private Fields Fields;

    public Competition(int TID, String heading, String content, String startdate, String image, String pageUrl, Boolean IsCustom, Fields Fields) {
        this.TID = TID;
        this.heading = heading;
        this.content = content;
        this.startdate = startdate;
        this.Image = image;
        this.PageUrl = pageUrl;
        this.IsCustom = IsCustom;
        this.Fields = Fields;
    }

    public int getTID() {
        return TID;
    }

    public void setTID(int TID) {
        this.TID = TID;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }


    public String getImage() {
        return Image;
    }

    public String getPageUrl() {
        return PageUrl;
    }

    public Boolean getIsCustom() {
        return IsCustom;
    }

    public void setImage(String image) {
        Image = image;
    }

    /**
     * The return type is written fully qualified because the field has the same simple name,
     * Fields, as its type.
     */
    public za.co.solrovel.ofm.Competitions.Fields getFields() {
        return Fields;
    }

    public void setFields(za.co.solrovel.ofm.Competitions.Fields fields) {
        Fields = fields;
    }
}
