/*
 * Adapts a Play Games Achievement to the MRGS achievement interface. Most getters delegate
 * directly. Step counts are forced to 0 for non-incremental achievements, and the social id is
 * always "google_sign_in".
 */
package games.my.mrgs.authentication.google.signin.internal;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;

final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {

    private final Achievement achievement;

    GoogleGamesAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    @Override
    public String getAchievementId() {
        return achievement.getAchievementId();
    }

    @Override
    public double getCompletionPercent() {
        // Returns a fraction, not a percentage. Non-incremental achievements give 1 when unlocked
        // and 0 otherwise. Incremental ones give currentSteps/totalSteps, so 3 of 10 steps gives
        // 0.3. A total of 0 gives -1 instead of dividing by zero.
        double percent = 0;
        if (!isIncremental()) {
            percent = (getState() == Achievement.STATE_UNLOCKED) ? 1 : 0;
        } else {
            if (getTotalSteps() == 0) {
                percent = -1;
            } else {
                percent = (double) getCurrentSteps() / (double) getTotalSteps();
            }
        }
        return percent;
    }

    @Override
    public int getCurrentSteps() {
        // Non-incremental achievements report 0 here, and also 0 total steps.
        return isIncremental() ? achievement.getCurrentSteps() : 0;
    }

    @Override
    public String getDescription() {
        return achievement.getDescription();
    }

    @Override
    public String getName() {
        return achievement.getName();
    }

    @Override
    public String getSocialId() {
        return "google_sign_in";
    }

    @Override
    public int getState() {
        return achievement.getState();
    }

    @Override
    public int getTotalSteps() {
        return isIncremental() ? achievement.getTotalSteps() : 0;
    }

    @Override
    public boolean isIncremental() {
        return achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }
}
