package games.my.mrgs.authentication.google.signin.internal;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;

/**
 * Immutable MRGS score backed by a Play Games LeaderboardScore. Rank, display strings and raw
 * score come from the wrapped score. The leaderboard id, player and social id come from the
 * constructor, so the caller decides which user and social id the score belongs to.
 */
final class GoogleGamesScore implements MRGSScore {

    private final String leaderBoardId;
    private final LeaderboardScore score;
    private final MRGSUser player;
    private final String socialId;

    GoogleGamesScore(String leaderBoardId, LeaderboardScore score, MRGSUser player, String socialId) {
        this.leaderBoardId = leaderBoardId;
        this.score = score;
        this.player = player;
        this.socialId = socialId;
    }

    @Override
    public String getDisplayRank() {
        // This is the formatted rank text from Play Games, while getRank returns the numeric rank.
        return score.getDisplayRank();
    }

    @Override
    public String getDisplayScore() {
        return score.getDisplayScore();
    }

    @Override
    public String getLeaderboardId() {
        return leaderBoardId;
    }

    @Override
    public MRGSUser getPlayer() {
        return player;
    }

    @Override
    public long getRank() {
        return score.getRank();
    }

    @Override
    public long getRawScore() {
        return score.getRawScore();
    }

    @Override
    public String getSocialId() {
        return socialId;
    }
}
