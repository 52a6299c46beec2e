/*
 * Persists the app's settings, a start-app flag, a SIM string, a global link, feeds, entries and
 * favorites, each kind in its own named RMS record store. Every public method opens its store
 * through openStore, does one read or write, and closes the store in a finally block, so no store
 * handle is held between calls. Records are built with DataOutputStream and read back with
 * DataInputStream in the same field order, so writers and readers must be changed together.
 * Single-value stores always hold one record, while feed, entry and favorite stores hold one
 * record per object, and that record id is written back onto the object.
 */
package com.zenmerel.sync;

import com.zenmerel.dcd.element.Caption;
import com.zenmerel.dcd.element.Item;
import com.zenmerel.dcd.element.Link;
import com.zenmerel.dcd.element.Note;
import com.zenmerel.dcd.element.Picture;
import com.zenmerel.dcd.element.Record;
import com.zenmerel.dcd.element.Summary;
import com.zenmerel.dcd.element.Tag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record-store persistence of settings, feeds, entries and favorites.
 */
public final class DataStore {
	/**
	 * Shared target that loadSettings and applyScrollSpeed write into; it must be assigned before
	 * loadSettings runs or the first field assignment throws.
	 */
	protected static FeedCanvas settings;

	/**
	 * Opens, or creates if absent, a private writable store, retrying on failure; returns null
	 * when every attempt fails or the sleep is interrupted, so callers must null-check.
	 */
	private static RecordStore openStore(String name) {
	
		int iCount = 0;
		RecordStore store = null;
		// Each failed open sleeps 100 ms and bumps iCount; after the tenth failure iCount is 10,
		// the continue is skipped, and the loop breaks with store still null, so the worst case is
		// about one second of waiting.
		while (true) {
			try {
				store = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, true);
			} catch (RecordStoreException e) {
				// Sleep a bit and try again.
				try {
					Thread.sleep(100);
					iCount++;
				} catch (InterruptedException ex) {
					// An interrupted sleep ends retrying at once and returns whatever store holds,
					// which is null at this point.
					break;
				}
				if (iCount < 10)
					continue;
			}
			// Reached after a successful open, or after the retry limit, and in both cases it
			// leaves the loop.
			break;
		}
		return store;
	}
	
	/**
	 * Close failures are swallowed, so callers can use this unconditionally in finally blocks,
	 * including with a null store.
	 */
	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}
	
	/**
	 * Returns false when the store does not exist or cannot be deleted; callers such as clearAll
	 * ignore the result.
	 */
	private static boolean deleteStore(String name) {
		boolean nOK = false;
		try {
			RecordStore.deleteRecordStore(name);
			nOK = true;
		} catch (RecordStoreException e) {
			// It is not a problem.
		}
		return nOK;
	}

	/**
	 * A store that cannot be opened or read reports 0 records, so 0 does not tell "empty" apart
	 * from "failed".
	 */
	private static int getRecordCount(String name) {
		int nRC = 0;
		RecordStore store = null;
		
		// openStore creates the store if absent, so asking for a count also brings an empty store
		// into existence.
		if ((store = openStore(name)) == null) {
			return 0;
		}
			
		try {
			nRC = store.getNumRecords();
		} catch (RecordStoreException e) {
		} finally {
			closeStore(store);
		}
		
		return nRC;
	}

	/**
	 * Free space for the named store as reported by RMS, or 0 when the store cannot be opened or
	 * queried.
	 */
	private static int getAvailableSize(String name) {
		int nRC = 0;
		RecordStore store = null;
		
		if ((store = openStore(name)) == null) {
			return 0;
		}
			
		try {
			nRC = store.getSizeAvailable();
		} catch (RecordStoreException e) {
		} finally {
			closeStore(store);
		}
		
		return nRC;
	}
	
	/**
	 * Writes the four settings as int, boolean, int, boolean into one record of dcdSetDB;
	 * loadSettings reads them in exactly this order.
	 */
	protected static boolean saveSettings(int connectMode, boolean autoStart,
			int scrollSpeed, boolean standbyOn) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream dos = new DataOutputStream(baos);
		boolean nOK = true;
		byte[] item = null;
        
		try {
			dos.writeInt(connectMode);
			dos.writeBoolean(autoStart);
			dos.writeInt(scrollSpeed);
			dos.writeBoolean(standbyOn);

			item = baos.toByteArray(); 
			RecordStore store = null;
			if ((store = openStore("dcdSetDB")) == null)
				return false;
			try {
				// When the store already has records, record id 1 is overwritten, so the store
				// never grows past one settings record through this method.
				if (store.getNumRecords() > 0) 
					store.setRecord(1, item, 0, item.length);
                else
	    			store.addRecord(item, 0, item.length);
			} catch (RecordStoreException e) { 
				nOK = false; 
			} finally {
		    	closeStore(store);
			}
		} catch (Exception e) { 
			nOK = false;
		} finally {
			try {
				dos.close(); 
			} catch (IOException e) { }
			try {
				baos.close(); 
			} catch (IOException e) {	}
		}
        return nOK;
	}

	/**
	 * Restores the settings fields from dcdSetDB; if the store is missing, empty or unreadable,
	 * the fields keep their current values.
	 */
	protected static void loadSettings() {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] record = null;

		rs=openStore("dcdSetDB");
		try {
			if (rs!=null && rs.getNumRecords()>0) {
				// Walks records in enumeration order; a record that fails to decode is skipped and
				// the next one is tried.
				RecordEnumeration re = rs.enumerateRecords(null, null, true); 
				while (re!=null && re.numRecords() > 0 && re.hasNextElement()) {
					record = rs.getRecord(re.nextRecordId());
					dis = new DataInputStream( bais = new ByteArrayInputStream(record));
					try {
						settings.connectMode = dis.readInt();
						settings.autoStart = dis.readBoolean();
                        // scrollSpeed goes through applyScrollSpeed rather than being assigned
                        // directly, so an out-of-range stored value is normalized.
                        applyScrollSpeed(dis.readInt());
						settings.standbyOn = dis.readBoolean();
						// the first readable record wins
						break;
					} catch (IOException e) { } finally {
						try {
							dis.close();
						} catch (IOException ioe) { }
						try {
							bais.close();
						} catch (IOException ioe) { }
					}
				}
			}
		} catch (RecordStoreException e1) {
		} finally {
			closeStore(rs);
		}
	}
	
	/**
	 * Maps a stored scroll speed onto settings.scrollSpeed: 0, 1 and 2 pass through unchanged.
	 */
	private static void applyScrollSpeed(int speed) {
		switch (speed) {
		case 0:
			settings.scrollSpeed=0;
			break;
		case 1:
			settings.scrollSpeed=1;
			break;
		case 2:
			settings.scrollSpeed=2;
			break;
		// Any other value, for example a stored 7 or -1, falls back to speed 1.
		default:
			settings.scrollSpeed=1;
			break;
		}
	}
	
	/**
	 * Stores the int 1 as a marker record in dcdStartAppDB; only the record's presence matters to
	 * isStartAppEmpty, not its value.
	 */
	public static boolean saveStartAppFlag() {
		byte[] item = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream dos = new DataOutputStream(baos); 
		try {
			dos.writeInt(1);
			item = baos.toByteArray(); 
		} catch (Exception e) { 
		} finally {
			try {
				dos.close(); 
			} catch (IOException e) { }
			try {
				baos.close(); 
			} catch (IOException e) {	}
		}

		RecordStore store = null;
		try {
			if ((store = openStore("dcdStartAppDB")) == null) {
				return false;
			}
			// As with settings, record 1 is overwritten once any record exists, so repeated calls
			// keep a single record.
			if (store.getNumRecords() > 0) 
				store.setRecord(1, item, 0, item.length);
            else
    			store.addRecord(item, 0, item.length);
		} catch (RecordStoreException e) { 
			return false;
		} finally {
			closeStore(store);
		}
		
		return true;
	}
	
	/**
	 * Reports true when the start-app store has no records or cannot be opened or read; any
	 * failure therefore reads as "empty".
	 */
	public static boolean isStartAppEmpty() {
		RecordStore store = null;
		try {
			if ((store = openStore("dcdStartAppDB")) == null) {
				return true;
			}
			if (store.getNumRecords() <= 0) 
				return true;
		} catch (RecordStoreException e) { 
			return true;
		} finally {
			closeStore(store);
		}
		
		return false;
	}
	
	/**
	 * Stores the given string as one UTF record in dcdSIMDB, overwriting record 1 on later calls.
	 */
	public static boolean saveSim(String sim) {
		byte[] item = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream dos = new DataOutputStream(baos); 
		try {
			dos.writeUTF(sim); 
			item = baos.toByteArray(); 
		} catch (Exception e) { 
		} finally {
			try {
				dos.close(); 
			} catch (IOException e) { }
			try {
				baos.close(); 
			} catch (IOException e) {	}
		}

		RecordStore store = null;
		try {
			if ((store = openStore("dcdSIMDB")) == null) {
				return false;
			}
			if (store.getNumRecords() > 0) 
				store.setRecord(1, item, 0, item.length);
            else
    			store.addRecord(item, 0, item.length);
		} catch (RecordStoreException e) { 
			return false;
		} finally {
			closeStore(store);
		}
		
		return true;
	}

	/**
	 * Returns the stored string from record 1, or null when the store is absent, empty or the
	 * record cannot be decoded.
	 */
	public static String loadSim() {
		RecordStore rs = openStore("dcdSIMDB");
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] record = null;
        String sim = null;

		try {
			if (rs!=null && rs.getNumRecords()>0) {
				record = rs.getRecord(1);
				dis = new DataInputStream( bais = new ByteArrayInputStream(record));
				try {
					sim = dis.readUTF();
				} catch (IOException e) { } finally {
					try {
						dis.close();
					} catch (IOException ioe) { }
					try {
						bais.close();
					} catch (IOException ioe) { }
				}
			}
		} catch (RecordStoreException e) {
		} finally {
			closeStore(rs);
		}
		return sim;
	}
	
	/**
	 * Rejects a null link or one with a null label or url before writing, since writeUTF cannot
	 * encode null; the pair is then stored as one record.
	 */
	public static boolean saveGlobalMeta(Link link) {
		if (link == null || link.label == null || link.url == null)
			return false;

		byte[] item = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream dos = new DataOutputStream(baos); 
		try {
			dos.writeUTF(link.label); 
			dos.writeUTF(link.url); 
			item = baos.toByteArray(); 
		} catch (Exception e) { 
		} finally {
			try {
				dos.close(); 
			} catch (IOException e) { }
			try {
				baos.close(); 
			} catch (IOException e) {	}
		}

		RecordStore store = null;
		try {
			if ((store = openStore("globalMetaDB")) == null) {
				return false;
			}
			if (store.getNumRecords() > 0) 
				store.setRecord(1, item, 0, item.length);
            else
    			store.addRecord(item, 0, item.length);
		} catch (RecordStoreException e) { 
			return false;
		} finally {
			closeStore(store);
		}
		
		return true;
	}

	/**
	 * Returns null when nothing is stored; if decoding fails partway, a Link is still returned
	 * with the unread fields left at their defaults.
	 */
	public static Link loadGlobalMeta() {
		RecordStore rs = openStore("globalMetaDB");
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] record = null;
        Link link = null;

		try {
			if (rs!=null && rs.getNumRecords()>0) {
				link = new Link();

				record = rs.getRecord(1);
				dis = new DataInputStream( bais = new ByteArrayInputStream(record));
				try {
					link.label = dis.readUTF();
					link.url = dis.readUTF();
				} catch (IOException e) { } finally {
					try {
						dis.close();
					} catch (IOException ioe) { }
					try {
						bais.close();
					} catch (IOException ioe) { }
				}
			}
		} catch (RecordStoreException e) {
		} finally {
			closeStore(rs);
		}
		return link;
	}
	
	/**
	 * @return 1 saved, 2 not enough space, 3 failed
	 */
	public static int saveFavorite(Record entry) {
    	byte[] item = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream dos = new DataOutputStream(baos); 
		try {
    		// Favorite layout: feedId, id, entryType, title, summary, link count with
    		// url/label pairs, then a picture flag; unlike entries there is no read flag and no
    		// picture content id, and loadFavorites relies on that.
    		dos.writeUTF(entry.feedId);
    		dos.writeUTF(entry.id);
    		dos.writeUTF(entry.entryType);
    		// A missing title or summary is stored as an empty string, so loading always produces
    		// non-null Note and Summary objects.
    		if (entry.title == null || entry.title.text == null)
    			dos.writeUTF("");
    		else
    			dos.writeUTF(entry.title.text);
    		if (entry.subtitle == null || entry.subtitle.text == null)
    			dos.writeUTF("");
    		else
    			dos.writeUTF(entry.subtitle.text);
    		
    		if (entry.links != null && entry.links.size() > 0) {
    			Tag tag = null;
    			// The count written here tells the reader how many url/label pairs follow; a null
    			// element still writes two empty strings so the count stays exact.
    			dos.writeInt(entry.links.size());
    			for (int i = 0; i < entry.links.size(); i++) {
    				tag = (Tag)entry.links.elementAt(i);
    				if (tag != null) {
        				dos.writeUTF(tag.url);
        				dos.writeUTF(tag.label);
    				}
    				else {
	    				dos.writeUTF("");
	    				dos.writeUTF("");
    				}
    			}
    		}
    		else {
    			dos.writeInt(0);
    		}
    		
    		//save a picture into DB if contains
    		if (entry.picture != null && entry.picture.contentId != null && !entry.picture.isDefault
    				&& entry.picture.data != null && entry.picture.data.length > 0 && entry.picture.mimeType != null) {
    			dos.writeBoolean(false);
    			// The MIME type is stored as SyncWorker's numeric code and mapped back with
    			// mimeTypeOf on load, so both mappings must stay in step.
    			dos.writeInt(SyncWorker.mimeCode(entry.picture.mimeType));
    			dos.writeInt(entry.picture.data.length);
    			dos.write(entry.picture.data);
    		}
    		else {
    			dos.writeBoolean(true);
    		}
   		
			item = baos.toByteArray(); 
		} catch (Exception e) { 
			return 3;
		} finally {
			try {
				dos.close(); 
			} catch (IOException e) { }
			try {
				baos.close(); 
			} catch (IOException e) {	}
		}

		// The store must have room for the serialized favorite.
		if (getAvailableSize("favoriteDB") < item.length)
			return 2;

		RecordStore store = null;
		try {
			if ((store = openStore("favoriteDB")) == null) {
				return 3;
			}
    			// Always appends a new record, so saving the same entry twice stores two
    			// favorites.
    			store.addRecord(item, 0, item.length);
		} catch (RecordStoreException e) { 
			return 3;
		} finally {
			closeStore(store);
		}
		
		return 1;
	}

	/**
	 * Returns one Record per stored favorite, with recordId set so deleteFavorite can remove it;
	 * returns null when the store is absent or empty, or after a store error.
	 */
	public static Vector loadFavorites() {
		RecordStore rs = openStore("favoriteDB");
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] record = null;
		Record favorite = null;
		Tag tag = null;
		int length = 0;
		Vector favorites = null;
		
		try {
			if (rs!=null && rs.getNumRecords()>0) {
				favorites = new Vector();
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				String e = "";
				while (re!=null && re.numRecords() > 0 && re.hasNextElement()) {
					favorite = new Record();
					favorite.recordId = re.nextRecordId();
					record = rs.getRecord(favorite.recordId); 
					dis = new DataInputStream(bais = new ByteArrayInputStream(record));
					try {
						favorite.feedId = dis.readUTF();
						favorite.id = dis.readUTF();
						favorite.entryType = dis.readUTF();
						favorite.title = new Note(dis.readUTF());
						favorite.subtitle = new Summary(dis.readUTF());
                        // A zero link count leaves links null rather than an empty Vector.
                        if ((length = dis.readInt()) > 0) {
							favorite.links = new Vector();
							for (int i = 0; i < length; i++) {
								tag = new Tag(dis.readUTF());
								tag.label = dis.readUTF();
								// A tag with a URL but no label gets the fixed prefix plus its
								// 1-based position, e.g. the third tag gets the suffix 3; a tag
								// with no URL gets an empty label.
								if (tag.url != null && !tag.url.equals("") && (tag.label == null || tag.label.equals(""))) {
									tag.label = "链接" + (i+1);
								}
								else if (tag.url == null || tag.url.equals("")) {
									tag.label = "";
								}
								favorite.links.addElement(tag);
							}
                        }
                        // true means no picture was stored; an empty Picture is still attached so
                        // callers need not null-check it.
                        if (dis.readBoolean()) { // no picture
                        	favorite.picture = new Picture();
                        }
                        else { // picture
                        	favorite.picture = new Picture();
                        	favorite.picture.mimeType = SyncWorker.mimeTypeOf(dis.readInt());
                        	// The stored length sizes the buffer before the bytes are read back
                        	// in.
                        	byte[] tmp = new byte[dis.readInt()];
                            dis.read(tmp, 0, tmp.length);
                        	favorite.picture.loadImage(tmp);
                        }

						// Favorites carry no stored read flag, so every loaded favorite is
						// marked read.
						favorite.read = true;
					} catch (IOException ioe) { 
						e = "getFavorites error1:" + ioe.toString() +"\n";
					} finally {
						try {
							dis.close();
						} catch (IOException ioe) { }
						try {
							bais.close();
						} catch (IOException ioe) { }
						// The favorite is added from the finally block, so a record that failed to
						// decode is still returned with only the fields read before the failure.
						favorites.addElement(favorite);
					}
				}
	    	}
		} catch (RecordStoreException e) {
			String err = "getFavorites error2:" + e.toString() +"\n";
			// A store-level error discards everything gathered so far and returns null.
			favorites = null;
		} finally {
			closeStore(rs);
		}
	
		return favorites;
	}

	/**
	 * Deletes one favorite by the record id that loadFavorites put on it; false when the store
	 * cannot be opened or the id is not present.
	 */
	public static boolean deleteFavorite(int id) {
		RecordStore store = null;
		if ((store = openStore("favoriteDB")) == null) {
			return false;
		}
		try {
			store.deleteRecord(id);
		} catch (RecordStoreException e) {
			return false;
		} finally {
			closeStore(store);
		}
		return true;
	}
	
	/**
	 * Removes the whole favorites store rather than its records; openStore recreates it empty on
	 * next use.
	 */
	public static boolean clearFavorites() {
	    return deleteStore("favoriteDB");
    }
	
	/**
	 * Feed layout: id, anchor, feed type, title, summary, entry count, tag flag plus url, then
	 * the picture flag with content id, MIME code, length and bytes; loadAllFeeds reads the same
	 * order.
	 */
	public static boolean saveFeed(Item feed) {
		byte[] item = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream dos = new DataOutputStream(baos); 
		try {
		    dos.writeUTF(feed.meta.id);
		    dos.writeUTF(feed.meta.anchor);
		    dos.writeUTF(feed.feedType);
		    if (feed.title != null && feed.title.text != null)
		        dos.writeUTF(feed.title.text);
		    else
		        dos.writeUTF("");
		    if (feed.summary != null && feed.summary.text != null)
		        dos.writeUTF(feed.summary.text);
		    else
		    	dos.writeUTF("");
		    dos.writeInt(feed.entryCount);
		    // Only the tag URL is saved; a tag label is not persisted for feeds.
		    if (feed.tag != null && feed.tag.url != null) {
		    	dos.writeBoolean(true);
		    	dos.writeUTF(feed.tag.url);
		    }
		    else {
		        dos.writeBoolean(false);
		    }

			if (feed.picture != null && feed.picture.contentId != null && !feed.picture.isDefault
					&& feed.picture.data != null && feed.picture.data.length > 0 && feed.picture.mimeType != null) {
	    			dos.writeBoolean(false);
	    			dos.writeUTF(feed.picture.contentId);
	    			dos.writeInt(SyncWorker.mimeCode(feed.picture.mimeType));
	    			dos.writeInt(feed.picture.data.length);
	    			dos.write(feed.picture.data);
			}
			else {
				dos.writeBoolean(true);
			}

		    item = baos.toByteArray(); 
		} catch (Exception e) { 
			String err1 = "saveFeed error1:" + e.toString();
			return false;
		} finally {
			try {
				dos.close(); 
			} catch (IOException e) { }
			try {
				baos.close(); 
			} catch (IOException e) {	}
		}

		RecordStore store = null;
		try {
			if ((store = openStore("dcdFeedDB")) == null) {
				return false;
			}
			// The new record id is stored on the feed so deleteFeed and deleteEntriesAndFeed can
			// later address it.
			feed.recordId = store.addRecord(item, 0, item.length);
		} catch (RecordStoreException e) { 
			String err2 = "saveFeed error2:" + e.toString();
			return false;
		} finally {
			closeStore(store);
		}
		
		return true;
	}

	/**
	 * Returns every stored feed in enumeration order; when the store is absent or empty the list
	 * holds only MenuStrings.guideEntry instead.
	 */
	public static Vector loadAllFeeds() {
		RecordStore rs = openStore("dcdFeedDB");
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] record = null;
		Item feed = null;
		Vector feeds = null;
		
		try {
			if (rs!=null && rs.getNumRecords()>0) {
				feeds = new Vector();
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				String e = "";
				while (re!=null && re.numRecords() > 0 && re.hasNextElement()) {
					feed = new Item();
					feed.recordId = re.nextRecordId();
					record = rs.getRecord(feed.recordId); 
					dis = new DataInputStream(bais = new ByteArrayInputStream(record));
					try {
					    feed.meta = new Caption(dis.readUTF());
					    feed.meta.anchor = dis.readUTF();
					    feed.feedType = dis.readUTF();
					    feed.title = new Note(dis.readUTF());
					    feed.summary = new Summary(dis.readUTF());
					    feed.entryCount = dis.readInt();
		                // The tag is read only when its presence flag is true, leaving feed.tag
		                // null otherwise.
		                if (dis.readBoolean()) { // tag
						    feed.tag = new Tag(dis.readUTF());
		                }
                        // Inverted flag, as in saveFeed: true means no picture, and an empty
                        // Picture is attached in that case.
                        if (dis.readBoolean()) // no picture
							feed.picture = new Picture();
						else  { //picture
						    feed.picture = new Picture(dis.readUTF());
	                        feed.picture.mimeType = SyncWorker.mimeTypeOf(dis.readInt());
	                        byte[] tmp = new byte[dis.readInt()];
	                        dis.read(tmp, 0, tmp.length);
	                        feed.picture.loadImage(tmp);
						}
			
					} catch (IOException ioe) { 
						e = "getAllFeeds error:" + ioe.toString() +"\n";
					} catch (Exception e1) { 
						e = "getAllFeeds0 error:" + e1.toString() +"\n";
					} finally {
						try {
							dis.close();
						} catch (IOException ioe) { }
						try {
							bais.close();
						} catch (IOException ioe) { }
						// Added in finally, so a partly decoded feed still appears in the list
						// with its recordId set.
						feeds.addElement(feed);
					}
				}
			}
		} catch (RecordStoreException error) {
			String err = "getAllFeeds error2:" + error.toString() +"\n";
		} finally {
			closeStore(rs);
		}

		// A store error after some feeds were read leaves those feeds in place; the guide entry is
		// used only when no list was ever created.
		if (feeds == null) {
    		feeds = new Vector();
    		feeds.addElement(MenuStrings.guideEntry);
		}
		
		return feeds;
	}

	/**
	 * Counts stored favorites; 0 also results when the store cannot be opened.
	 */
	public static int getFavoriteCount() {
		return getRecordCount("favoriteDB");
	}
	
	/**
	 * Appends a new entry record and writes its record id back to entry.recordId; entry layout
	 * matches favorites except for the read flag after the summary and the picture content id before
	 * the MIME code.
	 */
	public static boolean addEntry(Record entry) {
		byte[] item = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream dos = new DataOutputStream(baos); 
		try {
    		dos.writeUTF(entry.feedId);
    		dos.writeUTF(entry.id);
    		dos.writeUTF(entry.entryType);
    		if (entry.title != null && entry.title.text != null)
    			dos.writeUTF(entry.title.text);
    		else
    			dos.writeUTF("");
    		if (entry.subtitle != null && entry.subtitle.text != null)
    			dos.writeUTF(entry.subtitle.text);
    		else
    			dos.writeUTF("");
    		// The read flag is stored here and restored by loadEntries, so read state survives a
    		// restart.
    		dos.writeBoolean(entry.read);
    		if (entry.links != null && entry.links.size() > 0) {
    			Tag tag = null;
    			dos.writeInt(entry.links.size());
    			for (int i = 0; i < entry.links.size(); i++) {
    				tag = (Tag)entry.links.elementAt(i);
    				if (tag != null) {
        				dos.writeUTF(tag.url);
        				dos.writeUTF(tag.label);
    				}
    				else {
	    				dos.writeUTF("");
	    				dos.writeUTF("");
    				}
    			}
    		}
    		else {
    			dos.writeInt(0);
    		}

			if (entry.picture != null && entry.picture.contentId != null && !entry.picture.isDefault
					&& entry.picture.data != null && entry.picture.data.length > 0 && entry.picture.mimeType != null) {
	    			dos.writeBoolean(false);
	    			dos.writeUTF(entry.picture.contentId);
	    			dos.writeInt(SyncWorker.mimeCode(entry.picture.mimeType));
	    			dos.writeInt(entry.picture.data.length);
	    			dos.write(entry.picture.data);
			}
			else {
				dos.writeBoolean(true);
			}

			item = baos.toByteArray(); 
		} catch (Exception e) { 
			String err1 = "saveEntry error1:" + e.toString();
			return false;
		} finally {
			try {
				dos.close(); 
			} catch (IOException e) { }
			try {
				baos.close(); 
			} catch (IOException e) {	}
		}

		RecordStore store = null;
		try {
			if ((store = openStore("dcdEntryDB")) == null) {
				return false;
			}
			// updateEntry treats a positive recordId as already stored, so this assignment is what
			// lets later updates find the record.
			entry.recordId = store.addRecord(item, 0, item.length);
		} catch (RecordStoreException e) { 
			String err2 = "saveEntry error2:" + e.toString();
			return false;
		} finally {
			closeStore(store);
		}
		
		return true;
	}

	/**
	 * Rewrites a stored entry; a recordId of 0 or less means it was never stored, and that counts
	 * as success without writing anything.
	 */
	public static boolean updateEntry(Record entry) {
		if (entry.recordId <= 0) // not stored yet
			return true;

		byte[] item = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream dos = new DataOutputStream(baos); 
		try {
    		dos.writeUTF(entry.feedId);
    		dos.writeUTF(entry.id);
    		dos.writeUTF(entry.entryType);
    		// Unlike addEntry, a missing title or summary is saved as fixed placeholder text
    		// rather than an empty string.
    		if (entry.title != null && entry.title.text != null)
    			dos.writeUTF(entry.title.text);
    		else
	    		dos.writeUTF("无标题");
    		if (entry.subtitle != null && entry.subtitle.text != null)
    			dos.writeUTF(entry.subtitle.text);
    		else
	    		dos.writeUTF("无摘要");
    		dos.writeBoolean(entry.read);
    		if (entry.links != null && entry.links.size() > 0) {
    			Tag tag = null;
    			dos.writeInt(entry.links.size());
    			for (int i = 0; i < entry.links.size(); i++) {
    				tag = (Tag)entry.links.elementAt(i);
    				if (tag != null) {
        				dos.writeUTF(tag.url);
        				dos.writeUTF(tag.label);
    				}
    				else {
	    				dos.writeUTF("");
	    				dos.writeUTF("");
    				}
    			}
    		}
    		else {
    			dos.writeInt(0);
    		}

			if (entry.picture != null && entry.picture.contentId != null && !entry.picture.isDefault
					&& entry.picture.data != null && entry.picture.data.length > 0 && entry.picture.mimeType != null) {
	    			dos.writeBoolean(false);
	    			dos.writeUTF(entry.picture.contentId);
	    			dos.writeInt(SyncWorker.mimeCode(entry.picture.mimeType));
	    			dos.writeInt(entry.picture.data.length);
	    			dos.write(entry.picture.data);
			}
			else {
				dos.writeBoolean(true);
			}

			item = baos.toByteArray(); 
		} catch (Exception e) { 
			return false;
		} finally {
			try {
				dos.close(); 
			} catch (IOException e) { }
			try {
				baos.close(); 
			} catch (IOException e) {	}
		}

		RecordStore store = null;
		try {
			if ((store = openStore("dcdEntryDB")) == null) {
				return false;
			}
			// The record is deleted and re-added rather than overwritten in place, so the entry
			// gets a new record id and callers holding the old id must use entry.recordId
			// afterwards.
			store.deleteRecord(entry.recordId);
			entry.recordId = store.addRecord(item, 0, item.length);
		} catch (RecordStoreException e) { 
			return false;
		} finally {
			closeStore(store);
		}
		
		return true;
	}

	/**
	 * Loads all stored entries, grouped by feed id.
	 */
	public static Hashtable loadEntries() {
		// A partly decoded entry whose feedId was read is still filed under that feed; one that
		// failed before feedId is dropped.
		RecordStore rs = openStore("dcdEntryDB");
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] record = null;
		Record entry = null;
		Tag tag = null;
		int length = 0;
		Hashtable table = null;

		try {
			if (rs!=null && rs.getNumRecords()>0) {
				table = new Hashtable();
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				String e="";
				while (re!=null && re.numRecords() > 0 && re.hasNextElement()) {
					entry = new Record();
					entry.recordId = re.nextRecordId();
					record = rs.getRecord(entry.recordId);
					dis = new DataInputStream(bais = new ByteArrayInputStream(record));
					try {
						entry.feedId = dis.readUTF();
						entry.id = dis.readUTF();
						entry.entryType = dis.readUTF();
						entry.title = new Note(dis.readUTF());
						entry.subtitle = new Summary(dis.readUTF());
						entry.read = dis.readBoolean();
                        // A zero link count leaves links null; labels are filled the same way as in
                        // loadFavorites.
                        if ((length = dis.readInt()) > 0) {
							entry.links = new Vector();
							for (int i = 0; i < length; i++) {
								tag = new Tag(dis.readUTF());
								tag.label = dis.readUTF();
								if (tag.url != null && !tag.url.equals("") && (tag.label == null || tag.label.equals(""))) {
									tag.label = "链接" + (i+1);
								}
								else if (tag.url == null || tag.url.equals("")) {
									tag.label = "";
								}
								entry.links.addElement(tag);
							}
                        }
						if (dis.readBoolean()) { // no picture
                        	entry.picture = new Picture();
                        }
                        else {
                        	// Unlike favorites, stored entry pictures carry their content id, read
                        	// before the MIME code.
                        	entry.picture = new Picture(dis.readUTF());
                        	entry.picture.mimeType=SyncWorker.mimeTypeOf(dis.readInt());
                        	byte[] tmp = new byte[dis.readInt()];
                            dis.read(tmp, 0, tmp.length);
                        	entry.picture.loadImage(tmp);
                        }
					} catch (IOException ioe) { 
						e += "getAllEntries error:" + ioe.toString() +"\n";
					} catch (Exception e0) { 
						e += "getAllEntries0 error:" + e0.toString() +"\n";
					} finally {
						try {
							dis.close();
						} catch (IOException ioe) { }
						try {
							bais.close();
						} catch (IOException ioe) { }
						// Entries are grouped into one Vector per feedId, keeping enumeration
						// order within each group.
						if (entry.feedId != null) {
							if (table.get(entry.feedId) == null) {
								Vector pageEntries = new Vector();
								pageEntries.addElement(entry);
								table.put(entry.feedId, pageEntries);
							}
							else
								((Vector)table.get(entry.feedId)).addElement(entry);
						}
					}
				}
			}
		} catch (RecordStoreException error2) { 
			String err2 = "getAllEntries error2:" + error2.toString() +"\n";
		} finally {
			closeStore(rs);
		}

		// When no entries could be read at all, the table holds only the two built-in MenuStrings
		// entries under key "000001".
		if (table == null) {
    		table = new Hashtable();
    		Vector pageEntries = new Vector();
    		pageEntries.addElement(MenuStrings.openServiceEntry);
    		pageEntries.addElement(MenuStrings.usageEntry);
    		table.put("000001", pageEntries);
		}

		return table;
	}

	/**
	 * Removes the given entry records, then the feed record; a failure to delete a single entry is
	 * ignored, but a failure to delete the feed returns false.
	 */
	public static boolean deleteEntriesAndFeed(int feedId, int[] entryIds) {
		RecordStore store = null;
		if ((store = openStore("dcdEntryDB")) == null) {
			return false;
		}
		
		if (entryIds != null) 
			for (int i = 0; i < entryIds.length; i++) {
			try {
				// Ids of 0 or less mark entries that were never stored and are skipped.
				if (entryIds[i] > 0)
					store.deleteRecord(entryIds[i]);
			} catch (RecordStoreException e) {
			}
		}
		closeStore(store);

		// A feedId of 0 or less skips the feed deletion and still reports success.
		if (feedId > 0) {
			if ((store = openStore("dcdFeedDB")) == null) {
				return false;
			}
			try {
				store.deleteRecord(feedId);
			} catch (RecordStoreException e) {
				return false;
			} finally {
				closeStore(store);
			}
			return true;
		}
		return true;
	}

	/**
	 * Deletes one feed record by id; false if the store cannot be opened or the id is not present.
	 */
	public static boolean deleteFeed(int id) {
		RecordStore store = null;
		if ((store = openStore("dcdFeedDB")) == null) {
			return false;
		}
		try {
			store.deleteRecord(id);
		} catch (RecordStoreException e) {
			return false;
		} finally {
			closeStore(store);
		}
		return true;
	}

	/**
	 * Deletes one entry record by id, with the same false results as deleteFeed.
	 */
	public static boolean deleteEntry(int id) {
		RecordStore store = null;
		if ((store = openStore("dcdEntryDB")) == null) {
			return false;
		}
		try {
			store.deleteRecord(id);
		} catch (RecordStoreException e) {
			String err = "deleteEntry error:" + e.toString();
			return false;
		} finally {
			closeStore(store);
		}
		return true;
	}
	
	/**
	 * Same loop as deleteEntriesAndFeed without the feed step; it returns true even when
	 * individual deletes fail, and false only when the store cannot be opened.
	 */
	public static boolean deleteEntries(int[] entryIds) {
		RecordStore store = null;
		if ((store = openStore("dcdEntryDB")) == null) {
			return false;
		}
		
		if (entryIds != null) 
			for (int i = 0; i < entryIds.length; i++) {
			try {
				if (entryIds[i] > 0)
					store.deleteRecord(entryIds[i]);
			} catch (RecordStoreException e) {
			}
		}
		closeStore(store);
		return true;
	}

	/**
	 * Deletes the entry, feed and favorites stores, ignoring whether each existed; the settings,
	 * start-app, SIM and global-link stores are kept.
	 */
	public static void clearAll() {
		deleteStore("dcdEntryDB");
		deleteStore("dcdFeedDB");
    	deleteStore("favoriteDB");
	}
}
