/*
 * Runs a live wallpaper that tiles album cover images across the screen, with animated tile swaps
 * and two moving glow spots behind them. Covers come from image files in a cache folder and from
 * the media store's external and internal album tables. Each cover becomes an Album that lazily
 * builds a scaled bitmap cache. AlbumArtInstance slots each point at one Album and track its
 * fade-in and fade-out progress. A Handler chain calls drawFrame every 40 ms while the wallpaper
 * is visible, and drawFrame hands off to either the tiled grid mode A or the buffered album-wall
 * mode B.
 */
package net.renrovio.livingwallpaper;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicWallpaper extends WallpaperService {

	/**
	 * Name of the preference file that the engine reads and listens to; every key read in
	 * onSharedPreferenceChanged must be stored in this file.
	 */
	public static final String SHARED_PREFS_NAME="livingwallpaper_settings";
	
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
             // Each wallpaper instance, such as the home screen or a preview, gets its own engine
             // with its own slots, caches and timers.
             return new AlbumArtEngine();
    }

    /**
     * Holds all drawing state for one wallpaper surface. Preference changes, touch, visibility and
     * scroll callbacks all update fields that the next drawFrame call reads.
     */
    public class AlbumArtEngine extends Engine
           implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Runs mDrawFrame on the thread that created the engine, so the frame loop and the engine
         * callbacks share that thread.
         */
        private final Handler mHandler = new Handler();
        private final Paint mPaint = new Paint();
        /**
         * Launcher scroll position from onOffsetsChanged, ranging from 0 to 1. It pans the tile
         * grid and slides the now-playing image.
         */
        private float mOffset;
		/**
		 * Last drag position, or -1 when no drag is in progress; onTouchEvent resets it on every
		 * action other than a move.
		 */
		private float mTouchX = -1;
        private float mTouchY = -1;
        /**
         * Set to half the surface size in onSurfaceChanged.
         */
        private float mCenterX;
        private float mCenterY;
        /**
         * Time of the last automatic tile swap. Both draw modes compare it against the delay
         * chosen by the change rate.
         */
        private long mStartTime;
        /**
         * When false, the frame in progress does not re-post itself, so the loop stops.
         */
        private boolean mVisible;
        private SharedPreferences mPrefs;     


        /**
         * Posted with a 40 ms delay at the end of each frame, so frames chain at about 25 per
         * second until the callback is removed.
         */
        private final Runnable mDrawFrame = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        
        
        /**
         * Builds a new list from three sources in order: matching files in the cache folders, then
         * the external album table, then the internal album table. Each source has its own try
         * block, so a failure in one (a missing folder, a failed query) keeps the albums found so
         * far and moves on to the next. Every candidate is fully decoded once by test(), and any
         * cover that fails to decode is left out.
         */
        private List<Album> getAlbums() {
        	
            ContentResolver musicResolver = getContentResolver();
            
        	List<Album> albums = new ArrayList<Album>();
            
        	String[] projectionImages = {
                    MediaStore.Audio.AlbumColumns.ALBUM_KEY,
                    MediaStore.Audio.AlbumColumns.ALBUM,
                    MediaStore.Audio.AlbumColumns.ARTIST,
                    MediaStore.Audio.AlbumColumns.ALBUM_ART
                  };
            
            
            //First look for .alb files in the rhapsody cache
            String localPaths = "/sdcard/rhapsody/cache|*.alb"; 
			// File-based albums get ids that start here and count up by one for each matched file.
			int c=100000;
			
			try {
				// localPaths holds entries separated by ';', each written as folder|patterns with
				// the patterns separated by commas. The single entry splits into the folder and
				// the pattern '*.alb', which becomes the extension '.alb' once '*' is removed.
				String[] pieces = localPaths.split("\\;");
				for (String piece : pieces) { 
				   try {
					String path = piece.split("\\|")[0];
					String types = piece.split("\\|")[1];
					String[] exts = types.replace("*","").split("\\,");
					 // Drops one trailing slash so File gets a plain folder path.
					 if (path.endsWith("/"))
		                    path = path.substring(0,path.length()-1);
					 
					 File parent = new File(path);
					 // listFiles returns null when the folder is missing. The loop then throws,
					 // and the inner catch skips this entry without affecting the media store
					 // queries.
					 File[] arts = parent.listFiles();
					 for (int x=0;x<arts.length;x++)
					 {

						 boolean pass = false;
						 for (String ext : exts)
						 {
							 // Matching is a case-insensitive substring test, so a file name only
							 // has to contain the extension somewhere.
							 if (arts[x].getName().toLowerCase().contains(ext)) {
								 pass = true;
							 	break;
							 }
						 }
						 if (pass == false) continue;
						 
						 // File albums have an empty name and artist; only the path stored in
						 // albumArt is used for drawing.
						 Album album = new Album(c,"","");
						 c++;
	                    album.albumArt = arts[x].getPath();
	                    // test() decodes the file, and only files that decode to a bitmap are
	                    // added.
	                    if (!albums.contains(album))
	                    	if (album.test()) {
	                    	
	                    albums.add(album); 
	                    }
					 }
					
				}
				catch (Exception ex) { }
				}
        			
        			
		        }catch (Exception ex)
		        {
		        	
		        }
		        	
        	// query local data
	        	// Asks for every album on external storage. The cursor can be null, and the guard
	        	// below handles that case along with an empty result; the try closes it in every case.
        	try (Cursor musicCursor = musicResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
        	        		projectionImages, null, null, null)) {
        	  
        	   if(musicCursor!=null && musicCursor.moveToFirst())
        	     {
        	    	  //get columns
        	    	  
        	    	  do
        	    	  {
	        	    	  int albumKeyColumn = musicCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_KEY);
	        	          int albumColumn = musicCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM);
	        	          int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST);
	        	          int albumArtColumn = musicCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
	        	          //add albums to list
	        	          
	        	          int id = musicCursor.getInt(albumKeyColumn);
	        	          String album = musicCursor.getString(albumColumn);
	        	          String artist = musicCursor.getString(artistColumn);
	        	          String albumArt = musicCursor.getString(albumArtColumn);
	        	          
	        	          // Rows without an ALBUM_ART path are dropped. test() then drops paths
	        	          // whose files no longer decode.
	        	          Album albumEntry = new Album(id,album,artist);
	        	          albumEntry.albumArt = albumArt;
	        	          if (!albums.contains(albumEntry))
	        	        	  if (albumEntry.albumArt != null)
	        	        		  if (albumEntry.test()) // make sure missing paths are not placed in list
	        	        	  albums.add(albumEntry);
	        	    	  }
	        	    	  while (musicCursor.moveToNext());
        	     }
        	}
        	catch (Exception ex) {}
        	
        	// Same row handling as above, applied to the internal storage album table.
        	   // query local data
        	try (Cursor musicCursor = musicResolver.query(MediaStore.Audio.Albums.INTERNAL_CONTENT_URI, 
	        		projectionImages, null, null, null)) {
			         	  
	        	if(musicCursor!=null && musicCursor.moveToFirst())
	        	  {
	        		  

	        	  do
        	    	  {
        	              
	        	          int albumKeyColumn = musicCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_KEY);
	        	          int albumColumn = musicCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM);
	        	          int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST);
	        	          int albumArtColumn = musicCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
	        	          //add albums to list
	        	          
	        	          int id = musicCursor.getInt(albumKeyColumn);
	        	          String album = musicCursor.getString(albumColumn);
	        	          String artist = musicCursor.getString(artistColumn);
	        	          String albumArt = musicCursor.getString(albumArtColumn);
	        	          
	        	          Album albumEntry = new Album(id,album,artist);
	        	          albumEntry.albumArt = albumArt;
	        	          if (!albums.contains(albumEntry))
	        	        	  if (albumEntry.albumArt != null)
	        	        		  if (albumEntry.test()) // make sure missing paths are not placed in list
	        	        	  		albums.add(albumEntry);
	        	          }
	        	          while (musicCursor.moveToNext());
	        	  }
        	   }
	        	catch (Exception ex) {}
        	
        	// Never null, but it can be empty when nothing decodes. Callers treat two or fewer
        	// albums as a reason to show the fallback icon.
        	return albums;
        }
    
        /**
         * Sets up the stroke paint, starts the swap timer, subscribes to preference changes, loads
         * albums and fills currentArt. Field initializers such as currentArt and r run before this
         * body, so both are ready to use here.
         */
        AlbumArtEngine() {
                mPaint.setColor(Color.WHITE);
                mPaint.setAntiAlias(false);
                mPaint.setStrokeWidth(2);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                mPaint.setStyle(Paint.Style.STROKE);

                mStartTime = SystemClock.elapsedRealtime();
               
                // Registering here means onSharedPreferenceChanged runs for every key changed in
                // this file from now until onDestroy.
                mPrefs = MusicWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME,MODE_PRIVATE);
                mPrefs.registerOnSharedPreferenceChangeListener(this);

                IntentFilter filter = new IntentFilter("com.android.music.metachanged");
                filter.addAction("com.android.music.playstatechanged");
                registerReceiver(mMusicReceiver, filter);
               
             	albums = getAlbums();
            	// With more than two albums, 10 slots are filled with random picks, and repeats
            	// are allowed. Otherwise a single placeholder slot is used.
            	if (albums.size()>2)
            	{
	             	for (int x=0;x<10;x++)
	                {
	                	Random r = new Random();
	                	Album a = albums.get(r.nextInt(albums.size()));
	                	
	                	currentArt.add(new AlbumArtInstance(a));
	                }
            	}
            	else
            	{
            		Album a = new Album(1,"Unknown","Unknown");
            		// '@drawable/icon' is a marker path. Album.drawArt recognizes it and loads the
            		// app icon from resources instead of from a file.
            		a.albumArt = "@drawable/icon";
                	
                	currentArt.add(new AlbumArtInstance(a));
            	}
             	
                // Passing a null key loads every setting once. This also builds the effect strings
                // and runs getAlbums a second time.
                onSharedPreferenceChanged(mPrefs,null);
        }
        
        
        
        /**
         * Re-reads every setting no matter which key changed; the key may be null, as when the
         * constructor calls this. Missing keys fall back to the defaults given here, for example
         * rate 'fast', size 'large' and 10 pieces.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            SpeedName = prefs.getString("livingwallpaper_ChangeRate", "fast");
            SizeName = prefs.getString("livingwallpaper_ArtSize", "large");
            MultiGlow = prefs.getBoolean("livingwallpaper_MultiGlow", false);
            Quality = prefs.getString("livingwallpaper_Quality", "medium");
            Desaturate = prefs.getBoolean("livingwallpaper_Desaturate", false);
            FadeIn = prefs.getBoolean("livingwallpaper_FadeIn", false);
            FadeOut = prefs.getBoolean("livingwallpaper_FadeOut", false);
            CollapseOut = prefs.getBoolean("livingwallpaper_CollapseOut", false);
            ZoomIn = prefs.getBoolean("livingwallpaper_ZoomIn", false);
            ZoomOut = prefs.getBoolean("livingwallpaper_ZoomOut", false);
            ExpandIn = prefs.getBoolean("livingwallpaper_ExpandIn", false);       
            ArtCount = prefs.getString("livingwallpaper_ArtCount", "10");       
            IsShifty = prefs.getBoolean("livingwallpaper_Shifty", false);       
            NowPlaying = prefs.getBoolean("livingwallpaper_NowPlaying", true);       
            
            // Turning now-playing off frees the current cover bitmap and clears its id.
            if (NowPlaying == false) 
            	if (playingArt != null) {
            	playingArt.recycle();
            	playingArt = null;
            	playingArtId ="";
            	}
            	
            // A seed of 0 makes drawArtA pick a new seed on the next frame, which reshuffles which
            // slot appears in each grid cell.
            seed = 0; //trigger re-randomize
            
            // The effect strings are tag lists such as '[OPAQUE][FadeIn][ZoomIn]', which
            // Album.drawArt checks with contains. With glow off, both strings get [OPAQUE], which
            // raises tile alpha from 100 to 165.
            InEffects = "";
            OutEffects = "";
        	if (!MultiGlow)
        		InEffects = InEffects + "[OPAQUE]";
        	if (FadeIn) InEffects = InEffects + "[FadeIn]";
        	if (ZoomIn) InEffects = InEffects + "[ZoomIn]";
        	if (ExpandIn) InEffects = InEffects + "[ExpandIn]";
	        	
	        if (!MultiGlow)
	        	OutEffects = OutEffects + "[OPAQUE]";
	        if (FadeOut) OutEffects = OutEffects + "[FadeOut]";
	        if (ZoomOut) OutEffects = OutEffects + "[ZoomOut]";
	        if (CollapseOut) OutEffects = OutEffects + "[CollapseOut]";

            // Rescans every source on each preference change, so a settings change also picks up
            // new covers.
            albums = getAlbums(); 
        }
     
  
                
        public void onCreate(SurfaceHolder surfaceHolder) {
                super.onCreate(surfaceHolder);

                // Without this, onTouchEvent would not receive the taps and drags used for double
                // taps and the simplify flag.
                setTouchEventsEnabled(true);
        }

        
        
        public void onDestroy() {
                super.onDestroy();
                // Removes any pending frame so the runnable can't draw after the engine is gone.
                mHandler.removeCallbacks(mDrawFrame);
                unregisterReceiver(mMusicReceiver);
                mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
                mVisible = visible;
                if (visible) {
                        drawFrame();
				} else {
						mHandler.removeCallbacks(mDrawFrame);
	                    
	                    for (AlbumArtInstance a : currentArt)
	                    {
	                    	a.album.recycle();
	                    }
				}
        }

        
        
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                        int height) {
                super.onSurfaceChanged(holder, format, width, height);
                
                // Stores the center of the new surface size.
                mCenterX = width / 2.0f;
                mCenterY = height / 2.0f;

                // Redraws at once so the grid and halo paths use the new width and height.
                drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
                super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
                super.onSurfaceDestroyed(holder);
                // Clearing mVisible stops the current frame from re-posting, even if it is already
                // running.
                mVisible = false;
                mHandler.removeCallbacks(mDrawFrame);
                
                for (AlbumArtInstance a : currentArt)
                {
                	a.album.recycle();
                }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep,
                        float yStep, int xPixels, int yPixels) {
                // xOffset runs from 0 to 1 across the launcher's pages and drives horizontal
                // panning in both modes.
                mOffset = xOffset;
                drawFrame();
        }

		/**
		 * Runs on a second touch-down within about four frames of the first. Below y=150, it makes
		 * three random attempts to start a fade-out. Only slots with neither animation running are
		 * changed, so fewer than three may start, and one slot may be picked twice.
		 */
		public void doubleTap(int x, int y)
		{
			 int z;
			
			 if (y>150) {
		         	for (int xxx=0;xxx<3;xxx++)
					{
	         			z = r.nextInt(currentArt.size());
			        	// -1 in both states means the slot is resting. Setting outState to 1
			        	// starts the countdown that the grid drawing lowers to 0 before it swaps
			        	// in a new album.
			        	if (currentArt.get(z).inState == -1 && currentArt.get(z).outState == -1)
			        		currentArt.get(z).outState = 1;
					}
			 }
		}
        
        @Override
        public void onTouchEvent(MotionEvent event) {
        	// doubleTapCountdown is set to 10 on each touch-down and drops by one per frame. A
        	// second down while it is still above 5 (fewer than 5 frames, about 160 ms) counts as
        	// a double tap.
        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
        		if (doubleTapCountdown>5) 
        			doubleTap((int) event.getX(), (int) event.getY());
        		doubleTapCountdown = 10;
        		// simplify stays true while a finger is down; mode B skips tile swaps during that
        		// time.
        		simplify = true;
        	}
        	
        	if (event.getAction() == MotionEvent.ACTION_UP)
        		simplify = false;
        	
            // Only move events keep the drag position; every other action resets it to -1.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mTouchX = event.getX();
                    mTouchY = event.getY();
            } else {
                    mTouchX = -1;
                    mTouchY = -1;
            }
            super.onTouchEvent(event);
        }
        
        int ix = 0;
        boolean musicServiceConnected = false;
        /**
         * These defaults hold only until the constructor's onSharedPreferenceChanged call replaces
         * them with stored values or preference defaults.
         */
        String SpeedName = "medium";
        String SizeName = "medium";
        boolean MultiGlow = true;
        boolean Desaturate = true;
        boolean IsShifty = false;
        boolean FadeOut = false;
        boolean ZoomOut = false;
        boolean CollapseOut = false;
        boolean FadeIn = false;
        boolean ZoomIn = false;
        boolean ExpandIn = false;
        boolean NowPlaying = true;
        String InEffects = "";
        String OutEffects = "";
        String ArtCount = "10";
        String Quality = "medium";
        /**
         * Double-tap countdown, lowered by one at the start of each drawFrame.
         */
        int doubleTapCountdown=0;
        
        /**
         * Slots currently in use. Grid cells pick slots by index, so one slot, and its album, can
         * appear in several cells at once.
         */
        ArrayList<AlbumArtInstance> currentArt = new ArrayList<AlbumArtInstance>();
        /**
         * Pool of decodable covers from getAlbums; slots draw random picks from it.
         */
        List<Album> albums;
        
        //Modes
    
        boolean modeA = true;  
        /**
         * With these values drawFrame runs mode A, because modeA is checked first.
         */
        boolean modeB = false;
        
        //Mode A Vars
        int swapCheckFrames=0;
        /**
         * Frame counter for the periodic slot-count check in both modes.
         */
        int slotCheckFrames=0;
        boolean simplify = false;
        
        //Now Playing Widget
        boolean isPlaying = false;
        /**
         * Now-playing state. playingArt is drawn over the grid when isPlaying is set and is freed
         * when the setting is turned off.
         */
        String ArtistName = "", TrackName = "", AlbumName = "", playingArtId ="";
        Bitmap playingArt = null;
        
        /**
         * Takes the music player's broadcasts. While NowPlaying is on, the cover of the pool album
         * with the playing album's name is decoded once and kept until another album plays; an
         * album missing from the pool leaves no cover.
         */
        private final BroadcastReceiver mMusicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	isPlaying = intent.getBooleanExtra("playing", false);
            	ArtistName = intent.getStringExtra("artist");
            	TrackName = intent.getStringExtra("track");
            	AlbumName = intent.getStringExtra("album");
            	
            	if (NowPlaying) {
            		String id = "";
            		for (Album a : albums)
            			if (a.name.equals(AlbumName))
            				id = a.albumArt;
            		
            		if (!id.equals(playingArtId)) {
            			if (playingArt != null)
            				playingArt.recycle();
            			playingArt = id.equals("") ? null : BitmapFactory.decodeFile(id);
            			playingArtId = id;
            		}
            	}
            }
        };
       
        //Mode B Vars (Album Wall)
        int lastw=0,lasth=0;
        /**
         * Mode B's offscreen wall, three surface widths wide. It is recreated when the surface
         * size changes.
         */
        BufferDrawable buffer = null;
        String buf ="FALSE";
        int zz=0;
        int initialBuildCount = 0;
        ArrayList<String> albumKeys = null; 
        /**
         * Shared random source for slot picks and for the grid seed.
         */
        Random r = new Random(); 
        /**
         * The first glow spot walks clockwise around a rectangle inset 100 px from each edge. The
         * second spot is its reflection through the screen center.
         */
        float tpaX=100, tpaY=100, 
        	tpbX=100,tpbY=100;
        /**
         * Vertical scroll in pixels for shifty columns, raised by one each frame and wrapped in
         * the grid methods.
         */
        float shiftyP = 0;
        
        
        void drawFrame() {
        	// Counts down the double-tap window once per frame.
        	if (doubleTapCountdown >0) doubleTapCountdown--;
       		if (modeA)
       			drawFrameModeA();
       		else if (modeB)
       			drawFrameModeB();
        }
        
        /**
         * Runs one mode A frame. It adjusts the slot count, starts a timed swap, moves the glow
         * spots, draws the halos, the tile grid and the now-playing image, then schedules the next
         * frame. A failed cover decode throws so the catch can draw an error message instead.
         */
        public void drawFrameModeA() {
        	
        	final SurfaceHolder holder = getSurfaceHolder();
            Rect frame = holder.getSurfaceFrame();
            int width = frame.width();
            int height = frame.height();
            
            // Turning now-playing off also hides the image at once, even if isPlaying was set.
            if (NowPlaying == false) isPlaying = false;
            
            slotCheckFrames++;
            
            // Every 51 frames (about two seconds), the slot count is checked. If the album pool
            // was empty, it rescans and rebuilds all slots; otherwise it grows or shrinks
            // currentArt to match ArtCount.
            if (slotCheckFrames > 50)
                 {
            	 slotCheckFrames = 0;
            	 if (albums != null && albums.size() == 0) { 
 	            	
 	            	// ArtCount must be one of '10' through '50'; any other value leaves the count
 	            	// at 10.
 	            	int count = 10;
 	            	
 	            	if (ArtCount.equals("10")) count = 10;
 	            	if (ArtCount.equals("20")) count = 20;
 	            	if (ArtCount.equals("30")) count = 30;
 	            	if (ArtCount.equals("40")) count = 40;
 	            	if (ArtCount.equals("50")) count = 50;
 	            	
 	            	albums = getAlbums();
 	            	// With more than two albums, every slot's cache is freed and all slots are
 	            	// rebuilt. Otherwise one placeholder slot is added to the existing ones, unless the
 	            	// last slot already is one.
 	            	if (albums.size()>2)
 	            	{
	 	                for (AlbumArtInstance a : currentArt)
	 	                {
	 	                	a.album.recycle();
	 	                }
	 	            		currentArt.clear();
	 	            		 
	 	            	for (int x=0;x<count;x++)
		                {
		                	Album a = albums.get(r.nextInt(albums.size()));

		                	currentArt.add(new AlbumArtInstance(a));
		                }
 	            	}
 	            	else if (!currentArt.get(currentArt.size()-1).album.albumArt.equals("@drawable/icon"))
 	            	{
 	            		Album a = new Album(1,"Unknown","Unknown");
 	            		a.albumArt = "@drawable/icon";
 	                	
 	                	currentArt.add(new AlbumArtInstance(a));
 	            	}
            	 } 
             	else if (albums != null  && albums.size() > 2) {
             		
             		int count = 10;
                	
                	if (ArtCount.equals("10")) count = 10;
                	if (ArtCount.equals("20")) count = 20;
                	if (ArtCount.equals("30")) count = 30;
                	if (ArtCount.equals("40")) count = 40;
                	if (ArtCount.equals("50")) count = 50;
                	while (currentArt.size() < count)
                    {
	                	Album a = albums.get(r.nextInt(albums.size()));
                    	currentArt.add(new AlbumArtInstance(a));
                    }
                    while (currentArt.size() > count) {
                    	currentArt.get(currentArt.size()-1).album.recycle();
                    	currentArt.remove(currentArt.size()-1);
                    }       
            	 }
            	 }
            
            
            // Every 11 frames, checks whether the rate delay has passed since the last swap: 18 s
            // on slow, 9 s on medium, 2 s on fast. If so, one random resting slot starts fading
            // out. If the picked slot is busy, the timer is not reset, so the next check tries
            // again.
            swapCheckFrames++;
            if (swapCheckFrames > 10) {
            	swapCheckFrames = 0;
            	int delaySeconds = 9;
            	
            	if (SpeedName.toLowerCase().equals("slow")) delaySeconds = 18;
        		if (SpeedName.toLowerCase().equals("medium")) delaySeconds = 9;
        		if (SpeedName.toLowerCase().equals("fast")) delaySeconds = 2;
        		
        		if ( SystemClock.elapsedRealtime() - mStartTime > delaySeconds*1000)
        		{
	        		int z = r.nextInt(currentArt.size());
		        	if (currentArt.get(z).inState == -1 && currentArt.get(z).outState == -1)
		        		{
			        		currentArt.get(z).outState = 1;
			        		mStartTime = SystemClock.elapsedRealtime();
		        		}
        		}
            	}
            
          
            // Each frame moves the spot by speed px: right along the top edge, down the right
            // edge, left along the bottom, then up the left edge. For example, on fast (8 px) a
            // spot at (100,100) moves to (108,100).
            int left = 100;
            int top = 100;
            int right = width - 100;
            int bottom = height - 100;
            int speed = 5; 
            
            if (SpeedName.toLowerCase().equals("slow")) speed = 1;
     		if (SpeedName.toLowerCase().equals("medium")) speed = 4;
     		if (SpeedName.toLowerCase().equals("fast")) speed = 8;
            
            
            // Tile edge in pixels, chosen by the art size setting; unknown values keep 100.
            int size = 100;
            if (SizeName.toLowerCase().equals("small")) size = 50;
     		if (SizeName.toLowerCase().equals("medium")) size = 100;
     		if (SizeName.toLowerCase().equals("large")) size = 150;
    
     		if (tpaY <= top) {
                tpaY = top;
                tpaX += speed;
              	}
	            if (tpaX >= right) {
	                tpaX = right;
	                tpaY += speed;
	              	}
	            if (tpaY >= bottom) {
	                tpaY = bottom;
	                tpaX -= speed;
	              	}
	            // At the top-left corner the spot is clamped and turned to the right in the same
	            // frame, so it does not stall there.
	            if (tpaX <= left) {
		                tpaX = left;
		                tpaY -= speed;
	                	if (tpaY <= top) {
	    	                tpaY = top;
	    	                tpaX += speed;
	    	              	}	
	              	}
	            
	          // Reflects the first spot through the center; on a 480x800 screen, (108,100) gives
	          // (372,700).
	          tpbY = height - tpaY;
	          tpbX = width - tpaX;      
            
	        // Low uses small halo sprites and half-size art. Medium keeps small halos with
	        // full-size art. High uses full-size halos. Any other value keeps the medium settings.
	        boolean haloQuality = false;
	        boolean artQuality = true;
	      	if (Quality.toLowerCase().equals("low")) {
	      		haloQuality= false;
	      		artQuality = false;
	      	}
	      	
	      	if (Quality.toLowerCase().equals("medium")) {
	      		haloQuality = false;
	      		artQuality = true;
	      	}
	      	
	      	if (Quality.toLowerCase().equals("high")) {
	      		haloQuality = true;
	      		artQuality = true;
	      	}
	      	
	      	Canvas c = null;
            try {
                    // lockCanvas can return null when no surface is ready; in that case nothing is
                    // drawn this frame.
                    c = holder.lockCanvas();
                    if (c != null) {
                            // draw something
                            c.save();
                            c.drawColor(Color.BLACK);

                            // With glow off, the halo sprites are freed so their memory is not
                            // held. drawHaloA rebuilds them when glow is turned back on.
                            if (MultiGlow)
                            	drawHaloA(c, haloQuality);
                            else
                            {
                            	if (haloSpriteA!=null)
                    				haloSpriteA.recycle();
                    			
                    			if (haloSpriteB!=null)
                    				haloSpriteB.recycle();
                    			
                    			haloSpriteA = null;
                    			haloSpriteB = null;
                            }
                            
                            // Album.drawArt returns the engine-wide success field, which changes
                            // only when a cover is decoded. So this reflects the most recent
                            // decode rather than every tile in the frame.
                            if (drawArtA(c, width, height, size, artQuality))
                            	success = true;
                            

                            // The image sits at y=40 when the offset is 0.5 and moves up as the
                            // offset nears either end. An offset of 0 or 1 gives 40 - 500*1 =
                            // -460.
                            if ((isPlaying)  && playingArt != null) {
                            	c.drawBitmap(playingArt, 0, 40 - (500 * Math.abs((mOffset*2)-1)), mPaint);
                            }

                            c.restore();
                    }
                    
                    // Throwing here sends control to the catch, which draws the error text in
                    // place of a normal finish.
                    if (success == false)
                    	throw new Exception("Album Art Not Loaded");
                
                  } catch (Exception ex) 
                  {
                	  // Draws three centered lines at y 45, 60 and 75. Each line is centered by
                	  // subtracting half its measured width from the middle of the surface.
                	  mPaint.setStrokeWidth(0);
              		  mPaint.setColor(Color.WHITE);
              		  mPaint.setTextSize(12);
              		  mPaint.setTextAlign(Paint.Align.LEFT);
              		  if (c != null) {
              		  String s =  "Error: Album Art Not Loaded";
                      float ww = mPaint.measureText(s);
                	  c.drawText(s,width/2-ww/2,45,mPaint);
                      s =  "  Leave Model and Android ver in a";
                      ww = mPaint.measureText(s);
                      c.drawText(s,width/2-ww/2,60,mPaint);
                      s =  "  comment and I will try to fix";
                      ww = mPaint.measureText(s);
                	  c.drawText(s,width/2-ww/2,75,mPaint);
              		  }
                  } finally {
                        	// Any exception from this restore, including the one thrown when c is
                        	// null, is swallowed so that a locked canvas is still posted.
                        	try {c.restore();} catch (Exception ex2) {}
                        	if (c != null) 	
                        		holder.unlockCanvasAndPost(c);
                  }

                // Removing before posting keeps at most one pending frame, even when several
                // callbacks call drawFrame directly.
                mHandler.removeCallbacks(mDrawFrame);
                if (mVisible) {
                        mHandler.postDelayed(mDrawFrame, 40);
                }
        }

        /**
         * Shared by the draw methods and Album.drawArt; it records whether the most recent cover
         * decode worked.
         */
        boolean success = false;
      
        /**
         * One tile slot: an Album plus its animation progress. inState rises from 0 to past 1
         * while the tile enters, and outState falls from 1 to below 0 while it leaves. -1 marks
         * either one as idle. New slots start by entering.
         */
        public class AlbumArtInstance {
        	public float inState = 0; //-1 value represents inactive
        	public float outState = -1; //-1 value represents inactive
        	/**
        	 * Set the first time a slot is reached in a frame, so a slot shown in several cells
        	 * advances its animation only once per frame.
        	 */
        	public boolean animationShot = false;
        	Album album = null;
        	
        	public AlbumArtInstance(Album album)
        	{
        		this.album = album;
        	}
        	
        	/**
        	 * Frees the old album's cached bitmap before switching. Any other slot that shares
        	 * that Album rebuilds the cache on its next draw.
        	 */
        	public void setAlbum(Album a) {
        		if (album != null)
        			album.recycle();
        		
        		album = a;
        	}
        	 
        	/**
        	 * An entering slot uses the in-effects at inState, and a leaving slot uses the
        	 * out-effects at outState. A resting slot passes state 0 and keeps only [OPAQUE], so
        	 * its alpha matches the other tiles.
        	 */
        	public boolean drawArt(Canvas c, float x, float y, float w, float h, Paint p, boolean desaturate, String inEffects, String outEffects, boolean quality) {
        		if (inState != -1) 
        			return album.drawArt(c, x, y, w, h, p, desaturate, inEffects, inState, quality);
        		else if (outState != -1)
        			return album.drawArt(c, x, y, w, h, p, desaturate, outEffects, outState, quality);
        		else
        			return album.drawArt(c, x, y, w, h, p, desaturate, (inEffects.contains("[OPAQUE]")) ? "[OPAQUE]" : "", 0, quality);
        	}
        }
       
        /**
         * 0 means a new seed is picked. Reseeding rr with the same value every frame repeats the
         * per-cell picks, which keeps the grid layout stable.
         */
        long seed = 0;
        
        /**
         * Halo quality used for the cached sprites; a change in quality forces both sprites to be
         * rebuilt.
         */
        boolean lastQuality = false;
        
        /**
         * Cached halo sprites. They are rebuilt when null, which happens after quality changes or
         * after the glow is turned off.
         */
        Bitmap haloSpriteA = null;
    	Bitmap haloSpriteB = null;
    	
        /**
         * Fills a grid of size-px cells two surface widths wide, over the height plus one extra
         * row. The grid pans by mOffset, and only columns within one tile of the visible area are
         * drawn. Returns true if any drawn tile reported success.
         */
        boolean drawArtA(Canvas c,int width, int height, int size, boolean quality) {
        	
        	if (seed ==0)
        		seed = r.nextLong();
        	
        	Random rr = new Random(seed);
        
        	boolean success = false;
        	int sz = size;
        	int sheight = 0;
            // Rounds the height up to a multiple of the tile size. For example, height 800 with
            // size 150 gives sheightA 900, and then sheight 1050 for wrapping.
            while (sheight < height)
            	sheight += sz;
            
            int sheightA = sheight;
            sheight += sz;
            
            // The shifty scroll moves 1 px per frame and wraps back to 0 after passing sheight.
            shiftyP+=1;
            if (shiftyP > sheight) shiftyP = 0;
        	
            boolean updown = false;
            
            for (AlbumArtInstance artt : currentArt) {
        		artt.animationShot = false;
        	}
        		
        	// updown flips every column, so in shifty mode neighbouring columns scroll in opposite
        	// directions.
        	for(int x=0; x<width*2; x+=sz)
            {
            	if (updown)
            		updown=false;
            	else
            		updown=true;
            		
            	// Starting one tile above 0 gives a row that can scroll into view from the top.
            	for(int y=-sz; y<sheightA; y+=sz)
	            {        		
	        		int i = rr.nextInt(currentArt.size()); if (i>= currentArt.size()) i = 0;
	        		
	        		if (i < currentArt.size()) 
	        		{
		        		AlbumArtInstance ii = currentArt.get(i);
		        		
		        		if (! ii.animationShot)
		        		{
		        			ii.animationShot = true;
		        			// Step per frame: 0.05 on slow, 0.1 on medium, 0.2 on fast. For
		        			// example, an entry on medium needs about ten frames (0.4 s) to pass 1
		        			// and finish.
		        			float sp = 0.1f;
		        			if (SpeedName.toLowerCase().equals("slow")) sp = 0.05f;
		    	    		if (SpeedName.toLowerCase().equals("medium")) sp = 0.1f;
		    	    		if (SpeedName.toLowerCase().equals("fast")) sp = 0.2f;
		    	    		
			        		if (ii.inState != -1)
			        		{ 
			        			ii.inState += sp;
			        			if (ii.inState > 1) ii.inState = -1;
			        		}
			        		
			        		// Starting an exit cancels any entry. When outState drops below 0, the
			        		// slot gets a random album from the pool and enters again from 0. If
			        		// that pick fails, the old album stays and the entry still restarts.
			        		if (ii.outState != -1)
			        		{ 
			        			ii.inState = -1; // terminate in state
			        			
			        			ii.outState -= sp;
			        			if (ii.outState <0) { 
			        				ii.outState = -1;
			        				
			        				try {
			                        	Random r = new Random();
			                        	Album a = albums.get(r.nextInt(albums.size()));
			                        	
			                        	ii.setAlbum(a);
		                        	}
		                        	catch (Exception ex) {}
			        				
			        				ii.inState =0;
			        				}
			        		}
		        		}
		        		
			        		// Example: width 480 and mOffset 0.5 shift by 240. Column x=600 lands
			        		// at 360 and is drawn; x=0 lands at -240, past -sz for size 150, and
			        		// is skipped.
			        		if (x - mOffset * width > -sz && x - mOffset * width < width+sz) {
		        				float sh = y;
		        					// Shifty columns move down or up by shiftyP and wrap by
		        					// sheight so tiles come back in from the other edge.
		        					if (IsShifty) {					
							        	if (updown) {
							        		sh += shiftyP;
							        		if (sh > sheightA) 
							        			sh -= sheight;
							        	} else {
							        		sh -= shiftyP;
							        		if (sh < -sz) sh += sheight;
							        	}
		        					}	
		        					
	        							if (ii.drawArt(c, x - mOffset * width, sh, sz, sz, mPaint, Desaturate, InEffects, OutEffects, quality))
	        										success = true;
			        		}
	        		}
	        		else {
	        			success = false;
	        		}
	            }
            }
        
        	return success;
        }

        /**
         * Draws two glow spots. The first is a yellowish disc that fades to black and is fully
         * opaque across its square, centered at tpa. The second is a cyan disc whose alpha fades,
         * centered at tpb. On low quality both sprites are tiny (46 and 42 px) but are stretched
         * to the same 600 and 500 px squares.
         */
        void drawHaloA(Canvas c, boolean quality) {
        	if (quality != lastQuality) {
        		if (haloSpriteA!=null)
    				haloSpriteA.recycle();
    			haloSpriteA = null;
    			
    			if (haloSpriteB!=null)
    				haloSpriteB.recycle();
    			haloSpriteB = null;
        		lastQuality = quality;
        	}
        		
        		// Sprite radius: 300 on high, 23 otherwise. sz is half the drawn square on screen.
        		int rd = 300; if (quality) rd = 300; else rd = 23;
        		int sz = 300;
	        	if (haloSpriteA == null) { 
	        		 haloSpriteA = 
        	    	Bitmap.createBitmap(rd*2, rd*2, Bitmap.Config.ARGB_8888);
        	    
	        		int r = 120, g = 120, b = 0;
        		
	        		// opaque, color fades towards the edge
	        		for (int x=-rd; x<rd; x++)
	        			for (int y=-rd; y<rd; y++)
			    			{  	
	        				// d is 1 at the center and 0 at radius rd and beyond. With rd 23, a
	        				// pixel 23 px from the center gets 0 and the center gets 1.
	        				double d = (rd-Math.sqrt(x*x + y*y))/rd;
				    			if (d<0) d=0;
				    			int a = 255;
	        		
				    			haloSpriteA.setPixel(rd+x, rd+y, Color.argb(a,(int)(r*d),(int)(g*d),(int)(b*d)));
			    			}
	        	}
	        			
	        			// Scales the whole sprite to a 2*sz square around the spot, whatever the
	        			// sprite's own size.
	        			Rect src = new Rect(0,0,rd*2,rd*2);
	        			Rect dest = new Rect((int)tpaX-sz,(int)tpaY-sz,(int)tpaX+sz,(int)tpaY+sz);
	        			c.drawBitmap(haloSpriteA,src,dest,mPaint);
	        			
	        			sz = 250;
	        			// The second sprite has its own radius: 250 on high, 21 otherwise.
	        			if (quality) rd = sz; else rd = 21;
	        			
	        			if (haloSpriteB == null) { 
	              		 haloSpriteB = 
	              	    	Bitmap.createBitmap(rd*2, rd*2, Bitmap.Config.ARGB_8888);
	              	    
	        		       		int r = 0, g = 120, b = 120;
	        		       		// full color, alpha fades towards the edge
	        		       		for (int x=-rd; x<rd; x++)
	        		       			for (int y=-rd; y<rd; y++)
		        		    			{  	
	        		       				double d = (rd-Math.sqrt(x*x + y*y))/rd;
		        		    			if (d<0) d=0;
		        		    			// Here d controls alpha rather than color; resetting it to
		        		    			// 1 keeps the cyan at full strength all the way to the
		        		    			// edge.
		        		    			int a = (int)(255*d);
		        		    			d = 1;
		        		    			
		        		 				haloSpriteB.setPixel(rd+x, rd+y, Color.argb(a,(int)(r*d),(int)(g*d),(int)(b*d)));
		        		    			}
	              	}
	        			
	              	BitmapDrawable tpb = new BitmapDrawable(haloSpriteB);
		        	
                       // Filtering is off, so a small low-quality sprite is enlarged without
                       // smoothing.
                       tpb.setFilterBitmap(false);
                       tpb.setAntiAlias(false);
	        		   tpb.setBounds(new Rect((int)tpbX-sz,(int)tpbY-sz,(int)tpbX+sz,(int)tpbY+sz));
	        		   tpb.draw(c);
        }
        
	    
        
        /**
         * A cover source plus a lazily built, scaled bitmap cache. The cache is dropped whenever
         * the requested quality, desaturation or tile size differs from the last draw. Mixing
         * those settings in calls on the same Album causes a rebuild each time they change.
         */
        public class Album {
        	public int albumId;
            public String name;
            public String albumArt;
            public String artist;
            BitmapDrawable cache = null;
            boolean desaturate = false;
            int size = 100;
         
            boolean isValid = true;
            
            public Album(int id, String name, String artist) {
                this.albumId = id;
                this.name = name;
                this.artist = artist;
            }
            
          
            /**
             * Decodes the whole image only to check that it loads; the bitmap itself is not kept.
             */
            public boolean test()
            {
            	isValid = true;

            	isValid = BitmapFactory.decodeFile(albumArt) !=null;
            	return isValid;
            }
            
            /**
             * Frees the cached bitmap; the next drawArt call rebuilds it from albumArt.
             */
            public void recycle() {
            	if (cache != null)
            	{
            		cache.getBitmap().recycle();
            		cache = null;
            	}
            }
            boolean quality = false;
            /**
             * Returns false only when there is no path. Otherwise it returns the engine's success
             * field, which is updated only when this call builds a new cache.
             */
            public boolean drawArt(Canvas c, float x, float y, float w, float h, Paint p, boolean desaturate, String effects, float state, boolean quality) {
            	if (albumArt==null)
            		return false;
            	

            	//force a redraw if changing desaturation, or size, or quality
            	if (quality != this.quality) {
            		if (cache!=null) {
                		cache.getBitmap().recycle();
                		cache = null;
                	}
            		this.quality = quality;
            	}
            		
            	if (desaturate != this.desaturate) { 
            		if (cache!=null) {
                		cache.getBitmap().recycle();
                		cache = null;
                	}
            		this.desaturate = desaturate;
            	}
            	
            	// Tiles are square, so the larger side sets the cache size.
            	int size = Math.max((int) w, (int) h); 
            	if (size != this.size) {
            		if (cache!=null) {
                		cache.getBitmap().recycle();
                		cache = null;
                	}
            		this.size = size;
            	}
            	
            	if (cache== null) {
                	
                	// With quality off the cache is half size and is enlarged when drawn; for
                	// example, 150 becomes 75.
                	int sz = this.size / (quality?1:2);
                	
                	Bitmap temp = null;
                	if (albumArt.equals("@drawable/icon"))
	                	temp = 
	                	 BitmapFactory.decodeResource(getResources(),R.drawable.icon);
	               	else
	                		temp = 
	                		 BitmapFactory.decodeFile(albumArt);
                	
                	// A cover that won't decode falls back to the app icon and marks the Album
                	// invalid, so the tile still draws.
                	if (temp == null) {
                			isValid = false;
                			temp = 
                			 BitmapFactory.decodeResource(getResources(),R.drawable.icon);
                			success = false;
                			
                	} else {
                		success = true;
                	}
                
                	Bitmap work = Bitmap.createScaledBitmap(temp,sz,sz,true);
                	temp.recycle();
                	
                	// Averages the three channels and forces full alpha; for example, (200,100,0)
                	// becomes gray 100.
                	if (desaturate) {
	                	
                    int[] pixels = new int[sz*sz];       
                    
                    work.getPixels(pixels, 0, sz, 0, 0, sz, sz);
                  
                    for (int i=0; i<pixels.length; i++)
                    {
                            int cx = ((Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i]))/3);
                    		pixels[i] = Color.argb(255,cx,cx,cx);
                    }
                
                    work.setPixels(pixels, 0, sz, 0, 0, sz, sz);
                	}
                    
                    cache = new BitmapDrawable(work);
                    
                    cache.setFilterBitmap(false);
            	}
                    
                // Base alpha is 100, or 165 when the tags include [OPAQUE].
                int alp = 100;
                if (!effects.equals("") && effects.contains("[OPAQUE]"))
                	alp = 165;
                
                cache.setAlpha(alp);
                
             	cache.setBounds((int)x,(int)y,(int)(x+w),(int)(y+h));
             	cache.setGravity(Gravity.LEFT | Gravity.TOP | Gravity.RIGHT | Gravity.BOTTOM);

             	
            	if (!effects.equals(""))
                {
    	
                 	// Fades scale alpha by the state; for example, 165 at state 0.5 gives 82.
                 	if (effects.contains("[FadeIn]") || effects.contains("[FadeOut]"))
                     	cache.setAlpha((int)(alp*state));
    	            	
                 	// Shrinks the width from the right by h*(1-state), so the tile grows back to
                 	// full width as the state reaches 1.
                 	if (effects.contains("[FlipOut]") || effects.contains("[FlipIn]")) {
                 		
                 		cache.setGravity(Gravity.LEFT | Gravity.CLIP_HORIZONTAL);
                 		int wf = (int)(h*(1-state));
                 		int hf = 0;
    	               	cache.setBounds((int)x,(int)(y+hf),(int)(x+w-wf),(int)(y+h-hf));
                 	}
                 	else if (effects.contains("[ExpandIn]") || effects.contains("[CollapseOut]")) {
                 		// Narrows the tile evenly from both sides. With h 100 at state 0, wf is
                 		// 47, leaving a 6 px strip; at state 1 it is full width.
                 		int wf = (int)((h/2.1)*(1-state));
                 		int hf = 0;
	                 	cache.setBounds((int)x+wf,(int)(y+hf),(int)(x+w-wf),(int)(y+h-hf));
	                }
	               	else if (effects.contains("[ZoomIn]") || effects.contains("[ZoomOut]")) {
	               		// Shrinks toward the center in both directions. wf is taken from h and hf
	               		// from w, which match on square tiles.
	               		int wf = (int)((h/2.1)*(1-state));
                 		int hf = (int)((w/2.1)*(1-state));
                 		cache.setBounds((int)x+wf,(int)y+hf,(int)(x+w-wf),(int)(y+h-hf));
	               	}
            	}
            	
               cache.draw(c);

        		return success;
            }
        }



        
        /**
         * Album-wall mode. It paints covers into an offscreen buffer three surface widths wide, a
         * few tiles per frame. It then draws that buffer at alpha 150 over two tinted halos,
         * panned by the launcher offset. Recreating the buffer after a size change clears the
         * wall.
         */
        public void drawFrameModeB() {
        	
        	final SurfaceHolder holder = getSurfaceHolder();
            Rect frame = holder.getSurfaceFrame();
            int width = frame.width();
            int height = frame.height();
            
            int size = 100;
            if (SizeName.toLowerCase().equals("small")) size = 50;
     		if (SizeName.toLowerCase().equals("medium")) size = 100;
     		if (SizeName.toLowerCase().equals("large")) size = 150;	
     		
     		// Grid size of the wall; a 480x800 surface at size 100 gives 14 columns and 8 rows,
     		// 112 cells in total.
     		int ixwidth = (frame.width()*3)/size;
     		int ixheight = (frame.height())/size;
     		
     		// Any change in surface size drops the buffer so it is rebuilt at the new size.
     		if (width*3 != lastw || height != lasth) {
     			if (buffer!=null)
     				buffer.recycle();
     			buffer = null;
     			buf = "FALSE";
     		}
     		
     		if (buffer == null) {
     			buf = "FALSE";
     			if (width > 0 && height > 0)
     			{
     				buf="TRUE";
                	buffer = new BufferDrawable(width*3,height); 
                	
                	lastw = width*3;
                	lasth = height;
                	
                	albumKeys = new ArrayList<String>();
                	for (int x=0;x>ixwidth;x++)
                	{
                		for (int y=0;y>ixheight;y++)
                		{
                			albumKeys.add("");
                		}
                	}
                }
     		}
     
            try {
            	
	            	int total = ixwidth * ixheight; 
	            	slotCheckFrames++;
	                // Every 251 frames (about ten seconds), if the album pool is empty, it rescans
	                // and rebuilds one slot per grid cell.
	                if (slotCheckFrames > 250)
	                	 {
	                	 slotCheckFrames = 0;
	                	 if (albums != null && albums.size() == 0) {
		 	            	
		 	            	if (ArtCount.equals("1")) {}
		 	            	if (ArtCount.equals("2")) {}
		 	            	if (ArtCount.equals("3")) {}
		 	            	if (ArtCount.equals("4")) {}
		 	            
		 	            	albums = getAlbums();
		 	            	if (albums.size()>2)
		 	            	{
			 	                for (AlbumArtInstance a : currentArt)
			 	                {
			 	                	a.album.recycle();
			 	                }
			 	            		currentArt.clear();
			 	            		 
			 	            	Random r = new Random();
			 	            	for (int x=0;x<total;x++)
				                {
				                	Album a = albums.get(r.nextInt(albums.size()));

				                	currentArt.add(new AlbumArtInstance(a));
				                }
		 	            	}
		 	            	else if (!currentArt.get(currentArt.size()-1).album.albumArt.equals("@drawable/icon"))
		 	            	{
		 	            		Album a = new Album(1,"Unknown","Unknown");
		 	            		a.albumArt = "@drawable/icon";
		 	                	
		 	                	currentArt.add(new AlbumArtInstance(a));
		 	            	}
	            	 	} 
	                }
	            	
	            	swapCheckFrames++;
	            	
	            	// Unless a finger is down, each frame tries four swaps. The first 50 swaps
	            	// ignore the timer so the wall fills quickly; later swaps wait for the rate
	            	// delay since the previous one. A swap gives a random slot a random album and
	            	// paints it into a random buffer cell.
	            	if (!simplify)
	            	if (swapCheckFrames > 0) {
	            		swapCheckFrames=0;
	            		for (int cc=0;cc<4;cc++)
	            		{
	                    	int delaySeconds = 9;
	                    	if (SpeedName.toLowerCase().equals("slow")) delaySeconds = 18;
	                		if (SpeedName.toLowerCase().equals("medium")) delaySeconds = 9;
	                		if (SpeedName.toLowerCase().equals("fast")) delaySeconds = 2;
	                		if (initialBuildCount < 50 || SystemClock.elapsedRealtime() - mStartTime > delaySeconds*1000) {
	                			 	initialBuildCount++;
	                		
	                				mStartTime = SystemClock.elapsedRealtime();
									Random r = new Random();
									
									zz = currentArt.size();
									int ix = r.nextInt(currentArt.size());
									zz++;
									AlbumArtInstance ii = currentArt.get(ix);
									
		                        	Album a = albums.get(r.nextInt(albums.size()));
		                        	ii.setAlbum(a);
		                        	
		                        	// Snaps to the grid; for example, nextInt returning 1000 with
		                        	// size 100 gives column 10 at x 1000.
		                        	int ww = (r.nextInt(width*3))/size;
		                        	int hh = (r.nextInt(height))/size;
		                        	
		                        	// Painted desaturated and at full quality with [OPAQUE] alpha.
		                        	// Each swap repaints the buffer cell and leaves the old cover
		                        	// underneath.
		                        	ii.drawArt(buffer.getCanvas(), ww*size, hh*size, size, size, mPaint, true, "[OPAQUE]", "[OPAQUE]", true);
	                			}	
	            		}
	            	}
	            	
	            if (buffer == null)
	            	buf = "FALSE";
	                
	            int left = 100;
	            int top = 100;
	            int right = width - 100;
	            int bottom = height - 100;
	            int speed = 5; 
	            
	            if (SpeedName.toLowerCase().equals("slow")) speed = 1;
	     		if (SpeedName.toLowerCase().equals("medium")) speed = 4;
	     		if (SpeedName.toLowerCase().equals("fast")) speed = 8;
	            
	     		if (tpaY <= top) {
	                tpaY = top;
	                tpaX += speed;
	              	}
		            if (tpaX >= right) {
		                tpaX = right;
		                tpaY += speed;
		              	}
		            if (tpaY >= bottom) {
		                tpaY = bottom;
		                tpaX -= speed;
		              	}
		            if (tpaX <= left) {
			                tpaX = left;
			                tpaY -= speed;
		                	if (tpaY <= top) {
		    	                tpaY = top;
		    	                tpaX += speed;
		    	              	}	
		              	}
		            
		          tpbY = height - tpaY;
		          tpbX = width - tpaX;      
	            
		        // Only high quality uses full-size halo sprites in this mode; any other value uses
		        // small ones.
		        boolean haloQuality = false;
		      	if (Quality.toLowerCase().equals("low")) {
		      		haloQuality = false;
		      	}
		      	
		      	if (Quality.toLowerCase().equals("medium")) {
		      		haloQuality = false;
		      	}
		      	
		      	if (Quality.toLowerCase().equals("high")) {
		      		haloQuality = true;
		      	}
		      	
		      	Canvas c = null;
		      	try {
                c = holder.lockCanvas();
                if (c != null) {
                            // draw something
                            c.save();
                            c.drawColor(Color.BLACK);
                            
                            if (simplify)
                            {
                            }
                            drawHaloB(c, haloQuality);
                          
                            // The shift runs from 0 to minus two widths, so offset 0 shows the
                            // left third of the buffer and offset 1 shows the right third.
                            buffer.drawWithAlpha(c, (int) (-mOffset*(width*2)), 0, 150);
                            c.restore();
                }
            	  
               } finally {
                            	try {c.restore();} catch (Exception ex2) {}
                            	if (c != null) 	
                            		holder.unlockCanvasAndPost(c);
                      }
              	} catch (Exception ex)
              	{
              	}
 
                    // Re-posts the next frame even if drawing threw, as long as the wallpaper is
                    // visible.
                    mHandler.removeCallbacks(mDrawFrame);
                    if (mVisible) {
                            mHandler.postDelayed(mDrawFrame, 40);
                    }
            }
        
		     
     
        /**
         * Grid drawing like drawArtA, but without the extra row. Shifty columns wrap by the
         * rounded height, and the scroll wraps at the raw height.
         */
        boolean drawArtB(Canvas c, int width, int height, int size, boolean quality) {
        	shiftyP+=1;
            if (shiftyP > height) shiftyP = 0;
        	if (seed ==0)
        		seed = r.nextLong();
        	
        	Random rr = new Random(seed);
        	
        	boolean success = false;
        	int sz = size;
        	int sheight = 0;
            while (sheight < height)
            	sheight += sz;
            
            boolean updown = false;
            
            for (AlbumArtInstance artt : currentArt) {
        		artt.animationShot = false;
        	}
        		
        	for(int x=0; x<width*2; x+=sz)
            {
            	if (updown)
            		updown=false;
            	else
            		updown=true;
            	
            	for(int y=-sz; y<height; y+=sz)
	            {        		
	        		int i = rr.nextInt(currentArt.size()); if (i>= currentArt.size()) i = 0;
	        		
	        		if (i < currentArt.size()) 
	        		{
		        		AlbumArtInstance ii = currentArt.get(i);
		        		
		        		if (! ii.animationShot)
		        		{
		        			ii.animationShot = true;
		        			float sp = 0.1f;
		        			if (SpeedName.toLowerCase().equals("slow")) sp = 0.05f;
		    	    		if (SpeedName.toLowerCase().equals("medium")) sp = 0.1f;
		    	    		if (SpeedName.toLowerCase().equals("fast")) sp = 0.2f;
		    	    		
			        		if (ii.inState != -1)
			        		{ 
			        			ii.inState += sp;
			        			if (ii.inState > 1) ii.inState = -1;
			        		}
			        		
			        		if (ii.outState != -1)
			        		{ 
			        			ii.inState = -1; // terminate in state
			        			
			        			ii.outState -= sp;
			        			if (ii.outState <0) { 
			        				ii.outState = -1;
			        				
			        				try {
			                        	Random r = new Random();
			                        	Album a = albums.get(r.nextInt(albums.size()));
			                        	
			                        	ii.setAlbum(a);
		                        	}
		                        	catch (Exception ex) {}
			        				
			        				ii.inState =0;
			        				}
			        		}
		        		}
		        		
			        		if (x - mOffset * width > -sz && x - mOffset * width < width+sz) {
		        				float sh = y;
		        					if (IsShifty) {					
							        	if (updown) {
							        		sh += shiftyP;
							        		if (sh > sheight) 
							        			sh -= sheight;
							        	} else {
							        		sh -= shiftyP;
							        		if (sh < 0) sh += sheight;
							        	}
		        					}	
		        					
	        							if (ii.drawArt(c, x - mOffset * width, sh, sz, sz, mPaint, Desaturate, InEffects, OutEffects, quality))
	        										success = true;
			        		}
	        		}
	        		else {
	        			success = false;
	        		}
	            }
            }
        
        	return success;
        }
        /**
         * Builds one white sprite with alpha that fades toward the edge. It draws the sprite twice
         * through multiply color filters: green at tpb, then blue at tpa. On low quality the
         * radius is 260/8 = 32, so a 64 px sprite is stretched to a 520 px square.
         */
        void drawHaloB(Canvas c, boolean quality) {
        	if (quality != lastQuality) {
        		if (haloSpriteA!=null)
    				haloSpriteA.recycle();
    			haloSpriteA = null;
    			
    			if (haloSpriteB!=null)
    				haloSpriteB.recycle();
    			haloSpriteB = null;
        		lastQuality = quality;
        	}
        		
        		int sz = 260;
        		int rd = sz; if (!quality) rd = sz/8;
        		
	        	if (haloSpriteA == null) { 
	        		 haloSpriteA = 
        	    	Bitmap.createBitmap(rd*2, rd*2, Bitmap.Config.ARGB_8888);
        	    
	        		int r = 200, g = 200, b = 200;
        		
	        		// full color, alpha fades towards the edge
	        		for (int x=-rd; x<rd; x++)
	        			for (int y=-rd; y<rd; y++)
			    			{  	
	        				double d = (rd-Math.sqrt(x*x + y*y))/rd;
				    			if (d<0) d=0;
				    			int a = (int)(255*d);
				    			d = 1;
	        		
	        			haloSpriteA.setPixel(rd+x, rd+y, Color.argb(a,(int)(r*d),(int)(g*d),(int)(b*d)));
			    			}
	        	}
	        			
	        			BitmapDrawable halo = new BitmapDrawable(haloSpriteA);
	        			
                        // Multiplying white by the filter color tints the sprite to that color,
                        // while the sprite's own alpha fade is kept.
                        halo.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                        halo.setFilterBitmap(false);
                        halo.setAntiAlias(false);
	        		    halo.setBounds(new Rect((int)tpbX-sz,(int)tpbY-sz,(int)tpbX+sz,(int)tpbY+sz));
	        		    halo.draw(c);
	        		   
	        		    halo.setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
                        halo.setFilterBitmap(false);
                        halo.setAntiAlias(false);
	        			halo.setBounds(new Rect((int)tpaX-sz,(int)tpaY-sz,(int)tpaX+sz,(int)tpaY+sz));
	        		    halo.draw(c);
        }
     
        /**
         * Wraps an ARGB bitmap and a Canvas on it. Callers paint into it through getCanvas and
         * draw it with drawWithAlpha. The Drawable overrides pass through to the inner
         * BitmapDrawable.
         */
        public class BufferDrawable extends Drawable {
        	BitmapDrawable bd = null;
    		public Bitmap bmp = null;
    		Canvas c = null;
    		boolean isRecycled = true;
    		
    		public BufferDrawable (int width, int height)
    		{
    			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    			bd = new BitmapDrawable(bmp);
    			
    			c = new Canvas(bmp);
    			isRecycled = false;
    		}
    		/**
    		 * After this bmp is null, so drawWithAlpha can't be used again; mode B sets its
    		 * reference to null right after calling this.
    		 */
    		public void recycle()
    		{
    			isRecycled = true;
    			bmp.recycle();
    			bmp = null;
    		}
    		
    		public Canvas getCanvas()
    		{
    			return c;
    		}
    		
    		@Override
    		public void setBounds(Rect bounds) {
    			bd.setBounds(bounds);
    		}
    		
    		
    		@Override
    		public void draw(Canvas canvas)
    		{
    			bd.draw(canvas);
    		}
    		
    		@Override
    		public int getOpacity()
    		{
    			return bd.getOpacity();
    		}
    		
    		@Override
    		public void setAlpha (int alpha)
    		{
    			bd.setAlpha(alpha);
    		}
    		
    		@Override
    		public void setColorFilter (ColorFilter cf)
    		{
    			bd.setColorFilter(cf);
    		}
    	
    	
    		/**
    		 * Sets the bounds to the bitmap's own size at the given offset, so the buffer is drawn
    		 * unscaled and only shifted.
    		 */
    		public void drawWithAlpha(Canvas c, int offsetx, int offsety, int alpha){
    			bd.setAlpha(alpha);
                bd.setBounds(offsetx,offsety, bmp.getWidth() + offsetx, bmp.getHeight() + offsety);
                bd.draw(c);
            }	
    	}
    }
}
