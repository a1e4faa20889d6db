/*
 * Downloads an XML list of promoted apps from a fixed server and parses it with SAX into parallel
 * lists of titles per language, icon links and market links. parseXML drives the flow: it attaches
 * this handler to a ParserAdapter and streams the remote XML through startElement and endElement.
 * If the root element carried firstInterstitial attributes, it then picks an image, reads a cached
 * copy or downloads one, scales it to the screen and notifies the ILoadImage listener. Results sit
 * in the public lists and in the static interstitialBitmap and file fields, which other classes
 * read afterwards.
 */
package com.telvono;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class LatestAppsParser extends DefaultHandler {

	private ILoadImage listener;

	/**
	 * Called by loadInterstitialImage once the interstitial bitmap has been loaded and scaled.
	 */
	public interface ILoadImage
	{ 
	    public void onImageLoaded(); 
	} 

	
	public static String serverXMLLocation = "";
	final String SERVER_ADDRESS_PREFIX = "http://content.example/content/LiveWallpapersAndBackgrounds/";
	public static File file;
	Context context;
	String serverIntertitialIconLocation = "";
	String icon;
	String marketLink;
	public static Bitmap interstitialBitmap;
	/**
	 * Kept equal to the size of each of the three parallel lists, which share indices.
	 */
	public int sizeOfLists=0;

	/**
	 * Each map links a language attribute name to that app's title.
	 */
	public ArrayList<HashMap<String, String>> appTitles = new ArrayList<HashMap<String,String>>();
	HashMap<String,String> tempAppTitles;
	public ArrayList<String> appIconLinks= new ArrayList<String>();
	public ArrayList<String> appMarketLinks= new ArrayList<String>();
	/**
	 * Set when an entry's market link ends with this app's own package name, and checked when the
	 * root element closes.
	 */
	boolean samePackageNameFound=false;


	public String fbInterstitialOnStart;
	public String fbInterstitialOnExit;

	HashMap<String,String> firstInterstitialMetaData;

	/**
	 * Becomes true once any firstInterstitial attribute is seen, and tells parseXML whether to
	 * load the interstitial image.
	 */
	boolean pesaInterstitialOn=false;

	/**
	 * The XML URL is the server prefix plus a string resource. Both ad flags start from the
	 * UIApplication defaults, and root attributes may override them.
	 */
	public LatestAppsParser(Context con, ILoadImage listener) {
		context=con;
		this.listener = listener;
		serverXMLLocation =SERVER_ADDRESS_PREFIX+con.getString(R.string.latestAppXMLLoc);
		serverIntertitialIconLocation=SERVER_ADDRESS_PREFIX+"icons/";
		fbInterstitialOnStart = UIApplication.DEFAULT_FB_INTERSTITIAL_ON_START;
		fbInterstitialOnExit = UIApplication.DEFAULT_FB_INTERSTITIAL_ON_EXIT;

		
	}
	boolean stopParse=false;
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException, NumberFormatException {

		if (qName.equalsIgnoreCase("latestApps")) {
			firstInterstitialMetaData = new HashMap<String, String>();
			if (attributes.getValue("fbInterstitialOnStart") != null) {
				fbInterstitialOnStart = attributes.getValue("fbInterstitialOnStart");

			}
			if (attributes.getValue("fbInterstitialOnExit") != null) {
				fbInterstitialOnExit = attributes.getValue("fbInterstitialOnExit");

			}
			for (int i = 0; i < attributes.getLength(); i++) {
				// Any firstInterstitial attribute forces fbInterstitialOnStart to "no", overriding
				// the value read just above.
				if (attributes.getQName(i).startsWith("firstInterstitial")) {

					firstInterstitialMetaData.put(attributes.getQName(i),attributes.getValue(attributes.getQName(i)));
					pesaInterstitialOn=true;
					fbInterstitialOnStart="no";

					
				} 
			}

		}else if (qName.equalsIgnoreCase("latestApp")) {

			// These values are held until the matching endElement adds them to the lists.
			icon=(attributes.getValue("appIconLink") !=null ? attributes.getValue("appIconLink") : "");
			marketLink=(attributes.getValue("marketLink") !=null ? attributes.getValue("marketLink") : "");


		}else if (qName.equalsIgnoreCase("appTitle"))
		{
			tempAppTitles = new HashMap<String, String>();
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				String attrVal;
				// Empty values fall back to the "en" attribute, for example de="" with
				// en="Battery" stores de -> "Battery".
				if (attributes.getValue(attributes.getQName(i))!=null && !attributes.getValue(attributes.getQName(i)).equalsIgnoreCase("")) {
					attrVal = attributes.getValue(attributes.getQName(i));
				} else {
					attrVal = attributes.getValue("en");
				}
				tempAppTitles.put(attributes.getQName(i), attrVal);
			}
		}


	}

	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException {
		if (qName.equalsIgnoreCase("latestApp")) {
			//add ads only if they are not marketing the app the want to see
			if (!marketLink.substring(marketLink.lastIndexOf("=") + 1).equals(context.getPackageName())) {
				appTitles.add(tempAppTitles);
				appIconLinks.add(icon);
				appMarketLinks.add(marketLink);
				sizeOfLists++;
			}else {
				samePackageNameFound=true;
			}

		}else if (qName.equalsIgnoreCase("latestApps") && samePackageNameFound==false) {
			if (appTitles !=null &&  appTitles.size()>0) {
				//own app was not among the listed ads: drop the last entry from every list
				appTitles.remove(appTitles.size()-1);
				appIconLinks.remove(appIconLinks.size()-1);
				appMarketLinks.remove(appMarketLinks.size()-1);
				sizeOfLists--;
			}
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

	}

	/**
	 * Returns 1 on success, or -1 if downloading, parsing or loading the image throws. Exceptions
	 * from the parser setup above the try block reach the caller instead.
	 */
	public synchronized Integer parseXML(Context c) throws Exception {
		int result=1;

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ParserAdapter pa = new ParserAdapter(sp.getParser());
		pa.setContentHandler(this);
		//never resolve external entities from the downloaded xml
		pa.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// Creates files/<package> and points the static file field at the XML's local name there.
		// This method itself reads only from the network.
		File root=c.getFilesDir();
		File dir=new File(root.getAbsolutePath() + File.separator +  c.getPackageName()); 
		if (!dir.exists()) {
			dir.mkdirs();
		}
		file=new File(dir,c.getString(R.string.latestAppXMLLoc));

		//fetch the xml from the server and parse it
		try {
			InputStream xmlStream = new URL(serverXMLLocation).openStream();
			InputSource  inSource =new InputSource (xmlStream);
			inSource.setEncoding("UTF-8");
			try {
				// The finally block closes the network stream even when parsing throws.
				pa.parse(inSource);
			} finally {
				xmlStream.close();
			}
			if (pesaInterstitialOn){
				loadInterstitialImage(c, getIntertitialImageName(c,firstInterstitialMetaData));
			}

		}catch (Exception e) {
			result=-1;
		}
		return result;
	}

	/**
	 * When the first interstitial advertises this very app, the Alt icon and market link are used
	 * instead. The chosen package is committed under "interstitialAdPackageName", which
	 * IntertitialActivity reads. The image name is the text after the last '/' of the icon link.
	 */
	String getIntertitialImageName(Context context,HashMap<String,String> iil){
		String imageName="";
		if (iil!=null){
			//if packgae and mobile app are the same, show second choise else show first
			if (context.getPackageName().equalsIgnoreCase(iil.get("firstInterstitialMarketLink").substring(iil.get("firstInterstitialMarketLink").lastIndexOf("=")+1))) {
				imageName =iil.get("firstInterstitialAltIconLink").substring(iil.get("firstInterstitialAltIconLink").lastIndexOf("/")+1);
				UIApplication.editor.putString("interstitialAdPackageName",iil.get("firstInterstitialAltMarketLink").substring(iil.get("firstInterstitialAltMarketLink").lastIndexOf("=")+1));
			}else {
				imageName =iil.get("firstInterstitialIconLink").substring(iil.get("firstInterstitialIconLink").lastIndexOf("/")+1);
				UIApplication.editor.putString("interstitialAdPackageName",iil.get("firstInterstitialMarketLink").substring(iil.get("firstInterstitialMarketLink").lastIndexOf("=")+1));
			}
			UIApplication.editor.commit();
		}
		return imageName; 
	}
	/**
	 * Images are cached under files/<package>/interstitial/<imageName> and reused on later runs
	 * without downloading.
	 */
	void loadInterstitialImage(Context context,String imageName) throws Exception{

		File root=context.getFilesDir();
		File dir=new File(root.getAbsolutePath() + File.separator +  context.getPackageName()+ File.separator +"interstitial"); 
		//make dir if it does not exist
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file=new File(dir,imageName);

		//get from local memory if exist
		if (file.exists()) {
			interstitialBitmap=BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		else
		{
			try {
				// if not, get from server
				InputStream imageStream = (InputStream)new URL(serverIntertitialIconLocation+imageName).getContent();
				interstitialBitmap=BitmapFactory.decodeStream(imageStream);
				imageStream.close();
			} catch (IOException e) {
				// On a network failure, this clears the interstitial flag and rethrows, so
				// parseXML returns -1.
				stopParse=true;
				pesaInterstitialOn=false;
				throw new IOException();
			}

			//scale bitmap only if screen is narrower than 288 px, then save it
			if (interstitialBitmap!=null){
				// On screens narrower than 288 px the image is scaled to 4/5 of the width, for
				// example 240 gives 192x192. The cache stores this scaled copy.
				if (UIApplication.screenWidth<288) {
					interstitialBitmap=Utils.scaleBitmapToDimension(context, interstitialBitmap, UIApplication.screenWidth*4/5,UIApplication.screenWidth*4/5);
				}
				saveImageFromServer(context, interstitialBitmap , file);
			}
		}

		if (interstitialBitmap!=null){


			// The factor is in dp and multiplied by density. For example, a 5.5-inch phone at 1080
			// px wide with density 3 gives a side of 1080 - 150 = 930.
			int deviceResolutionDependencyFactor;
			if (UIApplication.screenInches>=5 && UIApplication.screenInches<8) {
				deviceResolutionDependencyFactor=50;
			}else if (UIApplication.screenInches>=8) {
				deviceResolutionDependencyFactor=200;
			}else {
				deviceResolutionDependencyFactor=10;
			}

			// Scales to a square based on the screen's shorter side.
			if(UIApplication.screenHeight>=UIApplication.screenWidth){
				interstitialBitmap=Utils.scaleBitmapToDimension(context, interstitialBitmap, UIApplication.screenWidth-(int)(deviceResolutionDependencyFactor*UIApplication.screenDensity),UIApplication.screenWidth-(int)(deviceResolutionDependencyFactor*UIApplication.screenDensity));
			}else{
				interstitialBitmap=Utils.scaleBitmapToDimension(context, interstitialBitmap, UIApplication.screenHeight-(int)(deviceResolutionDependencyFactor*UIApplication.screenDensity),UIApplication.screenHeight-(int)(deviceResolutionDependencyFactor*UIApplication.screenDensity));
			}     
			//notify listener that image has been loaded
			if (listener!=null) {
				listener.onImageLoaded();
			}
		}


	}

	/**
	 * Reads the whole response into memory before decoding. It returns null if the URL cannot be
	 * opened. If a read fails partway, it decodes whatever bytes arrived.
	 */
	public static Bitmap loadImageFromUrl(String url){


		Bitmap b = null;
		URL m;
		InputStream i;
		ByteArrayOutputStream out = null;
		try {
			m = new URL(url);
			i = (InputStream) m.getContent();

			BufferedInputStream bis = new BufferedInputStream(i, 1024 * 8);
			out = new ByteArrayOutputStream();
			int len = 0;
			byte[] buffer = new byte[1024];
			while ((len = bis.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			bis.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (out == null) {
			return null;
		}
		byte[] data = out.toByteArray();
		b = BitmapFactory.decodeByteArray(data, 0, data.length);
		return b;

	}


	/**
	 * Writes the bitmap as PNG, overwriting any existing file at destFile.
	 */
	void saveImageFromServer(Context c,Bitmap bitmapToSave,File destFile) throws Exception {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, bytes);

		destFile.createNewFile();

		//write the bytes in file
		FileOutputStream fo = new FileOutputStream(destFile);
		fo.write(bytes.toByteArray());
		fo.flush();
		fo.close();

	}


	/**
	 * Each byte read is appended to the buffer, and then the whole accumulated content is
	 * rewritten to destFile.
	 */
	public static void saveXMLFromServer(Context c,String soruceURL,File destFile) throws Exception {
		URL sourceUrl = new URL(soruceURL);
		InputStream is = sourceUrl.openStream();
		BufferedInputStream bis=new BufferedInputStream(is);
		int current=0;
		ByteArrayBuffer baf = new ByteArrayBuffer(5000);
		try {
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
				FileOutputStream fos = new FileOutputStream(destFile);
				fos.write(baf.toByteArray());
				fos.flush();
				fos.close();
			}
		} finally {
			bis.close();
		}
	}
}
