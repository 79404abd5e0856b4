/*
 * Starts SplashScreen as the launcher would and checks that a new user reaches the walkthrough:
 * four pages, indicator colors that set the current dot apart, and the three sign-in buttons
 * visible. It then draws the whole window into a bitmap and writes target/launch.png. NATIVE
 * graphics mode is set so that drawing produces real pixels.
 */
package com.talnoria.android;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talnoria.android.ui.NewUserScreen;
import com.talnoria.android.ui.SplashScreen;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The program's start: SplashScreen as the launcher opens it. Also the README's start command. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest {
	@Test
	public void newUserReachesTheWalkthrough() throws Exception {
		Robolectric.buildActivity(SplashScreen.class).setup();
		NewUserScreen walkthrough = open(nextStarted());

		ViewPager pages = (ViewPager) walkthrough.findViewById(R.id.pager);
		assertEquals(4, pages.getAdapter().getCount());
		CirclePageIndicator dots = (CirclePageIndicator) walkthrough.findViewById(R.id.indicator);
		// The fill must differ both from white and from the other dots' color, or the current page
		// would not stand out.
		assertNotEquals(Color.WHITE, dots.getFillColor()); // the current page's dot shows on the light background
		assertNotEquals(dots.getFillColor(), dots.getPageColor());
		for (int id : new int[] {R.id.signup_button, R.id.login_button, R.id.fb_login}) {
			assertEquals(View.VISIBLE, walkthrough.findViewById(id).getVisibility());
		}
		System.out.println("Reached " + walkthrough.getClass().getSimpleName() + "; picture: target/launch.png");
		View root = walkthrough.getWindow().getDecorView();
		// The decor view already has its size from setup's layout pass; PNG ignores the quality
		// value, so the picture is lossless.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
