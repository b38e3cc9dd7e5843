package com.elreza.osmanmusic1;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, under Robolectric, and prints what the player screen shows.
 * Not a test: run it with {@code mvn -B -q test -Dtest=StartApp}, adding {@code -Dplayer=second}
 * to open the second player.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Services services = new Services();
        services.bindable(AudioCacheService.class);
        String player = "second".equals(System.getProperty("player")) ? Audioplayer_Activity.SECOND_PLAYER : Audioplayer_Activity.class.getName();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(app, player));
        Activity activity = Robolectric.buildActivity(Audioplayer_Activity.class, launch).setup().get();
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        services.runUntil(() -> grid.getChildCount() > 0);

        System.out.println(activity.getComponentName().getShortClassName());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }
        System.out.println(((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns");
    }
}
