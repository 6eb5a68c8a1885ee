/*
 * Checks the report text of GoogleSignInDiagnostic obtained through MRGSIntegrationCheck. At first
 * the settings are empty and both flags are false; once params are set and initialized() is
 * called, the settings equal the params' toString and both flags are true.
 */
package games.my.mrgs.authentication.google.signin.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

public class GoogleSignInDiagnosticTest {
    @Test
    public void reportFollowsParamsAndInitialization() {
        GoogleSignInDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(GoogleSignInDiagnostic.class);
        assertEquals("MRGSAuthenticationGoogleSignIn{ empty }", diagnostic.getSettingsInfo());
        // The integration text is a brace block with one tab-indented flag per line.
        assertEquals("MRGSAuthenticationGoogleSignIn{\n\tisEnabled: false\n\tisInitialized: false\n}",
                diagnostic.getIntegrationResult());

        MRGSGoogleSignInParams params = MRGSGoogleSignInParams.init("client-1");
        diagnostic.setGoogleSignInParams(params);
        diagnostic.initialized();

        // The module records on its diagnostic; the report is read from a later request for the same module.
        DiagnosticInfo report = MRGSIntegrationCheck.getDiagnosticInfo(GoogleSignInDiagnostic.class);
        assertEquals(params.toString(), report.getSettingsInfo());
        assertEquals("MRGSAuthenticationGoogleSignIn{\n\tisEnabled: true\n\tisInitialized: true\n}",
                report.getIntegrationResult());
    }
}
