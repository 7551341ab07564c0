/*
 * Stand-in for the system's part of a live wallpaper, which Robolectric does not play: it gives an
 * engine a screen bitmap of a frame size, then creates, sizes and shows it, as the system does when
 * it attaches an engine to a surface.
 *
 * Run on its own it is the wallpaper's start:
 *   mvn -q test -Dtest=WallpaperHost -Dcovers=DIR
 * adds each image file in DIR to the media store stand-in as an album of the external volume, sets
 * up MusicWallpaper, attaches a 480x800 screen to its engine, runs three seconds of frames, writes
 * the screen to target/wallpaper.png and prints how many covers the engine found.
 */
package net.renrovio.livingwallpaper;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	/**
	 * Attaches the engine to a width x height screen and shows it; frames then run on the main
	 * looper. Returns the screen that every frame is drawn on.
	 */
	public static Bitmap attach(WallpaperService.Engine engine, int width, int height) {
		final Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
		holder.setSurfaceFrameSize(width, height);
		holder.mSurface = new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}
		};
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return screen;
	}

	/**
	 * Adds an album named name, whose cover is the file art, to a volume of the media store
	 * stand-in, as the media scanner would.
	 */
	public static void addAlbum(Uri volume, String name, File art) {
		ContentValues album = new ContentValues();
		album.put(MediaStore.Audio.AlbumColumns.ALBUM, name);
		album.put(MediaStore.Audio.AlbumColumns.ALBUM_ART, art.getAbsolutePath());
		RuntimeEnvironment.getApplication().getContentResolver().insert(volume, album);
	}

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		String covers = System.getProperty("covers");
		if (covers != null)
			for (File file : new File(covers).listFiles()) {
				addAlbum(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, file.getName(), file);
			}

		MusicWallpaper.AlbumArtEngine engine = (MusicWallpaper.AlbumArtEngine) Robolectric.setupService(MusicWallpaper.class).onCreateEngine();
		Bitmap screen = attach(engine, 480, 800);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("covers found: " + engine.albums.size() + "; screen written to target/wallpaper.png");
	}
}
