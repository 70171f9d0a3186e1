// Stand-in for com.google.android.gms.games.GamesClient (Google Play Games services): popup placement.
// There is no Play Games overlay here, so both calls fail.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    GamesClient() {
    }

    public Task<Void> setGravityForPopups(int gravity) {
        return Tasks.forException(new ApiException(ApiException.SIGN_IN_REQUIRED));
    }

    public Task<Void> setViewForPopups(View view) {
        return Tasks.forException(new ApiException(ApiException.SIGN_IN_REQUIRED));
    }
}
