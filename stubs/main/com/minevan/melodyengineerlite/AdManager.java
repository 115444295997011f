// Stand-in for the app's ad service (MainActivity's AdManager), which no registry here serves: it
// shows no ad and answers that ads are allowed, so Save and the menus run.
package com.minevan.melodyengineerlite;

import android.app.Activity;
import android.view.Menu;

public class AdManager {

    public AdManager(Activity activity, boolean enabled, String adUnitId) {
    }

    public void release() {
    }

    public boolean adsNotAllowed() {
        return false;
    }

    public void showAd() {
    }

    public void showAdPreferences() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void updateMenu(Menu menu) {
    }
}
