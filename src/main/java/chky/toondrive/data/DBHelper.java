/*
 * Opens a writable SQLite copy of a bundled toonlist.sql and serves lookups and edits on its
 * toonlist, system, site and log tables. Toon rows are read by column position into ToonData, and
 * updateDBwithString applies compact text commands as upserts or deletes. The link lookups and
 * updateDBwithString cast the stored Context to MyApp, so those methods need a context that is a
 * MyApp. They use it to read the selected account's mobile-mode option and to keep MyApp's
 * favorite list and last update time in step with the tables. Query methods use db without a null
 * check, so they need a successful open.
 */
package chky.toondrive.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import chky.toondrive.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DBHelper {

	/**
	 * Null until the constructor opens the file, and stays null if that fails; resetDB closes and
	 * replaces it.
	 */
	public SQLiteDatabase db;
	
	Context _context;
	
	/**
	 * Copies the bundled toonlist.sql into the files directory on first run only, so later edits
	 * survive. A copy that fails is deleted, so the next run copies again. If anything fails, db
	 * stays null.
	 */
	public DBHelper(Context context) {
		_context = context;
		try {
			File sqlFile = new File(context.getFilesDir().getPath() + "/toonlist.sql");
			if (!sqlFile.exists()) {
				try (InputStream is = context.getAssets().open("toonlist.sql");
						OutputStream os = new FileOutputStream(context.getFilesDir().getPath() + "/toonlist.sql")) {
					byte[] buffer = new byte[1024];
					int byteCount = 0;
					while ((byteCount = is.read(buffer)) > 0) {
						os.write(buffer, 0, byteCount);
					}
					os.flush();
				} catch (IOException e) {
					sqlFile.delete();
					throw e;
				}
			}
			// OPEN_READWRITE without a create flag needs the copied file to exist already.
			db = SQLiteDatabase.openDatabase(context.getFilesDir().getPath() + "/toonlist.sql", null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Closes the open database, overwrites the working copy with the bundled asset and reopens it,
	 * discarding every change made by setCount or updateDBwithString. Unlike the constructor, an
	 * exception from openDatabase is not caught here.
	 */
	public void resetDB() {
		if (db != null)
			db.close();

		File sqlFile = new File(_context.getFilesDir().getPath() + "/toonlist.sql");
		sqlFile.delete();
		try (InputStream is = _context.getAssets().open("toonlist.sql");
				OutputStream os = new FileOutputStream(_context.getFilesDir().getPath() + "/toonlist.sql")) {
			byte[] buffer = new byte[1024];
			int byteCount = 0;
			while ((byteCount = is.read(buffer)) > 0) {
				os.write(buffer, 0, byteCount);
			}
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			sqlFile.delete();
		}

		db = SQLiteDatabase.openDatabase(_context.getFilesDir().getPath() + "/toonlist.sql", null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	/**
	 * Reads column 1 of the log row with id 1 and returns 0 when that row is missing; the loop
	 * keeps the last row if more than one matched.
	 */
	public long getLastUpdateTimeStamp() {
		Cursor cursor = db.query("log", null, "id = 1", null, null, null, null, null);
		cursor.moveToFirst();
		long last_timestamp = 0;
		while (!cursor.isAfterLast()) {
			last_timestamp = cursor.getLong(1);
			cursor.moveToNext();
		}
		cursor.close();
		return last_timestamp;
	}
	
	/**
	 * Returns null when no toonlist row has this code. Otherwise it maps the first row by column
	 * position, with isRun true only for the exact value "Y"; the break makes the loop run at most
	 * once.
	 */
	public ToonData getToonDataByCode(int code) {
		Cursor cursor = db.query("toonlist", null, "code = ?", new String[]{String.valueOf(code)}, null, null, null, null);
		ToonData result = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			result = new ToonData();
			result.code = code;
			result.site = cursor.getInt(1);
			result.system = cursor.getInt(2);
			result.isRun = cursor.getString(3).equals("Y");
			result.count = cursor.getInt(4);
			result.title = cursor.getString(5);
			result.URL = cursor.getString(6);
			result.thumbUrl = cursor.getString(7);
			result.author = cursor.getString(8);
			break;
		}
		cursor.close();
		return result;
	}
	
	/**
	 * When a row matches rank.code, fills site, title and author into the given object and returns
	 * true. Returns false, leaving the object untouched, when rank is null or no row matches.
	 */
	public boolean getRankData(RankData rank) {
		if (rank == null)
			return false;
		
		Cursor cursor = db.query("toonlist", new String[]{"site", "title", "author"}, "code = ?", new String[]{String.valueOf(rank.code)}, null, null, null, null);
		boolean result = false;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			rank.site = cursor.getInt(0);
			rank.title = cursor.getString(1);
			rank.author = cursor.getString(2);
			result = true;
			break;
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Returns "" when the code is not found; getAuthor and getCount follow the same single-row
	 * pattern with "" and 0.
	 */
	public String getTitle(int code) {
		Cursor cursor = db.query("toonlist", new String[]{"title"}, "code = ?", new String[]{String.valueOf(code)}, null, null, null, null);
		String title = "";
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			title = cursor.getString(0);
			break;
		}
		cursor.close();
		return title;
	}
	
	public String getAuthor(int code) {
		Cursor cursor = db.query("toonlist", new String[]{"author"}, "code = ?", new String[]{String.valueOf(code)}, null, null, null, null);
		String author = "";
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			author = cursor.getString(0);
			break;
		}
		cursor.close();
		return author;
	}
	
	/**
	 * Picks the MOviewLink or PCviewLink column from the selected account's option_mobileMode in
	 * MyApp, and returns "" when the system id has no row. getListLink does the same with the
	 * list-link columns.
	 */
	public String getViewLink(int system) {
		Cursor cursor = null;
		if (((MyApp)_context)._accountList.get(((MyApp)_context).selectedAccountNo).option_mobileMode) {
			cursor = db.query("system", new String[]{"MOviewLink"}, "system_id = ?", new String[]{String.valueOf(system)}, null, null, null, null);
		} else {
			cursor = db.query("system", new String[]{"PCviewLink"}, "system_id = ?", new String[]{String.valueOf(system)}, null, null, null, null);
		}
		String link = "";
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			link = cursor.getString(0);
			cursor.moveToNext();
		}
		cursor.close();
		return link;
	}
	
	public String getListLink(int system) {
		Cursor cursor = null;
		if (((MyApp)_context)._accountList.get(((MyApp)_context).selectedAccountNo).option_mobileMode) {
			cursor = db.query("system", new String[]{"MOlistLink"}, "system_id = ?", new String[]{String.valueOf(system)}, null, null, null, null);
		} else {
			cursor = db.query("system", new String[]{"PClistLink"}, "system_id = ?", new String[]{String.valueOf(system)}, null, null, null, null);
		}
		String link = "";
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			link = cursor.getString(0);
			cursor.moveToNext();
		}
		cursor.close();
		return link;
	}
	
	public int getCount(int code) {
		Cursor cursor = db.query("toonlist", new String[]{"count"}, "code = ?", new String[]{String.valueOf(code)}, null, null, null, null);
		int count = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			count = cursor.getInt(0);
			break;
		}
		cursor.close();
		return count;
	}
	
	/**
	 * Plain update: when no row has this code nothing is inserted and the call changes nothing.
	 */
	public void setCount(int code, int count) {
		ContentValues values = new ContentValues();
		values.put("count", count);
		db.update("toonlist", values, "code=?", new String[]{String.valueOf(code)});
	}
	
	/**
	 * Command format: a two-letter code, one skipped separator character, then the payload. For
	 * example, "tc:50480|38|1471885191" gives code "tc" and payload "50480|38|1471885191". The
	 * length check requires at least one payload character, and an unknown code is ignored.
	 */
	public void updateDBwithString(String str) {
		if (str.length() < 4)
			return;
		
		String[] splitter = new String[2];
		splitter[0] = str.substring(0, 2);
		splitter[1] = str.substring(3);
		if (splitter[0].equals("tc")) {		//카운트 업데이트
			//예:(UPDATE_DB:tc:50480|38|1471885191)
			String[] updateData = splitter[1].split("\\|");
			if (updateData.length > 1) {
				ContentValues values = new ContentValues();
				values.put("count", updateData[1]);
				db.update("toonlist", values, "code=?", new String[]{updateData[0]});
				
				// Copies the new count into the first in-memory favorite with the same code, so
				// the favorite list shows the same count as the table.
				if (((MyApp)_context)._favList.size() > 0) {
					int code = Integer.valueOf(updateData[0]);
					for (FavData fav : ((MyApp)_context)._favList) {
						if (fav.code == code) {
							fav.count = Integer.valueOf(updateData[1]);
							break;
						}
					}
				}
			}
		} else if (splitter[0].equals("td")) {	//모든 정보 업데이트
			//형식:(UPDATE_DB:td:code|site|system|run|title|link|thumb|author|count)
			String[] updateData = splitter[1].split("\\|");
			// Nine fields are required, in the order shown above, so count is index 8.
			if (updateData.length > 8) {
				int code = Integer.valueOf(updateData[0]);
				// The value "_del_" in the title field means delete: the row is removed, and so is
				// the first favorite with that code. The break right after remove ends the
				// for-each loop before its iterator advances over the changed list.
				if (updateData[4].equals("_del_")) {
					db.delete("toonlist", "code=?", new String[]{updateData[0]});
					if (((MyApp)_context)._favList.size() > 0) {
						for (FavData fav : ((MyApp)_context)._favList) {
							if (fav.code == code) {
								((MyApp)_context)._favList.remove(fav);
								break;
							}
						}
					}
				} else {
					ContentValues values = new ContentValues();
					values.put("site", updateData[1]);
					values.put("system", updateData[2]);
					values.put("run", updateData[3]);
					values.put("count", updateData[8]);
					values.put("title", updateData[4]);
					values.put("link", updateData[5]);
					values.put("thumb", updateData[6]);
					values.put("author", updateData[7]);
					
					// Upsert: updates by code first, and inserts with the code added only when no
					// row matched.
					int updatedRows = db.update("toonlist", values, "code=?", new String[]{updateData[0]});
					if (updatedRows == 0) {
						values.put("code", updateData[0]);
						db.insert("toonlist", null, values);
					}
					// The favorite copies site, run, count, title, thumb and author; FavData has
					// no system or link field to update.
					if (((MyApp)_context)._favList.size() > 0) {
						for (FavData fav : ((MyApp)_context)._favList) {
							if (fav.code == code) {
								fav.site = Integer.valueOf(updateData[1]);
								fav.isRun = updateData[3].equals("Y");
								fav.count = Integer.valueOf(updateData[8]);
								fav.title = updateData[4];
								fav.thumbUrl = updateData[6];
								fav.author = updateData[7];
								break;
							}
						}
					}
				}
			}
		} else if (splitter[0].equals("pl")) {	//PC admin_code 삽입
			//예:(UPDATE_DB:pl:6|{$folder}/admin_web.php?code=W0121)
			//			  0 1
			String[] updateData = splitter[1].split("\\|");
			if (updateData.length > 1) {
				// For pl, pv, ml and mv, "_del_" deletes the whole system row, which also drops
				// the other three link columns for that system id.
				if (updateData[1].equals("_del_")) {
					db.delete("system", "system_id=?", new String[]{updateData[0]});
				} else {
					ContentValues values = new ContentValues();
					values.put("PClistLink", updateData[1]);
					int updatedRows = db.update("system", values, "system_id=?", new String[]{updateData[0]});
					// A newly inserted system row gets only this one link column plus system_id;
					// the other link columns are left to the table's defaults.
					if (updatedRows == 0) {
						values.put("system_id", updateData[0]);
						db.insert("system", null, values);
					}
				}
			}
		} else if (splitter[0].equals("pv")) {	//PC view_code 삽입
			//예:(UPDATE_DB:pv:6|{$folder}/bbs/board.php?bo_table={$folder}&wr_id={$code})
			//			  0 1
			String[] updateData = splitter[1].split("\\|");
			if (updateData.length > 1) {
				if (updateData[1].equals("_del_")) {
					db.delete("system", "system_id=?", new String[]{updateData[0]});
				} else {
					ContentValues values = new ContentValues();
					values.put("PCviewLink", updateData[1]);
					int updatedRows = db.update("system", values, "system_id=?", new String[]{updateData[0]});
					if (updatedRows == 0) {
						values.put("system_id", updateData[0]);
						db.insert("system", null, values);
					}
				}
			}
		} else if (splitter[0].equals("ml")) {	//MO admin_code 삽입
			//예:(UPDATE_DB:ml:6|{$folder}/admin_web.php?code=W0121)
			//			  0 1
			String[] updateData = splitter[1].split("\\|");
			if (updateData.length > 1) {
				if (updateData[1].equals("_del_")) {
					db.delete("system", "system_id=?", new String[]{updateData[0]});
				} else {
					ContentValues values = new ContentValues();
					values.put("MOlistLink", updateData[1]);
					int updatedRows = db.update("system", values, "system_id=?", new String[]{updateData[0]});
					if (updatedRows == 0) {
						values.put("system_id", updateData[0]);
						db.insert("system", null, values);
					}
				}
			}
		} else if (splitter[0].equals("mv")) {	//MO view_code 삽입
			//예:(UPDATE_DB:mv:6|{$folder}/mysetup.php?mode=inbook&index=0&bo_table={$folder}&wr_id={$code})
			//			  0 1
			String[] updateData = splitter[1].split("\\|");
			if (updateData.length > 1) {
				if (updateData[1].equals("_del_")) {
					db.delete("system", "system_id=?", new String[]{updateData[0]});
				} else {
					ContentValues values = new ContentValues();
					values.put("MOviewLink", updateData[1]);
					int updatedRows = db.update("system", values, "system_id=?", new String[]{updateData[0]});
					if (updatedRows == 0) {
						values.put("system_id", updateData[0]);
						db.insert("system", null, values);
					}
				}
			}
		} else if (splitter[0].equals("sn")) {	//사이트명 삽입
			//예:(UPDATE_DB:sn:6|애니갤러리[1])
			//			  0 1
			String[] updateData = splitter[1].split("\\|");
			if (updateData.length > 1) {
				// Site names follow the same upsert by site_id; "_del_" deletes the site row.
				if (updateData[1].equals("_del_")) {
					db.delete("site", "site_id=?", new String[]{updateData[0]});
				} else {
					ContentValues values = new ContentValues();
					values.put("sitename", updateData[1]);
					int updatedRows = db.update("site", values, "site_id=?", new String[]{updateData[0]});
					if (updatedRows == 0) {
						values.put("site_id", updateData[0]);
						db.insert("site", null, values);
					}
				}
			}
		} else if (splitter[0].equals("db")) {	//타임스탬프 업데이트
			//예:(UPDATE_DB:db:1471885191)
			//			  0 1
			ContentValues values = new ContentValues();
			values.put("last_update", splitter[1]);
			db.update("log", values, "id=1", null);
			((MyApp)_context).last_updateTime = Long.valueOf(splitter[1]);
		}
	}
	
	/**
	 * Clears both lists and refills them with this site's toons sorted by title, split on the run
	 * flag. A null runToonList returns at once. A null endToonList returns after runToonList was
	 * cleared, so nothing is filled.
	 */
	public void getRunningToonList(int siteNo, ArrayList<ToonData> runToonList, ArrayList<ToonData> endToonList) {
		if (runToonList == null)
			return;
		
		runToonList.clear();
		
		if (endToonList == null)
			return;
		
		endToonList.clear();
		
		Cursor cursor = db.query("toonlist", null, "site = ?", new String[]{String.valueOf(siteNo)}, null, null, "title asc", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ToonData toon = new ToonData();
			toon.code = cursor.getInt(0);
			toon.site = cursor.getInt(1);
			toon.system = cursor.getInt(2);
			toon.isRun = cursor.getString(3).equals("Y");
			toon.count = cursor.getInt(4);
			toon.title = cursor.getString(5);
			toon.URL = cursor.getString(6);
			toon.thumbUrl = cursor.getString(7);
			toon.author = cursor.getString(8);
			if (toon.isRun)
				runToonList.add(toon);
			else
				endToonList.add(toon);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	public void getSearchList(String searchTxt, ArrayList<ToonData> runToonList, ArrayList<ToonData> endToonList) {
		if (runToonList == null)
			return;
		
		runToonList.clear();
		
		if (endToonList == null)
			return;
		
		endToonList.clear();
		
		// Matches searchTxt anywhere in title or author. It is passed as a bound argument, but %
		// and _ inside it still act as LIKE wildcards. An empty text matches each row whose title
		// or author is non-null.
		Cursor cursor = db.query("toonlist", null, "title like ? or author like ?", new String[]{"%" + searchTxt + "%", "%" + searchTxt + "%"}, null, null, "title asc", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ToonData toon = new ToonData();
			toon.code = cursor.getInt(0);
			toon.site = cursor.getInt(1);
			toon.system = cursor.getInt(2);
			toon.isRun = cursor.getString(3).equals("Y");
			toon.count = cursor.getInt(4);
			toon.title = cursor.getString(5);
			toon.URL = cursor.getString(6);
			toon.thumbUrl = cursor.getString(7);
			toon.author = cursor.getString(8);
			if (toon.isRun)
				runToonList.add(toon);
			else
				endToonList.add(toon);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Builds a list indexed by site_id - 1 and sized to the largest site_id; ids without a row
	 * stay "". For example, site ids 1 and 3 give ["name of 1", "", "name of 3"].
	 */
	public void getSiteNameList(ArrayList<String> siteList) {
		if (siteList == null)
			return;
		
		siteList.clear();
		
		Cursor cursor = db.query("site", new String[]{"MAX(site_id)"}, null, null, null, null, null, null);
		cursor.moveToFirst();
		int maxSite = 0;
		while (!cursor.isAfterLast()) {
			maxSite = cursor.getInt(0);
			cursor.moveToNext();
		}
		cursor.close();
		
		for (int i = 0; i < maxSite; i++) 
			siteList.add("");
		
		cursor = db.query("site", null, null, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			siteList.set(cursor.getInt(0) - 1, cursor.getString(1));
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Closes db; within this class only resetDB opens it again.
	 */
	public void release() {
		db.close();
	}
	
}
