package com.bravelix.map;

import com.bravelix.map.tilesource.TileSource;

import java.util.ArrayList;

/**
 * contains information about a source which is made of multiple underlying sources
 * the class requires valid name, basePath and files
 */
public class MultipleSourceHelper {

	String name;
	String basePath;
	ArrayList<SingleSourceDescriptor> files;

	/**
	 * @param name
	 * @param basePath
	 * @param files the underlying sources
	 */
	public MultipleSourceHelper(String name, String basePath, SingleSourceDescriptor[] files){
		if(name == null || basePath == null || files == null)
			throw new IllegalArgumentException();
		this.name = name;
		this.basePath = basePath;
		// Elements are added to a list of their own so addSource can grow it later.
		this.files = new ArrayList<SingleSourceDescriptor>(files.length);
		for(int i=0; i<files.length; i++)
			this.files.add(files[i]);
	}
	public void addSource(SingleSourceDescriptor source){
		// A null source is ignored silently.
		if(source != null)
			files.add(source);
	}
	/**
	 * Non-static inner class: creating one needs an enclosing helper, as helper.new
	 * SingleSourceDescriptor(...).
	 */
	public class SingleSourceDescriptor{
		public String url;
		public int minZoom;
		public int maxZoom;
		public Bounds bounds[];
		public TileSource tileSource;
		/**
		 * @param url
		 * @param minZoom
		 * @param maxZoom
		 * @param bounds must not be null
		 */
		public SingleSourceDescriptor(String url, int minZoom, int maxZoom, Bounds bounds[]){
			// Accepts only minZoom of at least 1 and maxZoom of at most 20; tileSource starts
			// null.
			if(bounds == null || url == null || minZoom <= 0 || maxZoom > 20)
				throw new IllegalArgumentException();
			tileSource = null;
			this.url = url;
			this.minZoom = minZoom;
			this.maxZoom = maxZoom;
			this.bounds = bounds;
		}
	}
	public class Bounds{
		public int yMin; public int yMax; public int xMin; public int xMax;
		/**
		 * Argument order is y range first, then x range.
		 */
		public Bounds(int yMin, int yMax, int xMin, int xMax){
			this.yMin = yMin;
			this.yMax = yMax;
			this.xMin = xMin;
			this.xMax = xMax;
		}
	}
}
