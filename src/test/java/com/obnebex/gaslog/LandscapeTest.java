/*
 * Checks the landscape GasLog, where onCreate takes the graph-panel branch and onResume fills in
 * the averages. It also draws a Graph straight onto a bitmap with native graphics to test its
 * pixels. Entries are stored through DbAdapter before the activity or the graph reads them.
 */
package com.obnebex.gaslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The landscape screen: its averages, and the graph drawn where the data put it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeTest {
	private static final int LINE = 0xFF2283A3;
	private static final int DAY = 20000;

	private final Application mContext = RuntimeEnvironment.getApplication();

	/**
	 * Takes pairs of day offset and price in cents; i steps by 2, so odometers run 12000, 12600,
	 * 13200, each fill-up is 12.00 gallons, and each costs 1200 times its price.
	 */
	private void insert(int... dayAndPrice) {
		DbAdapter db = new DbAdapter(mContext).open();
		for (int i = 0; i < dayAndPrice.length; i += 2) {
			db.insertEntry(DAY + dayAndPrice[i], 12000 + 300 * i, 1200, dayAndPrice[i + 1], 0,
					1200 * dayAndPrice[i + 1]);
		}
		db.close();
	}

	private String average(String avg, int id) {
		// The preference is written before the activity is built because onResume reads it; the
		// result joins the mileage, its unit label and one more view's text.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("avg", avg)
				.commit();
		GasLog gasLog = Robolectric.buildActivity(GasLog.class).setup().get();
		assertTrue(gasLog.findViewById(R.id.graph) instanceof Graph);
		return ((TextView) gasLog.findViewById(R.id.avg_mpg)).getText() + " "
				+ ((TextView) gasLog.findViewById(R.id.avg_mpg_text)).getText() + " "
				+ ((TextView) gasLog.findViewById(id)).getText();
	}

	@Test
	public void theAveragesFollowTheAvgSetting() {
		insert(0, 300, 4, 350);
		// 600 miles on 12.00 gallons; costs of $36.00 and $42.00.
		assertEquals("50 mpg $39.00", average(Settings.AVG_MPG, R.id.avg_cost));
		// km/L reuses the integer mpg figure under another label, and substring drops the text
		// after the label; L/100km shows 2.00, which is 100 / 50.
		assertEquals("50 km/L", average(Settings.AVG_KML, R.id.avg_mpg).substring(0, 7));
		assertEquals("2.00 L/100km", average(Settings.AVG_L100KM, R.id.avg_mpg).substring(0, 12));
	}

	@Test
	public void anEmptyLogShowsTheDefaultAverages() {
		// With no entries both averages are 0, so the default texts replace them while the mpg
		// label stays.
		assertEquals(mContext.getString(R.string.default_avg_mpg) + " mpg "
				+ mContext.getString(R.string.default_avg_cost),
				average(Settings.AVG_MPG, R.id.avg_cost));
	}

	/** Draws a new Graph on an 800x400 bitmap; one height unit is 400 pixels. */
	private Bitmap draw() {
		Graph graph = new Graph(mContext);
		graph.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		graph.layout(0, 0, 800, 400);
		Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void theGraphPlotsEachPriceOnItsDay() {
		insert(0, 300, 4, 340, 8, 320);
		Bitmap bitmap = draw();
		// x labels at 0.27, 1.09 and 1.91; $3.00 at y 0.9, $3.40 at 0.1 and $3.20 at 0.5.
		assertEquals(LINE, bitmap.getPixel(108, 360));
		assertEquals(LINE, bitmap.getPixel(436, 40));
		assertEquals(LINE, bitmap.getPixel(764, 200));
		// The $3.00 label, left of the axes, is as wide as its characters.
		int right = 0;
		// Finds the rightmost pixel whose alpha is above 0x80 in a 72 by 32 box around the $3.00
		// row.
		for (int x = 0; x < 72; x++) {
			for (int y = 340; y < 372; y++) {
				if (bitmap.getPixel(x, y) >>> 24 > 0x80) {
					right = x;
				}
			}
		}
		assertTrue("label ends at x " + right, right > 36);
	}

	@Test
	public void oneDayIsACentredDot() {
		// Two entries on one day leave no span of dates; the dot is expected at the centre, x 400.
		insert(0, 300, 0, 320);
		assertEquals(LINE, draw().getPixel(400, 180));
	}

	@Test
	public void onePriceIsDrawnAcrossTheMiddle() {
		// Equal prices leave no price span, so the line is expected level at y 180 from the first
		// day's x to the last day's x.
		insert(0, 300, 4, 300, 8, 300);
		Bitmap bitmap = draw();
		assertEquals(LINE, bitmap.getPixel(108, 180));
		assertEquals(LINE, bitmap.getPixel(764, 180));
	}
}
