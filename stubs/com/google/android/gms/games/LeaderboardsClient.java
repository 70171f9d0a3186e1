// Stand-in for com.google.android.gms.games.LeaderboardsClient (Google Play Games services).
// No leaderboard screen exists here: the intent requests fail and no Intent is handed out;
// scores are not sent anywhere.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    LeaderboardsClient() {
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forException(new ApiException(ApiException.SIGN_IN_REQUIRED));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forException(new ApiException(ApiException.SIGN_IN_REQUIRED));
    }

    public void submitScore(String leaderboardId, long score) {
    }
}
