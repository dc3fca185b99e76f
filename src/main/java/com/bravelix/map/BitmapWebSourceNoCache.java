package com.bravelix.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * url format: this assumes that the provider use a prefix to choose between several mirrors and to change url parameters position:
 * http://(optional){acb}.urlBody{z}/{x or y}/{y or x}.png
 *
 */
public class BitmapWebSourceNoCache extends BitmapSource{
    /**
     * handed to contructor: {@link #decodeRegex}
     */
    public static final String URL_REGEX_FORMAT = "http://(optional){acb}.urlBody{z}/{x or y}/{y or x}.png";
    private static final String TAG = "BitmapWebSource";
    private static final int HTTP_PREFIX_LENGTH = 7;    //i.e. the "http://" string length

    private String pathBody; //"tile.openstreetmap.org/"
    private ArrayList<String> pathPrefixChanger;    // will be used as a,b,c...
    /**
     * Index of the mirror letter for the next URL; getUrl advances it and wraps it to 0.
     */
    private int nextServer = 0;
    /**
     * true if the y parameter comes before the x parameter in the url
     */
    private boolean yBeforeX;

    /**
     *
     * @param name the tileSource name
     * @param urlRegex see {@link #URL_REGEX_FORMAT}
     * @param tileServer the tile server handed to the base source
     */
    public BitmapWebSourceNoCache(String name, String urlRegex, TileServer tileServer) {
        super(name, tileServer);
        // A malformed format throws IllegalArgumentException here, so the source is never built
        // half-configured.
        decodeRegex(urlRegex);
    }

    @Override
    public boolean initialize() {
        isInitialized = true;
        return isInitialized;
    }

    @Override
    public Bitmap getBitmap(Tile tile) {
        try{
            Log.d(TAG, "Downloading tile " + tile + " from the internet.");
            String urlPath = getUrl(tile.getZoom(), tile.getXTileNumber(), tile.getYTileNumber());
            URL url = new URL(urlPath);
            
            // A null decode is turned into an exception so it is logged and returned as null like
            // any other download failure.
            Bitmap bitmap;
            try (InputStream stream = url.openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
            if(bitmap == null)
            	throw new Exception("decodeStream failed");
            return bitmap;
        }
        catch(OutOfMemoryError e){
            Log.e(TAG, "memory allocation failed: " + e.getMessage());
        }
        catch(Exception e){
            Log.e(TAG, "download problem. message: " + e.getMessage());
        }
        return null;
    }
    /**
     * decodes the url format into the prefix changer, the body and the x/y order
     * @param urlRegex see {@link #URL_REGEX_FORMAT}
     */
    private synchronized void decodeRegex(String urlRegex){
        if(urlRegex == null || urlRegex.isEmpty())
            throw new IllegalArgumentException("urlRegex is empty or null.");
        pathPrefixChanger = new ArrayList<String>(3);
        int firstOpenParanthesis = urlRegex.indexOf('{');
		int firstCloseParanthesis = urlRegex.indexOf('}');

/*
 * urlRegex should be in the format:
 * assuming that the provider use a prefix to choose between several mirrors and to change url parameters position:
 * http://(optional){acb}.urlBody{z}/{x or y}/{y or x}.png
 */

        if(firstCloseParanthesis < firstOpenParanthesis)
            throw new IllegalArgumentException("urlRegex should be in the format: " +
			    URL_REGEX_FORMAT);
       
        int nextOpenParanthesis;
        if(firstOpenParanthesis == HTTP_PREFIX_LENGTH){
//the parenthesis right after the "http://" prefix holds the prefix changer, like {abc}
            for(int i = HTTP_PREFIX_LENGTH+1; i < firstCloseParanthesis; i++)   //we start one character after the opening parenthesis
                pathPrefixChanger.add("" + urlRegex.charAt(i));
            // Step past the '}' so the body starts with the character after it.
            firstCloseParanthesis++;
            nextOpenParanthesis = urlRegex.indexOf('{', firstOpenParanthesis+1);
        }
        else{
            //we do not have the prefix changer, then the body starts right after the http:// prefix
            nextOpenParanthesis = firstOpenParanthesis;
        	firstCloseParanthesis = HTTP_PREFIX_LENGTH;
        }
        pathBody = urlRegex.substring(firstCloseParanthesis, nextOpenParanthesis);
        // The first brace after the body must hold 'z'; only its first character is checked.
        if(urlRegex.charAt(nextOpenParanthesis+1) != 'z')
            throw new IllegalArgumentException("urlRegex should be in the format: " +
			    URL_REGEX_FORMAT);
        // Only the first letter of the third brace decides the order; the last brace and the
        // extension are not read, and getUrl always writes ".png".
        char yOrXchar = urlRegex.charAt(urlRegex.indexOf('{', nextOpenParanthesis+1)+1);
        if(yOrXchar != 'y' && yOrXchar != 'x')
            throw new IllegalArgumentException("urlRegex should be in the format: " +
			    URL_REGEX_FORMAT);
        yBeforeX = yOrXchar == 'y';
    }
    /**
     * * just like that: http://{a or b or c or...}.{body!}{z}/{y or x}/{x or y}.png
        * {y or x}/{x or y} cannot be part of the body.
        * returns something like: http://b.z/x/y.png
     * @return prefixChanger + body + z/y/x.png
     */
    private synchronized String getUrl(int z, int x, int y){
        StringBuilder sb = new StringBuilder(128);
        sb.append("http://");
        if(!pathPrefixChanger.isEmpty()){   //to mirror servers, like a,b,c, i.e. there is something before the body after the "http://" prefix
            // Wrap before use; with mirrors a, b, c, successive calls use a, b, c, a, b...
            if(pathPrefixChanger.size() <= nextServer) //(ABC...abc)
                nextServer = 0;
            sb.append(pathPrefixChanger.get(nextServer++));
        }
        sb.append(pathBody);
        // For z=14, x=9780, y=6640 this appends "14/9780/6640.png", or "14/6640/9780.png" when
        // yBeforeX is true.
        if(yBeforeX)
            sb.append(String.format("%d/%d/%d.png", z, y, x));
        else
            sb.append(String.format("%d/%d/%d.png", z, x, y));
        return sb.toString();
    }
}
