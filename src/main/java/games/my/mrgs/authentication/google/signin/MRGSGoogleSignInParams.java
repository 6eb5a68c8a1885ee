package games.my.mrgs.authentication.google.signin;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * Contains params for sign-in as google user.
 */
public class MRGSGoogleSignInParams implements MRGSModuleParams {
    /**
     * Login type.
     */
    @Deprecated
    public enum LoginType {
        TOKEN,

        SERVER_AUTH_CODE,
    }

    /**
     * Sign-in option.
     */
    public enum SignInOptions {
        @Deprecated SIGN_IN,

        @Deprecated GAMES_SIGN_IN,

        CREDENTIALS,

        AUTHORIZE_CLIENT,
    }

    /**
     * Fixed at construction. It is checked for non-empty only in init(); the package-private
     * constructors skip that check.
     */
    private final String clientId;
    private LoginType loginType = LoginType.TOKEN;
    /**
     * Defaults to the deprecated GAMES_SIGN_IN until setSignInOptions is called.
     */
    private SignInOptions signInOptions = SignInOptions.GAMES_SIGN_IN;

    MRGSGoogleSignInParams(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Used by copy(). All fields are strings or enums, so copying the fields gives an independent
     * instance.
     */
    MRGSGoogleSignInParams(MRGSGoogleSignInParams params) {
        this.clientId = params.clientId;
        this.loginType = params.loginType;
        this.signInOptions = params.signInOptions;
    }

    /**
     * @param clientId Your OAuth 2.0 server client ID.
     * @return MRGSGoogleSignInParams
     */
    public static MRGSGoogleSignInParams init(String clientId) {
        // A null or empty clientId fails here, before any instance exists.
        Preconditions.checkStringNotEmpty(clientId, "GoogleSignIn clientId cannot be null or empty");
        return new MRGSGoogleSignInParams(clientId);
    }

    @Override
    public MRGSGoogleSignInParams copy() {
        return new MRGSGoogleSignInParams(this);
    }

    /**
     * @return Your OAuth 2.0 server client ID.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * @return Desired login type
     */
    public LoginType getLoginType() {
        return loginType;
    }

    /**
     * @return SignInOptions
     */
    public SignInOptions getSignInOptions() {
        return signInOptions;
    }

    /**
     * Set desired login type.
     * By default {@link LoginType#TOKEN} is used.
     *
     * @param loginType desired login type
     */
    @SuppressWarnings("SameParameterValue")
    public void setLoginType(LoginType loginType) {
        Preconditions.checkNotNull(loginType, "LoginType cannot be null");
        this.loginType = loginType;
    }

    /**
     * Set desired sign-in option.
     * By default {@link SignInOptions#GAMES_SIGN_IN} is used.
     *
     * @param signInOptions - desired sign-in option
     */
    public void setSignInOptions(SignInOptions signInOptions) {
        Preconditions.checkNotNull(signInOptions, "SignInOptions cannot be null");
        this.signInOptions = signInOptions;
    }

    @Override
    public String toString() {
        // The output includes clientId, and the diagnostic report uses this text as its settings
        // info.
        return "MRGSGoogleSignInParams{" +
                "clientId='" + clientId + '\''
                + ", loginType=" + loginType
                + ", signInOptions=" + signInOptions +
                '}';
    }
}
