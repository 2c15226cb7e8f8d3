/* Stand-in for the LeanCloud SDK's AVException: an error code plus message.
   101 = class file missing, 107 = malformed JSON or I/O error. */
package com.avos.avoscloud;

public class AVException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int OBJECT_NOT_FOUND = 101;
    public static final int INVALID_JSON = 107;

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
