/*
 * Holds one competition with its ID, text, image and field list. The constructor parses tid from
 * text: "12" becomes 12, while a null or non-numeric value such as "12a" throws
 * NumberFormatException. The field list is kept and returned by reference, not copied.
 */
package za.co.solrovel.ofm.Competitions;

import java.util.ArrayList;

/**
 * A competition in the feed's older form, whose fields come as a list.
 */
public class Win {

    private int tid;
    private String heading;
    private String content;
    private String image;
    private ArrayList<Field> fields;

    public Win(String tid, String heading, String content, String image, ArrayList<Field> fields) {
        this.tid = Integer.parseInt(tid);
        this.heading = heading;
        this.content = content;
        this.image = image;
        this.fields = fields;
    }

    public int getTid() {
        return tid;
    }

    public String getHeading() {
        return heading;
    }

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    public ArrayList<Field> getFields() {
        return fields;
    }
}
