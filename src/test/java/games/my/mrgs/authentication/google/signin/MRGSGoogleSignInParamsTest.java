/*
 * Checks MRGSGoogleSignInParams: init refuses a null or empty client id, setters refuse null, and
 * new params default to TOKEN login with GAMES_SIGN_IN options. copy() gives an object that later
 * setter calls on the source leave unchanged.
 */
package games.my.mrgs.authentication.google.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MRGSGoogleSignInParamsTest {
    @Test
    public void initRefusesMissingClientId() {
        assertThrows(IllegalArgumentException.class, () -> MRGSGoogleSignInParams.init(null));
        assertThrows(IllegalArgumentException.class, () -> MRGSGoogleSignInParams.init(""));
    }

    @Test
    public void settersRefuseNullAndCopyIsIndependent() {
        MRGSGoogleSignInParams params = MRGSGoogleSignInParams.init("client-1");
        assertThrows(NullPointerException.class, () -> params.setSignInOptions(null));
        assertThrows(NullPointerException.class, () -> params.setLoginType(null));
        assertEquals(MRGSGoogleSignInParams.LoginType.TOKEN, params.getLoginType());

        // The copy is taken before the setters run, so its toString must still show TOKEN and
        // GAMES_SIGN_IN while the source shows the new values.
        MRGSGoogleSignInParams copy = params.copy();
        params.setLoginType(MRGSGoogleSignInParams.LoginType.SERVER_AUTH_CODE);
        params.setSignInOptions(MRGSGoogleSignInParams.SignInOptions.CREDENTIALS);
        assertNotSame(params, copy);
        assertEquals("MRGSGoogleSignInParams{clientId='client-1', loginType=TOKEN, signInOptions=GAMES_SIGN_IN}",
                copy.toString());
        assertEquals("MRGSGoogleSignInParams{clientId='client-1', loginType=SERVER_AUTH_CODE, signInOptions=CREDENTIALS}",
                params.toString());
    }
}
