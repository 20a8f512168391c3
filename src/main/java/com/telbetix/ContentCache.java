/*
 * Holds one shared instance that finds named content in three places in turn and returns it as an
 * InputStream: bundled assets under a resolution-specific folder, then files in app private
 * storage, then a download from the server URL that is saved to private storage first. On top of
 * that lookup it reads whole XML documents into strings, keeps the latest changed config and
 * current-song XML, runs XPath expressions over them, and decodes images into Drawables. init must
 * be called before getInstance returns anything but null. A purge list, filled by initDynamicPurge
 * and shrunk by every lookup, lets callers delete cached files that were not requested since the
 * list was built.
 */
package com.telbetix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The ContentCache singleton is responsible for store/retrieve the different
 * content required to operate the app (e.g. images, XML).
 * <p>
 * Whenever a file is needed, it will follow these steps to find it:
 * <ol>
 * 	<li>Check if it is available among the application resources (assets)
 * 	<li>Check if it is available into the application cache
 * 	<li>Download it from the server 
 * </ol>
 */
public class ContentCache {
	private static final String TAG = "ContentCache";
	/**
	 * Set only by init; getInstance returns null until then, and a later init replaces the
	 * instance without carrying over config, song XML or the purge list.
	 */
	private static ContentCache singleton;
	
	private Context context;
	private String fallbackURL;
	/**
	 * Inserted after "android" to form the asset folder that getFile looks in first.
	 */
	private String deviceResolution;
	/**
	 * Last config text stored by isModifiedConfig; null until a non-empty, differing text arrives.
	 */
	private String config;
	private String currentSongXml;
    /**
     * Shared by every caller of getBlankDrawable; it is built with no bitmap, so it draws nothing.
     */
    private static Drawable blankDrawable = new BitmapDrawable((Bitmap)null);
    /**
     * Gate for executeDynamicPurge; only authorizeDynamicPurge sets it, and both initDynamicPurge
     * and a finished purge reset it.
     */
    private boolean isDynamicPurgeAuthorized = false;
    /**
     * Cache file names still eligible for deletion; getFile removes each name it is asked for, so
     * what remains are files not requested since initDynamicPurge.
     */
    private LinkedList<String> dynamicPurgeList;
    
	private ContentCache(Context context, String fallbackURL, String deviceResolution) {
		this.context = context;
		this.fallbackURL = fallbackURL;
		this.deviceResolution = deviceResolution;
		this.dynamicPurgeList = new LinkedList<String>();
	}

	public static ContentCache init(Context context, String fallbackURL, String deviceResolution) {
		ContentCache.singleton = new ContentCache(context, fallbackURL, deviceResolution);
		return singleton;
	}

	public static ContentCache getInstance() {
		return ContentCache.singleton;
	}

    /**
     * Copies until end of stream in 1024-byte chunks; neither stream is closed here, which is left
     * to the caller.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }

    /**
     * Resets the dynamic purge list to include all the files found on the app local storage. 
     */
    public void initDynamicPurge() {
        // After this, executeDynamicPurge does nothing until authorizeDynamicPurge is called
        // again.
        this.dynamicPurgeList.clear();
        this.isDynamicPurgeAuthorized = false;
        
    	// Snapshot of the private storage file names at this moment; files downloaded later are
    	// never added, so they survive the next purge.
    	for (String fileName : this.context.fileList()) {
    		this.dynamicPurgeList.add(fileName);
    	}
    }
    
    /**
     * Authorizes the clearing of the app local storage files.
     * In order to keep a file, it is sufficient to request it before
     * calling {@link #executeDynamicPurge()}. Any file not requested since
     * {@link #initDynamicPurge()} will then be purged.
     */
    public void authorizeDynamicPurge() {
    	this.isDynamicPurgeAuthorized = true;
    }
    
    /**
     * Purge all the files found on the local storage that weren't requested
     * since when the {@link #initDynamicPurge()} method has been called.
     */
    public void executeDynamicPurge() {
    	// Without authorization this returns with the list untouched, and later lookups keep
    	// shrinking it.
    	if (this.dynamicPurgeList == null || !this.isDynamicPurgeAuthorized) return;
    	for (String fileName : this.dynamicPurgeList) {
    		this.context.deleteFile(fileName);
    		Log.i(TAG, "Deleting (dynamic): "+fileName);
    	}
    	// Both resets make a second call do nothing until the list is rebuilt and authorized
    	// again.
    	this.dynamicPurgeList.clear();
    	this.isDynamicPurgeAuthorized = false;
    }
    
    /**
     * Purges all the files contained on the local storage.
     */
    public void purgeCache(){
    	Log.i(TAG, "Purging the cache...");
    	// Unlike the dynamic purge, this ignores the list and the authorization flag and leaves
    	// both unchanged.
    	for (String fileName : this.context.fileList()) {
    		this.context.deleteFile(fileName);
    		Log.i(TAG, "Deleting: "+fileName);
    	}
    }

    /**
     * Reads the XML content from the given stream.
     */
    private String fetchXML(InputStream inputStream){
    	// The empty URL is ignored because the reader is not null; the called method also closes
    	// the reader, and with it the given stream.
    	BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
    	return fetchXML("",in);
    }
    
    /**
     * Fetches the XML content at the given URL.
     * 
     * @param xmlURL URL where XML can be found
     * @return 		 content of the XML document found at the given URL, null in case of error
     */
    private String fetchXML(String xmlURL){
    	// A null reader makes the three-argument version open the URL itself.
    	return fetchXML(xmlURL, null);
    }
    
    /**
     * Fetches the XML content found at the given URL or in the provided BufferedReader
     * object.
     * 
     * @param xmlURL	URL where the XML document can be found
     * @param in		input BufferedReader containing the XML content
     * @return 			content of the XML document found at the given URL, or present 
     * 					 in the provided BufferedReader object, in case of error return null
     */
    private String fetchXML(String xmlURL, BufferedReader in){
        // Lines are joined without their line breaks; for example, "<a>" and "</a>" become
        // "<a></a>".
        String xml = "";
        // Stays false on any failure, so the result is null even if some lines were already read.
        boolean isParsingSucceded = false;
        try{
        	if(in == null){
	        	URL url = new URL(xmlURL);
	            in = new BufferedReader(new InputStreamReader(url.openStream()));
        	}
            for(String line = in.readLine(); line != null; line = in.readLine()){
                xml += line;
            }
            isParsingSucceded = true;
        }catch(MalformedURLException me){
        	if (me.getMessage() != null) {
        		Log.e(TAG, me.getMessage());
        	}
        }catch(IOException e){
        	if (e.getMessage() != null) {
        		Log.e(TAG, e.getMessage());
        	}
        }catch(Exception e){
        	if (e.getMessage() != null) {
        		Log.e(TAG, e.getMessage());
        	}
        }
	    finally{
	    	try{
	    		// Runs for a reader passed in as well as one opened here, so the caller's stream
	    		// is always closed after this call.
	    		if(in != null) { 
	    			in.close();
	    		}
	        }catch(IOException e){
	        	if (e.getMessage() != null) {
	        		Log.e(TAG, e.getMessage());
	        	}
	    	}
        }
	    if(isParsingSucceded){
	    	if(xml.length() > 0 && xml.charAt(0) == (char)65279){
	    		// Strips the byte order mark the stream could start with
	    		xml = xml.substring(1);
	    	}
	    }else{
	    	xml = null;
	    }
        return xml;
    }
    
    
    /**
     * Same as isModifiedConfig(false): only the server copy is considered.
     */
    public boolean isModifiedConfig(){
    	return isModifiedConfig(false);
    }
    
    /**
     * Loads the config file and stores it if it differs from the current one.
     */
    public boolean isModifiedConfig(boolean allowFallback){
    	// NOTE: from a UI perspective this function can do absolutely nothing
    	// when there is no internet AND no cached data
    	boolean isModifiedConfig = false;
    	
    	// Fetch the config file
    	Log.v(TAG, "Fetching config data...");
    	// Skips assets and cache, so the server is always tried, and a successful download also
    	// refreshes the cached copy.
    	InputStream in = this.getFile("config.plist", true, true);
    	
    	// Only if we found nothing on the server, we retrieve local versions
    	if (allowFallback) {
    		// The second try reads the cached copy only; the third checks assets and then the
    		// cache, and downloads again if both miss.
    		if (in == null) {
    			in = this.getFile("config.plist", true, false);
    		}
    		if (in == null) {
    			in = this.getFile("config.plist", false, false);
    		}
    	}
    	
    	if (in != null) {
    		// Reads the whole stream into text and closes it; the result is null if reading
    		// failed.
    		String newConfig = this.fetchXML(in);
    		// The stored config is replaced only by non-empty text that differs from it; an
    		// identical, empty or unread download returns false and keeps the old config.
    		if(!TextUtils.isEmpty(newConfig) && (this.config == null || this.config.compareTo(newConfig) != 0)){
    			Log.v(TAG, "Saving new config data...");
    			this.config = newConfig;
    			isModifiedConfig = true;
    		}	
    	}
    	
    	return isModifiedConfig;
    }
    
    /**
     * Fetches the current song XML and stores it if it differs from the current one.
     */
    public boolean isModifiedCurrentSongXML(String xmlUrlValue){
    	boolean isModified = false;
    	Log.v(TAG, "Fetching current song data...");
    	// A malformed or unreachable URL gives null, which counts as empty below.
    	String newCurrentSong = this.fetchXML(xmlUrlValue);
    	boolean emptyNewValue = TextUtils.isEmpty(newCurrentSong);
    	boolean emptyExistingValue = this.currentSongXml == null;
    	// The values count as the same only when both are present and equal; with no stored value
    	// yet, any non-empty download is a change.
    	boolean sameValue = !emptyExistingValue && !emptyNewValue && this.currentSongXml.compareTo(newCurrentSong) == 0;
		// An empty or failed fetch never overwrites the stored song, so getCurrentSongXML keeps
		// the last good value.
		if(!sameValue && !emptyNewValue){
			Log.v(TAG, "Saving new current song...");
			this.currentSongXml = newCurrentSong;
			isModified = true;
		}
    	return isModified;
    }
    
    /**
     * Unlike the config and song methods, nothing is stored; the caller gets the text or null.
     */
    public String fetchExternalXML(String xmlUrlExternal) {
    	Log.v(TAG, "Fetching external xml...");
    	return this.fetchXML(xmlUrlExternal);
    }
    
    public String getConfig() {
    	return this.config;
    }
    
    public String getCurrentSongXML() {
    	return this.currentSongXml;
    }
    
    /**
     * Returns the text content of every node matching the given expression.
     */
    public String[] getXPaths(String xPathExpression, String xml){    	
    	// Stays null if parsing or evaluation throws, so callers may get null as well as an empty
    	// array when nothing matches.
    	String[] values = null;
    	StringReader reader = null;
    	try{
    		reader = new StringReader(xml);
    		InputSource inputSource = new InputSource(reader);
    		XPath xPath = XPathFactory.newInstance().newXPath();
    		// A NODESET result holds every match in document order; each entry's text content
    		// includes the text of its descendants.
    		NodeList nodes = (NodeList) xPath.evaluate(xPathExpression, inputSource, XPathConstants.NODESET);
    		values = new String[nodes.getLength()];
    		for (int n = 0, len = nodes.getLength(); n < len; n++) {
    			Node node = nodes.item(n);
    			Log.v(TAG, "getXPath value = " + node.getTextContent());
    			values[n] = node.getTextContent();
			}
    	}catch(Exception e){
    		Log.e(TAG, "getXPath / Error reading XML: " + e.getMessage() + ", expression = "+xPathExpression);
    	}finally{
    		if(reader != null){
    			reader.close();
    		}
    	}
    	return values;
    }

    /**
     * Returns the text of the node matching the given expression.
     */
    public String getXPath(String expression, String xml){    	
    	// Returns "" both when nothing matches and when the XML cannot be read, so callers cannot
    	// tell the two apart.
    	String value = "";
    	Log.v(TAG, "getXPath( " +expression + " in " + xml);
    	StringReader reader = null;
    	try{
    		reader = new StringReader(xml);
    		InputSource inputSource = new InputSource(reader);
    		XPath xPath = XPathFactory.newInstance().newXPath();
    		// Appending "/text()" yields the first matching text child; for example, "/song/title"
    		// on "<song><title>Hi</title></song>" gives "Hi".
    		value = xPath.evaluate(expression + "/text()", inputSource);
    		Log.v(TAG, "getXPath value = " + value);
    	}catch(Exception e){
    		Log.e(TAG, "getXPath / Error reading XML: " + e.getMessage() + ", expression = "+expression);
    	}finally{
    		if(reader != null){
    			reader.close();
    		}
    	}
    	return value;
    }
    
    /**
     * Evaluates the given expression against the current song XML.
     */
    public String getXPath(String expression){
    	// Uses the song XML last stored by isModifiedCurrentSongXML, which is null before any has
    	// been stored.
    	return this.getXPath(expression,this.currentSongXml);
    }
    
    /**
     * Returns a blank Drawable, that is, a Drawable with no content
     */
    public Drawable getBlankDrawable() {
    	return blankDrawable;
    }
    
    /**
     * Returns a Drawable built from the bitmap contents of the file with 
     * the given name.
     */
    public Drawable getDrawable(String fileName){
    	// Returns null, not the blank drawable, when the file is found nowhere or does not decode.
    	Drawable drw = null; 
    	Bitmap bmp = this.getBitmap(fileName);
    	if(bmp != null){
    		drw = new BitmapDrawable(bmp);
    	}
    	return drw;
    }
    
    
    /**
     * Looks the name up in assets, then the cache, then the server, decodes the result and always
     * closes the stream.
     */
    private Bitmap getBitmap(String fileName){
    	Bitmap bitmap = null;
        InputStream is = null;
        try{
        	is = this.getFile(fileName);
        	if (is != null) {
            	BitmapFactory.Options options = new BitmapFactory.Options();
            	// Equal source and target densities with scaling off keep the bitmap at its stored
            	// pixel size on every screen density.
            	options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            	options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
            	options.inScaled = false;
            	
            	// These flags let the decoder give back pixel memory under pressure and rebuild it
            	// from the kept input.
            	options.inPurgeable = true;
            	options.inInputShareable = true;
            	
            	bitmap = BitmapFactory.decodeStream(is, null, options);
            }
        }catch(Exception e){
        	Log.e(TAG, "Error: "+e.getLocalizedMessage());
        }finally{
        	if(is != null){
        		try{
        			is.close();
        		}catch(IOException e){
        		}
        	}
        }
        return bitmap;
    }
    
    /**
     * Gets the file with the given name.
	 * <p>
	 * First it tries to retrieve the file from the app resources (assets).
	 * If this fails (null) it tries to get the file from the app cache.
	 * If this fails as well, a network interrogation is issued (see the
	 * overloaded getFile() method for more info).
     */
    private InputStream getFile(String fileName){
    	// With both flags false, every source is tried in order: assets, then the cache, then the
    	// server.
    	return this.getFile(fileName,false,false);
    }
    
    /**
     * Gets the file with the given name. 
     * <p>
	 * First it tries to retrieve the file from the app resources (assets),
	 * if not forbidden.
	 * If this fails (null) it tries to get the file from the app cache, if
	 * not disallowed.
	 * If this fails as well, a network interrogation is issued to gather
	 * the data online and save it into the app cache. 
     */
    private InputStream getFile(String fileName, boolean excludeAssets, boolean excludeCache) {
    	InputStream is = null;
    	
    	// An empty or null name returns null before the purge list is touched.
    	if (TextUtils.isEmpty(fileName)) {
    		// Nothing to look for...
    		return is;
    	}
    	
    	// Adds the server to the local file name if not already present...
    	String localFileName = fileName;
    	if (!localFileName.startsWith("http://")) {
    		localFileName = this.fallbackURL + fileName;
    	}
    	// the local file name of cached data does not include the "http://" part - it's replaced
    	String localCacheFileName = localFileName.replace("http://", "").replace("/", "_-_");
    	
    	// Every lookup takes its name off the purge list, even one later served from assets or one
    	// that fails; this is how a request keeps a cached file from executeDynamicPurge.
    	if (this.dynamicPurgeList != null) {
    		this.dynamicPurgeList.remove(localCacheFileName);
    	}
    	
		// Assets are looked up by the bare fileName, not the prefixed name, under "android" +
		// deviceResolution + "/".
		if(!excludeAssets){
	        try{
	            is = context.getAssets().open("android"+this.deviceResolution+"/"+fileName);
	            Log.i(TAG, "File "+fileName+" found in resources");
	        }catch(IOException e){
	        	Log.i(TAG, "File "+fileName+" not found in resources - checking the cache");
	        }
		}
		
        // Cache files are keyed by the transformed name, so a relative name and its full URL under
        // the prefix map to the same entry.
        if (!excludeCache && (is == null)) {
           	try{
        		is = context.openFileInput(localCacheFileName);
                Log.i(TAG, "File "+localCacheFileName+" found in the cache");
            }catch(FileNotFoundException fnf){
            }
        }

        // Reached when the earlier sources were skipped or missed; the download is written to the
        // cache file first and a new stream on that file is returned, so the caller never reads
        // from the network directly.
        if(is == null){
        	Log.i(TAG, "File "+localFileName+" not found in the cache - downloading");
        	InputStream webInputStream = null;
        	FileOutputStream fos = null;
        	HttpURLConnection connection = null;
        	try{
        		URL webURL = new URL(localFileName);
            	connection = (HttpURLConnection)webURL.openConnection();
            	webInputStream = connection.getInputStream();
            	fos = context.openFileOutput(localCacheFileName, Context.MODE_PRIVATE);
            	copyFile(webInputStream, fos);
            	
            	// The download stream and the file are closed before the file is reopened for
            	// reading; setting them to null keeps the finally block from closing them again.
            	webInputStream.close();
            	webInputStream = null;

            	fos.flush();
            	fos.close();
            	fos = null;
            	
            	is = context.openFileInput(localCacheFileName);
                Log.i(TAG, "File "+fileName+" found in the cache");
        	}catch(MalformedURLException me){
        		Log.e(TAG, "Unable to download: malformed URL");
        	}catch(FileNotFoundException fnf){
        		// HttpURLConnection throws this for a missing resource such as a 404, and
        		// openFileInput throws it for a missing file; either way null is returned.
        		Log.i(TAG, "File "+fileName+" not found in the cache - skipping");
        	}catch(IOException e){
        		// Any other network or storage failure also ends with null, and a file that was
        		// being written is not kept half-written.
        		Log.e(TAG, "Error: "+e.getLocalizedMessage());
        		if(fos != null){
        			context.deleteFile(localCacheFileName);
        		}
        	}finally{
        		if(webInputStream != null){
        			try{
        				webInputStream.close();
        			}catch(IOException e){}
        		}
        		if(fos != null){
        			try{
        				fos.close();
        			}catch(IOException e){}
        		}	
        		// The returned stream reads the cache file, so the connection can be released
        		// here.
        		if(connection != null){
        			connection.disconnect();
        			connection = null;
        		}	
        	}
        }

        // Null means every allowed source failed.
        return is;
    }
}
