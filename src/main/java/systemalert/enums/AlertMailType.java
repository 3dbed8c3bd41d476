/*
 * Maps each alert mail kind to the int stored as an alert's mailType.
 */
package systemalert.enums;

public enum AlertMailType {
    GLOBAL_RATE_ALERT(1);

    public final int value;

    AlertMailType(int value) {
        this.value = value;
    }
}
