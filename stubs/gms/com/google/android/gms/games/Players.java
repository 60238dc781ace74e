// Stand-in for com.google.android.gms.games.Players of Google Play services: the one local
// player that a connected GoogleApiClient is signed in as.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    private static final String LOCAL_PLAYER_ID = "local_player";

    Players() {
    }

    /** Null while the client is not connected. */
    public String getCurrentPlayerId(GoogleApiClient apiClient) {
        return apiClient.isConnected() ? LOCAL_PLAYER_ID : null;
    }
}
