/*
 * Twenty form labels are held in separate private fields, filled once through the constructor and
 * read through one getter per slot; with no setters, an instance keeps the labels it was built
 * with. There is no indexed access, so code that walks the form names each getter in turn, and
 * slot n always maps to getFieldn. The class stores whatever it is given and checks nothing, so a
 * Java null passes through as readily as the text "null".
 */
package za.co.solrovel.ofm.Competitions;

/**
 * The entry form of a competition: the label of each of its twenty fields, or "null" where the
 * competition has no such field.
 */
public class Fields {

    /**
     * The first slot; each later slot follows the same pattern, and the constructor accepts any
     * value for each.
     */
    private String field1;
    private String field2;
    private String field3;
    private String field4;
    private String field5;
    private String field6;
    private String field7;
    private String field8;
    private String field9;
    private String field10;
    private String field11;
    private String field12;
    private String field13;
    private String field14;
    private String field15;
    private String field16;
    private String field17;
    private String field18;
    private String field19;
    private String field20;

    /**
     * Parameters are positional and copied in order, field1 into field1 through field20 into
     * field20; since all twenty share the String type, swapping two arguments at a call site
     * silently swaps the labels.
     */
    public Fields(String field1, String field2, String field3, String field4, String field5, String field6, String field7, String field8, String field9, String field10, String field11, String field12, String field13, String field14, String field15, String field16, String field17, String field18, String field19, String field20) {
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
        this.field6 = field6;
        this.field7 = field7;
        this.field8 = field8;
        this.field9 = field9;
        this.field10 = field10;
        this.field11 = field11;
        this.field12 = field12;
        this.field13 = field13;
        this.field14 = field14;
        this.field15 = field15;
        this.field16 = field16;
        this.field17 = field17;
        this.field18 = field18;
        this.field19 = field19;
        this.field20 = field20;
    }

    public String getField1() {
        return field1;
    }

    public String getField2() {
        return field2;
    }

    public String getField3() {
        return field3;
    }

    public String getField4() {
        return field4;
    }

    public String getField5() {
        return field5;
    }

    public String getField6() {
        return field6;
    }

    public String getField7() {
        return field7;
    }

    public String getField8() {
        return field8;
    }

    public String getField9() {
        return field9;
    }

    public String getField10() {
        return field10;
    }

    public String getField11() {
        return field11;
    }

    public String getField12() {
        return field12;
    }

    public String getField13() {
        return field13;
    }

    public String getField14() {
        return field14;
    }

    public String getField15() {
        return field15;
    }

    public String getField16() {
        return field16;
    }

    public String getField17() {
        return field17;
    }

    public String getField18() {
        return field18;
    }

    public String getField19() {
        return field19;
    }

    public String getField20() {
        return field20;
    }
}
