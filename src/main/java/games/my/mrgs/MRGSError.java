/*
 * Carries an error code and its text to callbacks such as MRGSAuthentication.UserCallback.onError;
 * both fields are fixed at construction.
 */
package games.my.mrgs;

public class MRGSError {
    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }
}
