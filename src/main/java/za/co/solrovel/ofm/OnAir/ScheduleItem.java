/*
 * Holds one show entry from the schedule feed, with its fields kept exactly as received. The two
 * time getters convert "HH:mm:ss.SSS" strings to "HH:mm" on every call rather than storing the
 * shorter form. getDay builds a day label from the schedule type and heading, and it reads the
 * start time through getStartTime, so it compares against the shortened form. Setters overwrite
 * fields without any checks.
 */
package za.co.solrovel.ofm.OnAir;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("unused")
public class ScheduleItem {
    private String ImageUrl;
    private String ShowHeading;
    private String Presenter;
    private String StartTime;
    private String EndTime;
    /**
     * Read by getDay and by the fragments' filters: 0 for weekday shows, 1 for Saturday, 2 for
     * Sunday.
     */
    private int ScheduleType;
    private int BlogId;

    public ScheduleItem(String imageUrl, String showHeading, String presenter,
                        String startTime, String endTime, int scheduleType, int blogId) {

        this. ImageUrl = imageUrl;
        this. ShowHeading = showHeading;
        this. Presenter = presenter;
        this. StartTime = startTime;
        this. EndTime = endTime;
        this. ScheduleType = scheduleType;
        this. BlogId = blogId;

    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public String getShowHeading() {
        return ShowHeading;
    }

    public void setShowHeading(String showHeading) {
        ShowHeading = showHeading;
    }

    public String getPresenter() {
        return Presenter;
    }

    public void setPresenter(String presenter) {
        Presenter = presenter;
    }

    /**
     * Expects StartTime in "HH:mm:ss.SSS" form and returns hours and minutes only, e.g.
     * "14:30:00.000" gives "14:30". A time in another form is returned unchanged.
     */
    public String getStartTime() {
        DateFormat date = new SimpleDateFormat("HH:mm:ss.SSS");
        Date result = null;
        try {
            // Only ParseException is caught, so a null StartTime surfaces as an exception from
            // parse instead of falling back to the raw value.
            result = date.parse(StartTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // If the parse fails, result stays null and the time is shown as it came.
        return result == null ? StartTime : new SimpleDateFormat("HH:mm").format(result);
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getEndTime() {
        // Applies the same conversion as getStartTime to EndTime, so "16:00:00.000" gives "16:00"
        // and an unparsable value comes back unchanged.
        DateFormat date = new SimpleDateFormat("HH:mm:ss.SSS");
        Date result = null;
        try {
            result = date.parse(EndTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result == null ? EndTime : new SimpleDateFormat("HH:mm").format(result);
    }

    /**
     * Returns an empty string unless the item is a weekday show with one of two exact headings, so
     * Saturday and Sunday types always yield "". The recycler adapter reads "" as having no day
     * label.
     */
    public String getDay() {
        /*Possible Types
        Weekday = 0,
        Sat = 1,
        Sunday = 2
*/

        String day = "";

        if (getScheduleType() == 0) // if type is Weekdays
        {
            if (getShowHeading().equals("The Boom Box")) {
                day ="Friday";
            }

            // This check is separate from the Friday check above. Headings are compared exactly,
            // so any difference in case or spacing gives no label.
            if (getShowHeading().equals("A Touch of Thabang"))
            {
                // getStartTime has already cut the time to "HH:mm", so a start of "00:00:00.000"
                // becomes "00:00" here and the label stays empty, while "06:00:00.000" gets the
                // four-day label.
                if (!getStartTime().equals("00:00"))
                {
                    day ="Monday, Tuesday, Wednesday, Thursday";

                }
            }
        }
        else if (getScheduleType() == 1) // if type is Saturdays
        {

        }
        else //otherwise it is Sundays ( Type == 2 )
        {

        }

        return day;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    public int getScheduleType() {
        return ScheduleType;
    }

    public void setScheduleType(int scheduleType) {
        ScheduleType = scheduleType;
    }

    public int getBlogId() {
        return BlogId;
    }

    public void setBlogId(int blogId) {
        BlogId = blogId;
    }
}
