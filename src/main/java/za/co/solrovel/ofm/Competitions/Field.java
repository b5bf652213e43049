/*
 * Holds one entry-form field's heading, required-field value and maximum length, and is
 * Serializable so that lists of it can be passed in intent extras.
 */
package za.co.solrovel.ofm.Competitions;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private String heading;
    private String requiredField;
    private int maxlength;

    /**
     * In this package, the card path passes an empty required-field value and 0, while the JSON
     * parser passes the server's values.
     */
    public Field(String heading, String requiredField, int maxlength) {
        setHeading(heading);
        setRequiredField(requiredField);
        setMaxlength(maxlength);
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getRequiredField() {
        return requiredField;
    }

    public void setRequiredField(String requiredField) {
        this.requiredField = requiredField;
    }

    public int getMaxlength() {
        return maxlength;
    }

    public void setMaxlength(int maxlength) {
        this.maxlength = maxlength;
    }
}
