/*
 * Implements MRGSGoogleSignIn so that every call only logs that sign-in was not initialized.
 * Methods with a return value give null, false or the fixed social id. Methods that take a
 * callback never invoke it, so callers waiting on a callback get no answer.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class GoogleSignInFake extends MRGSGoogleSignIn {

    /**
     * The single message that every override logs at debug level.
     */
    private static final String ERROR_MESSAGE = "MRGSGoogleSignIn wasn't initialized.";

    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        printInitializationProblem();
        // Returns null, so callers must null-check the result before using it. getLeaderBoards
        // returns null in the same way.
        return null;
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        // The callback is neither called nor stored, so no token or error is ever delivered.
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        printInitializationProblem();
        return null;
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        // Returns the same social id that GoogleGamesAchievement reports, even though nothing was
        // initialized.
        return "google_sign_in";
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        // The synchronous check always answers false. The callback version below never answers at
        // all.
        return false;
    }

    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        MRGSLog.function();
        // None of the login overloads call the login callback, whichever activity or scopes are
        // passed.
        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // logout only logs. No account state exists here, so there is nothing to clear.
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        // The listener is dropped, so no external logout is ever reported to it.
        printInitializationProblem();
    }
}
