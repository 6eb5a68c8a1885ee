/*
 * Implements MRGS achievements over the Play Games AchievementsClient for the signed-in Google
 * account. Each public operation follows the same order: check its arguments are not null, fail
 * with notLoggedIn when there is no account, and fail with activityNotAttached when no current
 * activity exists. Only then does it build a client from that activity and account. Results arrive
 * through the callback, either from the task listener or right after the client call is issued.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

final class GoogleSignInAchievements implements MRGSAchievements {

    /**
     * Request code passed to startActivityForResult when the achievements screen is opened.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    /**
     * The account every client is built from. Its presence alone decides the logged-in state.
     */
    private final Optional<GoogleSignInAccount> signInAccount;
    private final Optional<Player> playerAccount;

    GoogleSignInAchievements(Optional<GoogleSignInAccount> signInAccount, Optional<Player> playerAccount) {
        this.signInAccount = signInAccount;
        this.playerAccount = playerAccount;
    }

    private AchievementsClient getAchievementsClient(Activity activity) {
        // Calls get() on the Optional without a check. Every caller runs the isNotLoggedIn check
        // first, so the account is present here.
        return Games.getAchievementsClient(activity, signInAccount.get());
    }

    /**
     * Counts as logged in when the sign-in account, which every client is built from, is present.
     */
    private boolean isNotLoggedIn() {
        return !signInAccount.isPresent();
    }

    @Override
    public void getList(boolean forceReload, MRGSAchievementListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");
        if (isNotLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // The activity is fetched per call, so each operation uses whatever activity is current at
        // that moment.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
        } else {
            getAchievementsClient(activity)
                    .load(forceReload)
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            callback.onError(AuthErrors.apiError("Couldn't get achievements."));
                            return;
                        }

                        AchievementBuffer buffer = task.getResult().get();
                        if (buffer == null) {
                            callback.onError(AuthErrors.apiError("AchievementBuffer is null."));
                            return;
                        }

                        // Each entry is frozen before being wrapped, so the wrappers stay usable
                        // after the buffer is released below.
                        List<MRGSAchievement> res = new ArrayList<>(buffer.getCount());
                        for (int i = 0; i < buffer.getCount(); i++) {
                            Achievement achievement = buffer.get(i);
                            res.add(new GoogleGamesAchievement(achievement.freeze()));
                        }
                        // The buffer is released only after all entries have been copied out, and
                        // before success is reported.
                        buffer.release();
                        callback.onSuccess(res);
                    });
        }
    }

    @Override
    public void increment(MRGSAchievement achievement, int step, MRGSAchievementCallback callback) {
        MRGSLog.function();
        increment(achievement.getAchievementId(), step, callback);
    }

    @Override
    public void increment(String achievementId, int step, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
        } else {
            // No listener is attached here. Success is reported as soon as the increment is
            // issued, and the outcome of the client call is not observed.
            getAchievementsClient(activity)
                    .increment(achievementId, step);
            callback.onSuccess(achievementId);
        }
    }

    @Override
    public void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();
        reveal(achievement.getAchievementId(), callback);
    }

    @Override
    public void reveal(String achievementId, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
        } else {
            // Unlike increment and unlock, reveal waits for the immediate task and reports success
            // or an API error from its result.
            getAchievementsClient(activity)
                    .revealImmediate(achievementId)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            callback.onSuccess(achievementId);
                        } else {
                            callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
                        }
                    });
        }
    }

    @Override
    public void setSteps(MRGSAchievement achievement, int step, MRGSAchievementCallback callback) {
        MRGSLog.function();
        setSteps(achievement.getAchievementId(), step, callback);
    }

    @Override
    public void setSteps(String achievementId, int step, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
        } else {
            // Sets the absolute step count rather than adding to it, and reports the task's
            // outcome through the callback.
            getAchievementsClient(activity)
                    .setStepsImmediate(achievementId, step)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            callback.onSuccess(achievementId);
                        } else {
                            callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
                        }
                    });
        }
    }

    @Override
    public void showAll(MRGSShowAchievementsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");
        if (isNotLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
        } else {
            // Success means the achievements screen was launched, not that the user did anything
            // in it. If the intent cannot be fetched, the exception message is appended to the
            // error.
            getAchievementsClient(activity)
                    .getAchievementsIntent()
                    .addOnSuccessListener((Intent intent) -> {
                        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        callback.onSuccess();
                    })
                    .addOnFailureListener((Exception e) -> {
                        callback.onError(AuthErrors.apiError("GoogleGamesAchievements showAll error: " + e.getMessage()));
                    });
        }
    }

    @Override
    public void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();
        unlock(achievement.getAchievementId(), callback);
    }

    @Override
    public void unlock(String achievementId, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
        } else {
            // Like increment, this reports success right after issuing the unlock, without
            // observing the result.
            getAchievementsClient(activity).unlock(achievementId);
            callback.onSuccess(achievementId);
        }
    }
}
