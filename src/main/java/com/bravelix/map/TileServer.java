package com.bravelix.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravelix.map.util.DiskLruImageCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs TileBuilder jobs on a low-priority pool and hands finished tiles to the renderer.
 */
class TileServer {

	/** The Constant TAG used for log cat */
	private static final String TAG = "TileServer";
		
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 40; // 40MB
	private static final int MEGABYTE = 1024 * 1024; // 1MB

	protected boolean diskCacheInitialized;
	/**  Disk LRU (read: Least Recently Used) cache to store recently used/visited bitmaps */
	protected DiskLruImageCache diskLruCache;
	
	/**  Object used to single thread through disk cache initialization code */
	protected final Object diskCacheLock = new Object();
	
	/** Subdirectory name of the disk cache */
	public static final String DISK_CACHE_SUBDIR = "AmudAnancache";

	/**  Queue of the current fetches that are in progress or pending */
	private Queue<Future<?>>currentDownloads;

	/** The executer is the thread pool to execute requests for tile render */
	private ThreadPoolExecutor executer;
	
	private Context context;
	private AnanMapsGLSurfaceView view;
	private int minZoom;
	private int maxZoom;
	private BitmapSource source; 
	/** Changed by the pool's builders and read by the caller, so it is synchronized. */
	private Set<String>activeDownloads;
	
	private static final long THEADS_BREATH_TIME = 1;
	private static final int DOWNLOAD_QUEUE_LENGTH = 30;
	private static final int MAX_FILE_FETCH_THREADS_NUM = 1;
	private static final int CORE_DOWNLOAD_THREADS_NUM = 2;
	private static final int MAX_DOWNLOAD_THREADS_NUM = 3;
	
	private String []initialTileSource;
	private String initialTileSourceName;
	int password;

	/**
	 * Instantiates a new tile server.
	 *
	 * @param view the GL surface view
	 */
	public TileServer(AnanMapsGLSurfaceView view, Context context, 
			String initSourceName, String [] initSourcePath, int password, int minZoom, int maxZoom){		
		this.view = view;
		this.context = context;
		currentDownloads = new LinkedList <Future<?>> ();        	    
		activeDownloads = Collections.synchronizedSet(new HashSet<String>());
        // Threads beyond the two core ones start only when the 30-slot queue is full. Once three
        // threads are busy and the queue is full, submit throws RejectedExecutionException. Extra
        // threads exit after one idle second.
        executer = new ThreadPoolExecutor(CORE_DOWNLOAD_THREADS_NUM,
        		MAX_DOWNLOAD_THREADS_NUM,
        		THEADS_BREATH_TIME, TimeUnit.SECONDS,
        		new ArrayBlockingQueue<Runnable>(DOWNLOAD_QUEUE_LENGTH, true),
        		new PriorityThreadFactory(Thread.MIN_PRIORITY));
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.source = null;
        this.diskCacheInitialized = false;
        this.diskLruCache = null;
        this.initialTileSourceName = initSourceName;
        this.initialTileSource = initSourcePath;
        this.password = password;
	}
	
	public class PriorityThreadFactory implements ThreadFactory {
		
		private ThreadFactory defaultThreadFactory;
		int priority;
		
	    public PriorityThreadFactory(int priority) {
	        this.priority = priority;
	        this.defaultThreadFactory = Executors.defaultThreadFactory();
	    }
	    
		@Override
		public Thread newThread(Runnable r) {
			Thread fetchThread = defaultThreadFactory.newThread(r);
			fetchThread.setPriority(priority);
			return fetchThread;
		}
	}

	/**
	 * Sets up the initial tile source.
	 */
	public void onCreate(){
		setSource(initialTileSourceName, initialTileSource, password, 0, 0);
	}
	
	/**
	 * 
	 * @param sourcePrefix source name
	 * @param uriPaths file paths or url template
	 * @param zipPassword zip password
	 * @param min min zoom
	 * @param max max zoom
	 * @return true if source was set up correctly
	 */
	public boolean setSource(String sourcePrefix, String [] uriPaths, int zipPassword, int min, int max){
		// An empty path list is refused and the current source stays.
		if (uriPaths.length == 0) return false;
		BitmapSource tempSource;
		// If the file template starts with http:// or https:// then it's web.
		if (uriPaths[0].startsWith("http://") || uriPaths[0].startsWith("https://")) {
			// If a source constructor throws IllegalArgumentException, the previous source stays
			// and false is returned.
			try{
				tempSource = new BitmapWebSource(sourcePrefix, uriPaths[0],  this);
			}catch (IllegalArgumentException e){
				Log.e(TAG, e.getMessage());
				return false;
			}
			source = tempSource;
			executer.setCorePoolSize(CORE_DOWNLOAD_THREADS_NUM);
			executer.setMaximumPoolSize(MAX_DOWNLOAD_THREADS_NUM);
			// The cache is built on a pool thread so its disk work stays off the caller. The flag
			// is set under diskCacheLock before notifyAll so waiters see the cache assigned.
			if (!diskCacheInitialized){
				executer.submit(new Runnable() {
					
					@Override
					public void run() {
				        synchronized (diskCacheLock) {
				        	// Initialize disk cache for tiles.
				    		diskLruCache = new DiskLruImageCache(context,
				                    DISK_CACHE_SUBDIR , DISK_CACHE_SIZE, 
				                    Bitmap.CompressFormat.PNG, 100);
				            diskCacheInitialized = true;
				            diskCacheLock.notifyAll(); // Wake any waiting Threads
				        }
					}
				});
			}
		} else {
			try{
				tempSource = new BitmapMultipleFileSource(sourcePrefix, uriPaths, zipPassword, this);
			}catch (IllegalArgumentException e){
				Log.e(TAG, e.getMessage());
				return false;
			}
			source = tempSource;
			// A single worker serializes file reads, and initialize runs before any tile job
			// queued after it.
			executer.setCorePoolSize(MAX_FILE_FETCH_THREADS_NUM);
			executer.setMaximumPoolSize(MAX_FILE_FETCH_THREADS_NUM);
			executer.submit(new Runnable() {
				@Override
				public void run() {
					source.initialize();
				}
			});
		}
		return true;
	}

	public boolean addSecondarySource(String uriRegexPath){
		return true;
	}

	/**
	 * Runs on a pool thread. requestRender makes the GL view draw the new tile.
	 */
	public boolean handleTileFetch(Tile tile){
		view.getRenderer().incomingTiles.add(tile);
		view.requestRender();
		return true;
	}

	/**  
	 * Notifies interested parties that a tile is being donloaded. 
	 */
	public void notifyActiveDownloadBegins(Tile tile) {
        activeDownloads.add(tile.toString());
	}
		
	/**  
	 * Notifies interested parties that a tile download has ended. 
	 */
	public void notifyActiveDownloadEnds(Tile tile) {
        activeDownloads.remove(tile.toString());
	}
	
	/**
	 * Attempts to retrieve bitmap with x, y and zoom
	 * by posting a fetch request to the executer.
	 * 
	 * @param zoom - tile zoom
	 * @param x - tile number on longitude
	 * @param y - tile number on latitude
	 * @return true, unless the tile is already in an active download
	 */
	public boolean requestTile(int zoom, int x, int y) {
		Tile tile = new Tile(source.getSourceName(), zoom, x, y);
        
        // A tile enters activeDownloads only when its builder starts, so a tile still waiting in
        // the queue can be queued again.
        if(activeDownloads.contains(tile.toString())) {
            Log.d(TAG, "requested tile is already in an active download.");
            return false;
        }
        TileBuilder tileBuilder = new TileBuilder(tile, source, this);
        
        try{
        	// A rejected job is only logged, and the method still returns true.
        	Future<?> future = executer.submit(tileBuilder);
            currentDownloads.offer(future); //Queue up new download request.
        } catch(RejectedExecutionException ree){
        	Log.e(TAG, "Execution of download tile " + tile + " rejected. " + ree.toString());
        }
        return true;
	}
	
	/** 
	 * Cancels all the download that are in the queue waiting for the execution threads 
	 */
	public void cancelQueuedDownloads() {
		Future<?> item;
        while((item = currentDownloads.poll()) != null) {
            // cancel(false) leaves running builds alone. purge then frees the queue slots held by
            // cancelled jobs.
            item.cancel(false);
        }	
        executer.purge();
	}
	
	public static int getTileSize(){
		return TileHelper.getTileSize();
	}

	public String getSourceName() {
		return source.getSourceName();
	}
}
