/*
 * Starts MainActivity with shared storage mounted, fills a throwaway menu through
 * onCreateOptionsMenu and prints the title, the menu titles, the map centre and zoom, and the
 * latest toast. Nothing is asserted; the printed lines are the output.
 */
package com.example.delhi_searchoffline;

import android.os.Environment;
import android.view.Menu;
import android.widget.PopupMenu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.ralradex.pune_searchoffline.R;

/** Starts the app as a user would and prints what its start screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage must read as mounted before setup(), which runs the activity's start-up copying
		// and map set-up.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MapView map = (MapView) activity.findViewById(R.id.map1);
		Menu menu = new PopupMenu(activity, map).getMenu();
		activity.onCreateOptionsMenu(menu);
		StringBuilder items = new StringBuilder();
		// Joins the titles with ", ", with no separator before the first item.
		for (int i = 0; i < menu.size(); i++) {
			items.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
		}
		System.out.println("title: " + activity.getTitle());
		System.out.println("menu: " + items);
		System.out.println("map centre: " + map.getMapCenter().getLatitude() + ", "
				+ map.getMapCenter().getLongitude() + "; zoom " + map.getZoomLevel());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
}
