// Stand-in for com.google.android.gms.games.Games of Google Play services: the entry points
// the app uses (Snapshots, Players, setViewForPopups and the API and scope to ask for).
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    /** The saved-games server: one in-process store for the whole run. */
    public static final Snapshots Snapshots = new Snapshots();
    public static final Players Players = new Players();

    private Games() {
    }

    /** Popups (achievement banners) have nothing to show here. */
    public static void setViewForPopups(GoogleApiClient apiClient, View gamesContentView) {
    }
}
