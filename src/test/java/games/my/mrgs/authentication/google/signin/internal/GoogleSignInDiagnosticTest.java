package games.my.mrgs.authentication.google.signin.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Constructor;

import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public class GoogleSignInDiagnosticTest {
    @Test
    public void reportFollowsParamsAndInitialization() throws Exception {
        // The integration check creates each module's report through its private constructor.
        Constructor<GoogleSignInDiagnostic> constructor = GoogleSignInDiagnostic.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        GoogleSignInDiagnostic diagnostic = constructor.newInstance();
        DiagnosticInfo report = diagnostic;

        assertEquals("MRGSAuthenticationGoogleSignIn{ empty }", report.getSettingsInfo());
        assertEquals("MRGSAuthenticationGoogleSignIn{\n\tisEnabled: false\n\tisInitialized: false\n}",
                report.getIntegrationResult());

        MRGSGoogleSignInParams params = MRGSGoogleSignInParams.init("client-1");
        diagnostic.setGoogleSignInParams(params);
        diagnostic.initialized();
        assertEquals(params.toString(), report.getSettingsInfo());
        assertEquals("MRGSAuthenticationGoogleSignIn{\n\tisEnabled: true\n\tisInitialized: true\n}",
                report.getIntegrationResult());
    }
}
