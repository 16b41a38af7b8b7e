/*
 * Shares loaded images by name using reference counts, so each resource is created once however
 * many callers ask for it. Every getImage or getImages call is to be matched by a release of the
 * same name, and an entry leaves the table when its count falls to zero. All access goes through
 * one static instance.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

final class ImageCache {

	private static ImageCache instance = new ImageCache(50);

	private Hashtable cache;

	static Image getImage(String name) {
		return instance.loadImage(name);
	}

	static void releaseImage(String name) {
		instance.releaseEntry(name);
	}

	static Image[] getImages(String[] names) {
		return instance.loadImages(names);
	}

	static void releaseImages(String[] names) {
		instance.releaseEntries(names);
	}

	private ImageCache(int capacity) {
		cache = new Hashtable(capacity);
	}

	private Image loadImage(String name) {
		Entry entry = (Entry) cache.get(name);
		if (entry != null) {
			++entry.count;
			return entry.image;
		}
		// A collection runs before each new image is decoded, so memory freed by earlier releases
		// can be reused.
		Runtime.getRuntime().gc();
		try {
			Image image = Image.createImage("/" + name);
			Entry newEntry = new Entry();
			newEntry.image = image;
			newEntry.count = 1;
			cache.put(name, newEntry);
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	private void releaseEntry(String name) {
		if (name == null) {
			return;
		}
		Entry entry = (Entry) cache.get(name);
		if (entry != null) {
			--entry.count;
			if (entry.count <= 0) {
				entry.image = null;
				cache.remove(name);
				Runtime.getRuntime().gc();
			}
		}
	}

	private Image[] loadImages(String[] names) {
		Image[] images = new Image[names.length];
		for (int i = 0; i < names.length; ++i) {
			images[i] = loadImage(names[i]);
		}
		return images;
	}

	private void releaseEntries(String[] names) {
		for (int i = 0; i < names.length; ++i) {
			releaseEntry(names[i]);
		}
	}

	private static class Entry {

		Image image;
		int count;
	}
}
