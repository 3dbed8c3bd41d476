/*
 * Outcome of a data-access call: a message, a success flag and a code, all set together through
 * setResult.
 */
package util;

import lombok.Getter;

@Getter
public class DAOResult {
    private String message;
    private boolean success;
    private int code;

    public void setResult(String message, boolean success, int code) {
        this.message = message;
        this.success = success;
        this.code = code;
    }
}
