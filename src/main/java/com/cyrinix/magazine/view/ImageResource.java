/*
 * Lazily created singleton that reads images.xml from the assets once. It collects the text of
 * each "image" child of the root as an asset name, keeping what follows the last backslash, and
 * decodes those assets on demand by page index. canFlip and imageCount bound navigation against
 * that list. Any failure while loading is swallowed, leaving the list empty or partial.
 */
package com.cyrinix.magazine.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.Toast;

import com.cyrinix.magazine.main.R;
import com.cyrinix.magazine.util.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageResource {
	private static ImageResource __resource = null;
	private static String IMAGE_RESOURCE = "images.xml";
	private static String NODE_IMAGE = "image";
	/**
	 * Asset names as Strings in document order; a name's position is its page index.
	 */
	private ArrayList __images;
	
	private ImageResource() {
		this.loadImages();
	}
	
	public static ImageResource Instance() {
		if (__resource == null) {
			__resource = new ImageResource();
		}
		return __resource;
	}
	
	private void loadImages() {
		__images = new ArrayList();
		
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			// Needs Application.context to be set first; otherwise the stream is null, parsing
			// throws, and the list stays empty.
			InputStream is = Application.LoadAssetFile(IMAGE_RESOURCE);
			Document doc = dombuilder.parse(is);
			is.close();
			Element root = doc.getDocumentElement();
			NodeList nodes = root.getChildNodes();
			if (nodes != null) {
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					// Compares only the root's direct children, ignoring case, so whitespace text
					// nodes between elements are skipped.
					if (node.getNodeName().equalsIgnoreCase(NODE_IMAGE)) {
						String value = this.extractImageName(this.getNodeValue(node));
						__images.add(value);
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	private String extractImageName(String content) {
		// "pics\page1.jpg" gives "page1.jpg"; with no backslash, lastIndexOf is -1 and the whole
		// string is kept.
		int startIndex = content.lastIndexOf("\\");
		return content.substring(startIndex + 1);
	}

	/**
	 * Returns the first child value that is not blank after trimming, or "" if there is none.
	 */
	private String getNodeValue(Node node) {
		String result = "";
		Node child = node.getFirstChild();
		while (child != null) {
			result = child.getNodeValue();
			if (!result.trim().equals("")) {
				return result;
			}
			child = child.getNextSibling();
		}
		return "";
	}
	
	/**
	 * An exception or running out of memory here, such as an index outside the list or an image
	 * that is missing or can't be decoded, shows a toast and returns a 1x1 placeholder bitmap.
	 */
	public Bitmap getImage(int pageIndex) {
		Bitmap bmp;
		try { 
			String imageName = __images.get(pageIndex).toString();
		    InputStream is = Application.LoadAssetFile(imageName); 
		    bmp = BitmapFactory.decodeStream(is);
		    // A missing asset gives a null stream, so close() throws as well.
		    is.close();
		    if (bmp == null) {
		    	throw new IOException("Can't decode " + imageName);
		    }
		} catch (Exception | OutOfMemoryError e) {
			Toast toast = Toast.makeText(Application.context, R.string.bitmap_outoutmemory, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(500);
			toast.show();
			bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		}
		return bmp;
	}
	
	public boolean canFlip(int currentIndex, int direction) {
		// With 10 images, going +1 from 9 gives 10 and is refused, and going -3 from 2 gives -1
		// and is refused.
		int dstIndex = currentIndex + direction;
		return dstIndex >= 0 && dstIndex < __images.size();
	}
	
	public int imageCount() {
		return __images.size();
	}
}
