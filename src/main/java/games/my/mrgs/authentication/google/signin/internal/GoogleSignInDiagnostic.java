/*
 * Collects diagnostic state for Google sign-in and renders it as text. The module counts as
 * enabled exactly when params have been stored through setGoogleSignInParams, and as initialized
 * once initialized() has been called. The flag is never reset.
 */
package games.my.mrgs.authentication.google.signin.internal;

import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class GoogleSignInDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSAuthenticationGoogleSignIn";
    private boolean isGoogleSignInInitialized;
    MRGSGoogleSignInParams googleSignInParams;

    private GoogleSignInDiagnostic() {}

    @Override
    public String getIntegrationResult() {
        return TAG + "{\n" +
                "\tisEnabled: " + hasSettings() +
                "\n\tisInitialized: " + isGoogleSignInInitialized +
                "\n}";
    }

    @Override
    public String getSettingsInfo() {
        // Without params, this prints the tag followed by "{ empty }". With params, it delegates
        // to their toString, which lists the client id, login type and sign-in options.
        return googleSignInParams != null ? googleSignInParams.toString() : TAG + "{ empty }";
    }

    @Override
    public boolean hasSettings() {
        return googleSignInParams != null;
    }

    public void initialized() {
        isGoogleSignInInitialized = true;
    }

    public void setGoogleSignInParams(MRGSGoogleSignInParams googleSignInParams) {
        this.googleSignInParams = googleSignInParams;
    }
}
