/*
 * Holds a zero tag id constant; loading the class logs through Logger.
 */
package unnamed;

public abstract class AlarmTags {
    public static final int ALARM_TAG_ID;

    static {
        ALARM_TAG_ID = 0;
        Logger.error("Alarms");
    }
}
