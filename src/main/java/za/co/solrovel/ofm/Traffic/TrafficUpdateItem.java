package za.co.solrovel.ofm.Traffic;

/**
 * One traffic update: what is happening, and where.
 */
public class TrafficUpdateItem {

    private String content;
    private String area;

    public TrafficUpdateItem(String content, String area) {
        this.content = content;
        this.area = area;
    }

    public String getContent() {
        return content;
    }

    public String getArea() {
        return area;
    }
}
