/*
 * Checks that the home list has one row per entry of the titles resource, and that tapping row 2
 * starts the activity named at index 2 of the parallel classes resource.
 */
package org.velreria.app07;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheScreensAndATapOpensTheOneAtThatIndex() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] titles = home.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = home.getListView();
        assertEquals(titles.length, list.getAdapter().getCount());
        assertEquals(titles[2], list.getAdapter().getItem(2));

        // No row view is passed; position 2 alone decides which class name is started.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(classes[2], started.getComponent().getClassName());
    }
}
