/*
 * Robolectric tests that drive the album-art wallpaper engine through WallpaperHost and check the
 * pixels it draws on the returned screen bitmap. Each test writes covers as PNG files, lists them
 * in the media store provider registered in setUp, creates an engine, attaches it to a 480x800
 * screen and advances the main looper, where frames run, with idle. Settings reach the engine by
 * writing the shared preferences file that setUp opens. Several checks read engine fields such as
 * shiftyP, currentArt and albums directly. Covers are mostly added before engine(), since the
 * albums list is already filled right after creation.
 */
package net.renrovio.livingwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicWallpaperTest {

	/**
	 * JUnit deletes this folder after each test, so cover files written here need no cleanup.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Opened under the same name the settings screen writes to, so edits here are what a running
	 * engine picks up.
	 */
	private SharedPreferences prefs;

	/** The media store stand-in, keeping each cursor that it hands out. */
	public static class CursorKeepingProvider extends MediaStoreProvider {
		/**
		 * Static, so it holds every cursor handed out since the class was loaded, not only those
		 * of one test.
		 */
		static List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The provider's query answers every volume's uri from one table, filtered by the
			// uri's first path segment.
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(cursor);
			return cursor;
		}
	}

	@Before
	public void setUp() {
		// Registered again before each test, so every test starts with an empty album table.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MusicWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Writes a solid 20x20 cover of the given colour as a PNG file. */
	private static File cover(File dir, String name, int color) throws IOException {
		// The cover is a 20x20 ARGB bitmap filled with one colour, saved as a lossless PNG.
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Puts a red, a green and a blue cover in the external album table. */
	private void threeCovers() throws IOException {
		// All three go to the external volume, so a fresh engine sees three covers.
		WallpaperHost.addAlbum(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "red", cover(folder.getRoot(), "red.png", Color.RED));
		WallpaperHost.addAlbum(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "green", cover(folder.getRoot(), "green.png", Color.GREEN));
		WallpaperHost.addAlbum(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "blue", cover(folder.getRoot(), "blue.png", Color.BLUE));
	}

	private static MusicWallpaper.AlbumArtEngine engine() {
		// setupService runs the service's creation, and the cast holds because the tests need
		// AlbumArtEngine fields.
		return (MusicWallpaper.AlbumArtEngine) Robolectric.setupService(MusicWallpaper.class).onCreateEngine();
	}

	private static void idle(int ms) {
		// Runs every main-looper task that falls due within ms milliseconds, which is how frames
		// advance in these tests.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private static int sum(int pixel) {
		return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
	}

	private static boolean grey(int pixel) {
		// Red above zero keeps black out, so only lit pixels with equal channels count as grey.
		return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel) && Color.red(pixel) > 0;
	}

	private static MotionEvent down(int x, int y) {
		// Down time and event time are both 0 and the meta state is 0; only the position changes.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
	}

	@Test
	public void framesDrawCoversAsTilesEvery40ms() throws IOException {
		threeCovers();
		MusicWallpaper.AlbumArtEngine engine = engine();
		Bitmap screen = WallpaperHost.attach(engine, 480, 800);

		// The test expects each cell to show one pure cover colour at 165 rather than 255.
		Set<Integer> tiles = new HashSet<Integer>(Arrays.asList(Color.rgb(165, 0, 0), Color.rgb(0, 165, 0), Color.rgb(0, 0, 165)));
		// Samples cell centres 150 pixels apart: x at 75, 225 and 375, and y at 75 to 675, which
		// gives 15 points.
		for (int x = 75; x < 480; x += 150)
			for (int y = 75; y < 800; y += 150)
				assertTrue(tiles.contains(screen.getPixel(x, y)));

		float frame = engine.shiftyP;
		idle(400);
		// 400 ms of 40 ms frames is ten frames, and shiftyP rises by exactly one per frame.
		assertEquals(frame + 10, engine.shiftyP, 0);
	}

	@Test
	public void coversComeFromCacheFilesAndBothVolumes() throws IOException {
		// This path lies outside the temporary folder, so the finally block must delete it.
		File cache = new File("/sdcard/rhapsody/cache");
		cache.mkdirs();
		// Files named one.alb and two.ALB.png are expected in the pool, but three.png is not, so
		// the .alb part decides and its case does not matter.
		File[] files = { cover(cache, "one.alb", Color.RED), cover(cache, "two.ALB.png", Color.GREEN), cover(cache, "three.png", Color.BLUE) };
		try {
			// newFile leaves this file empty, so the cover listed as broken cannot be decoded and
			// is expected to be left out.
			File broken = folder.newFile("broken.png");
			WallpaperHost.addAlbum(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "external", cover(folder.getRoot(), "external.png", Color.RED));
			WallpaperHost.addAlbum(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "broken", broken);
			WallpaperHost.addAlbum(MediaStore.Audio.Albums.INTERNAL_CONTENT_URI, "internal", cover(folder.getRoot(), "internal.png", Color.BLUE));

			Set<String> found = new HashSet<String>();
			for (MusicWallpaper.AlbumArtEngine.Album album : engine().albums)
				found.add(album.albumArt);
			assertEquals(new HashSet<String>(Arrays.asList(files[0].getPath(), files[1].getPath(),
					new File(folder.getRoot(), "external.png").getPath(), new File(folder.getRoot(), "internal.png").getPath())), found);
		} finally {
			for (File file : files)
				file.delete();
			// Removes the cache directory and then its two parent levels, which mkdirs may have
			// created.
			cache.delete();
			cache.getParentFile().delete();
			cache.getParentFile().getParentFile().delete();
		}
	}

	@Test
	public void twoCoversOrFewerShowTheIcon() throws IOException {
		WallpaperHost.addAlbum(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "red", cover(folder.getRoot(), "red.png", Color.RED));
		WallpaperHost.addAlbum(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "green", cover(folder.getRoot(), "green.png", Color.GREEN));
		MusicWallpaper.AlbumArtEngine engine = engine();
		Bitmap screen = WallpaperHost.attach(engine, 480, 800);

		// With two covers the engine keeps a single slot, and the test expects an orange pixel
		// inside the first cell with black at the corner.
		assertEquals(1, engine.currentArt.size());
		assertEquals(Color.rgb(165, 88, 0), screen.getPixel(75, 75));
		assertEquals(Color.BLACK, screen.getPixel(3, 3));
	}

	@Test
	public void failedDecodeDrawsTheErrorLines() throws IOException {
		threeCovers();
		MusicWallpaper.AlbumArtEngine engine = engine();
		// The engine read the covers' paths when it was created, so deleting the files now makes
		// its first draw fail to decode them.
		for (File file : folder.getRoot().listFiles())
			file.delete();
		Bitmap screen = WallpaperHost.attach(engine, 480, 800);

		int white = 0;
		// Counts white pixels in the band from x 100 to 379 and y 30 to 79, where the error lines
		// are expected.
		for (int x = 100; x < 380; x++)
			for (int y = 30; y < 80; y++)
				if (screen.getPixel(x, y) == Color.WHITE)
					white++;
		assertTrue(white > 100);
	}

	@Test
	public void timedSwapLeavesAndEntersWithTheChosenEffects() throws IOException {
		threeCovers();
		// The timed swap is measured from here, before the engine exists.
		long created = SystemClock.elapsedRealtime();
		MusicWallpaper.AlbumArtEngine engine = engine();
		// Written after creation but before attach, so the effects come from the file when frames
		// start.
		prefs.edit().putBoolean("livingwallpaper_FadeOut", true).putBoolean("livingwallpaper_ExpandIn", true).commit();
		Bitmap screen = WallpaperHost.attach(engine, 480, 800);
		idle(1000);
		// One slot in every place, so it fills every cell and is the one that the timer picks.
		MusicWallpaper.AlbumArtEngine.AlbumArtInstance slot = engine.currentArt.get(0);
		// One slot object now fills every place in the list, so whichever slot the timer picks is
		// this one.
		Collections.fill(engine.currentArt, slot);
		idle(40);
		int resting = screen.getPixel(75, 75);

		while (slot.outState == -1 && SystemClock.elapsedRealtime() - created < 3000)
			idle(40);
		// The swap must start between 2 and 3 seconds after creation, and the fading cell must be
		// darker than at rest.
		assertTrue(slot.outState != -1 && SystemClock.elapsedRealtime() - created > 2000);
		assertTrue(sum(screen.getPixel(75, 75)) < sum(resting));

		// Gives the entering cover up to ten frames to start.
		for (int frame = 0; slot.inState == -1 && frame < 10; frame++)
			idle(40);
		assertEquals(0, slot.inState, 0);
		assertTrue(engine.albums.contains(slot.album));
		assertNotEquals(Color.BLACK, screen.getPixel(75, 75));
		// The cell centre is drawn while a point 55 pixels left of it is still black, so the
		// entering cover starts smaller than its cell.
		assertEquals(Color.BLACK, screen.getPixel(20, 75));
	}

	@Test
	public void outEffectsShapeTheLeavingTile() throws IOException {
		threeCovers();
		MusicWallpaper.AlbumArtEngine.Album album = engine().albums.get(0);
		Bitmap tile = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tile);

		// Draws on a 150x150 tile at the origin, halfway through the out effect.
		album.drawArt(canvas, 0, 0, 150, 150, new Paint(), false, "[ZoomOut]", 0.5f, true);
		assertEquals(0, tile.getPixel(20, 75));
		assertEquals(0, tile.getPixel(75, 20));
		tile.eraseColor(0);
		album.drawArt(canvas, 0, 0, 150, 150, new Paint(), false, "[CollapseOut]", 0.5f, true);
		assertEquals(0, tile.getPixel(20, 75));
		// ZoomOut clears both the left and the top point, while CollapseOut clears only the left,
		// so it shrinks across and not down.
		assertNotEquals(0, tile.getPixel(75, 20));
	}

	@Test
	public void settingsScreenChoiceReachesTheRunningEngine() throws IOException {
		threeCovers();
		Bitmap screen = WallpaperHost.attach(engine(), 480, 800);
		assertFalse(grey(screen.getPixel(75, 75)));

		MusicWallpaperSettings settings = Robolectric.buildActivity(MusicWallpaperSettings.class).setup().get();
		((CheckBoxPreference) settings.findPreference("livingwallpaper_Desaturate")).setChecked(true);
		idle(40);
		assertTrue(grey(screen.getPixel(75, 75)));
	}

	@Test
	public void doubleTapBelow150StartsSwaps() throws IOException {
		threeCovers();
		MusicWallpaper.AlbumArtEngine engine = engine();
		WallpaperHost.attach(engine, 480, 800);
		idle(1000);

		// Two taps at y 100 must leave every slot's outState at -1.
		engine.onTouchEvent(down(240, 100));
		engine.onTouchEvent(down(240, 100));
		for (MusicWallpaper.AlbumArtEngine.AlbumArtInstance slot : engine.currentArt)
			assertEquals(-1, slot.outState, 0);

		// Keeps the second pair of taps apart in time from the first.
		idle(200);
		engine.onTouchEvent(down(240, 400));
		engine.onTouchEvent(down(240, 400));
		int leaving = 0;
		for (MusicWallpaper.AlbumArtEngine.AlbumArtInstance slot : engine.currentArt)
			if (slot.outState == 1)
				leaving++;
		assertTrue(leaving > 0);
	}

	@Test
	public void scrollOffsetPansTheGrid() throws IOException {
		threeCovers();
		MusicWallpaper.AlbumArtEngine engine = engine();
		Bitmap screen = WallpaperHost.attach(engine, 480, 800);
		Bitmap before = screen.copy(Bitmap.Config.ARGB_8888, false);

		// Arguments are the x and y offsets, the x and y offset steps, and the x and y pixel
		// offsets; -240 pixels should move the grid 240 pixels left.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -240, 0);
		assertFalse(screen.sameAs(before));
		// The new left half must equal the old right half pixel for pixel.
		assertTrue(Bitmap.createBitmap(screen, 0, 0, 240, 800).sameAs(Bitmap.createBitmap(before, 240, 0, 240, 800)));
	}

	@Test
	public void hiddenStopsFramesAndFreesCachesUntilShown() throws IOException {
		threeCovers();
		MusicWallpaper.AlbumArtEngine engine = engine();
		WallpaperHost.attach(engine, 480, 800);
		idle(400);

		engine.onVisibilityChanged(false);
		// Hiding must drop each shown album's decoded cache.
		for (MusicWallpaper.AlbumArtEngine.AlbumArtInstance slot : engine.currentArt)
			assertNull(slot.album.cache);
		float frame = engine.shiftyP;
		idle(400);
		assertEquals(frame, engine.shiftyP, 0);

		engine.onVisibilityChanged(true);
		idle(400);
		// After showing again, 400 ms advances shiftyP by eleven, one more than the ten that 40 ms
		// frames give.
		assertEquals(frame + 11, engine.shiftyP, 0);
	}

	@Test
	public void glowDrawsHalosBehindTilesAndQualityRebuildsThem() throws IOException {
		threeCovers();
		MusicWallpaper.AlbumArtEngine engine = engine();
		prefs.edit().putBoolean("livingwallpaper_MultiGlow", true).commit();
		Bitmap screen = WallpaperHost.attach(engine, 480, 800);

		int a = screen.getPixel((int) engine.tpaX, (int) engine.tpaY);
		int b = screen.getPixel((int) engine.tpbX, (int) engine.tpbY);
		assertTrue(Color.red(a) > 0 && Color.green(a) > 0);
		assertTrue(Color.green(b) > 0 && Color.blue(b) > 0);
		// Low quality gives a 46-pixel halo sprite, and switching to high rebuilds it at 600
		// within one frame.
		assertEquals(46, engine.haloSpriteA.getWidth());

		prefs.edit().putString("livingwallpaper_Quality", "high").commit();
		idle(40);
		assertEquals(600, engine.haloSpriteA.getWidth());
	}

	@Test
	public void countSettingGrowsAndShrinksTheSlots() throws IOException {
		threeCovers();
		MusicWallpaper.AlbumArtEngine engine = engine();
		WallpaperHost.attach(engine, 480, 800);

		// Counts are stored as strings; 2100 ms is allowed for the engine to reach the new count.
		prefs.edit().putString("livingwallpaper_ArtCount", "30").commit();
		idle(2100);
		assertEquals(30, engine.currentArt.size());
		prefs.edit().putString("livingwallpaper_ArtCount", "10").commit();
		idle(2100);
		assertEquals(10, engine.currentArt.size());
	}

	@Test
	public void emptyPoolIsRescanned() throws IOException {
		// Replaces the plain provider, so every cursor the engine opens can be checked for
		// closing.
		Robolectric.setupContentProvider(CursorKeepingProvider.class, "media");
		MusicWallpaper.AlbumArtEngine engine = engine();
		WallpaperHost.attach(engine, 480, 800);
		// With no covers, 4100 ms of frames must still leave one slot, and every cursor opened
		// must be closed.
		idle(4100);
		assertEquals(1, engine.currentArt.size());
		assertFalse(CursorKeepingProvider.cursors.isEmpty());
		for (Cursor cursor : CursorKeepingProvider.cursors)
			assertTrue(cursor.isClosed());
		threeCovers();

		idle(2100);
		assertEquals(3, engine.albums.size());
		// Covers added after attach must be found by a later rescan, which then fills ten slots.
		assertEquals(10, engine.currentArt.size());
	}

	@Test
	public void nowPlayingDrawsThePlayingCover() throws IOException {
		threeCovers();
		MusicWallpaper.AlbumArtEngine engine = engine();
		Bitmap screen = WallpaperHost.attach(engine, 480, 800);
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -240, 0);

		// The broadcast names the album "blue" and marks it playing, so the blue cover is expected
		// at (10, 50) after one frame.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.music.metachanged")
				.putExtra("album", "blue").putExtra("artist", "artist").putExtra("track", "one").putExtra("playing", true));
		idle(40);
		assertEquals(Color.BLUE, screen.getPixel(10, 50));

		// Turning the setting off must stop that cover being drawn on the next frame.
		prefs.edit().putBoolean("livingwallpaper_NowPlaying", false).commit();
		idle(40);
		assertNotEquals(Color.BLUE, screen.getPixel(10, 50));
	}

	@Test
	public void modeBPaintsTheGreyAlbumWall() throws IOException {
		threeCovers();
		MusicWallpaper.AlbumArtEngine engine = engine();
		Bitmap screen = WallpaperHost.attach(engine, 480, 800);

		// Draws 13 frames directly, without the looper.
		for (int frame = 0; frame < 13; frame++)
			engine.drawFrameModeB();
		int greys = 0;
		// Samples every fifth pixel, 96 by 160 points, and expects more than 200 of them to be
		// grey.
		for (int x = 0; x < 480; x += 5)
			for (int y = 0; y < 800; y += 5)
				if (grey(screen.getPixel(x, y)))
					greys++;
		assertTrue(greys > 200);
		int a = screen.getPixel((int) engine.tpaX, (int) engine.tpaY);
		int b = screen.getPixel((int) engine.tpbX, (int) engine.tpbY);
		assertTrue(Color.blue(a) > Color.red(a));
		assertTrue(Color.green(b) > Color.red(b));
	}

}
