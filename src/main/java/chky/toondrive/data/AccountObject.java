/*
 * Holds one account's settings and converts them to and from a single ';'-separated text record.
 * The constructor parses a record, or fills default settings when the record has fewer than 12
 * fields. dataString writes all 20 fields back in the same order. Options after the first 12
 * fields fall back to fixed values when an older, shorter record lacks them, so the record can
 * grow only by appending fields.
 */
package chky.toondrive.data;

public class AccountObject {

	public String title;
	public String favString;
	public String ancwebID;
	public String ancwebPass;
	public boolean option_saveFavOnAncweb;
	public boolean option_newContent;
	public boolean option_longClick;
	public boolean option_touchScroll;
	public boolean option_volumnScroll;
	public boolean option_rotateLock;
	public boolean option_mobileMode;
	public boolean option_naverAutoRate;
	public boolean option_sendMyFavInfo;
	public boolean option_useThumbImg;
	public boolean option_addOnTop;
	public boolean option_useSwipeMenu;
	public boolean option_menuLock;
	public boolean option_showStatusBar;
	/**
	 * Saved as the enum ordinal in field 18, so reordering or inserting constants changes what
	 * saved records mean.
	 */
	public SORT_OPTION option_sort;
	public boolean option_showMenuButton;
	
	public enum SORT_OPTION {
		SORT_BY_NONE,
		SORT_BY_TITLE,
		SORT_BY_TOSEE
	}
	
	
	/**
	 * Field layout: 0–3 are the text fields title, favString, ancwebID and ancwebPass; 4–17 and 19
	 * are flags; 18 is the sort ordinal.
	 */
	public AccountObject(String dataStr) {
		
		// Fields are separated by ';'; the text fields are written with '%' and ';' escaped (see
		// escape), so a value containing ';' keeps its place. Trailing empty fields are dropped by split.
		String[] dataFile = dataStr.split(";");
		
		// Twelve fields (indices 0–11) are the minimum; any shorter string, including an empty
		// one, yields a fresh account with default settings.
		if (dataFile.length < 12) {
			//새로운 계정 환경을 설정한다
			title = "새 계정";
			favString = "";
			ancwebID = "";
			ancwebPass = "";
			
			option_saveFavOnAncweb = false;
			option_newContent = true;
			option_longClick = false;
			option_touchScroll = false;
			option_volumnScroll = true;
			option_rotateLock = false;
			option_mobileMode = true;
			option_naverAutoRate = false;
			option_sendMyFavInfo = false;
			option_useThumbImg = true;
			option_addOnTop = false;
			option_useSwipeMenu = true;
			option_menuLock = false;
			option_showStatusBar = false;
			option_sort = SORT_OPTION.SORT_BY_NONE;
			option_showMenuButton = true;
		} else {
			//주어진 데이터로 설정한다
			title = unescape(dataFile[0]);
			favString = unescape(dataFile[1]);
			ancwebID = unescape(dataFile[2]);
			ancwebPass = unescape(dataFile[3]);
			
			// Any value other than exactly "1" reads as false.
			option_saveFavOnAncweb = dataFile[4].equals("1");
			option_newContent = dataFile[5].equals("1");
			option_longClick = dataFile[6].equals("1");
			option_touchScroll = dataFile[7].equals("1");
			option_rotateLock = dataFile[8].equals("1");
			option_mobileMode = dataFile[9].equals("1");
			option_naverAutoRate = dataFile[10].equals("1");
			option_sendMyFavInfo = dataFile[11].equals("1");
			// A record with 14 fields reads useThumbImg and volumnScroll from 12 and 13, and
			// leaves the rest at the fallbacks written here. For example, useSwipeMenu is true and
			// showMenuButton is false, which differs from the new-account default of true.
			option_useThumbImg = (dataFile.length < 13) ? true : dataFile[12].equals("1");
			option_volumnScroll = (dataFile.length < 14) ? true : dataFile[13].equals("1");
			option_addOnTop = (dataFile.length < 15) ? false : dataFile[14].equals("1");
			option_useSwipeMenu = (dataFile.length < 16) ? true : dataFile[15].equals("1");
			option_menuLock = (dataFile.length < 17) ? false : dataFile[16].equals("1");
			option_showStatusBar = (dataFile.length < 18) ? false : dataFile[17].equals("1");
			option_sort = (dataFile.length < 19) ? SORT_OPTION.SORT_BY_NONE : SORT_OPTION.values()[Integer.valueOf(dataFile[18])];
			option_showMenuButton = (dataFile.length < 20) ? false : dataFile[19].equals("1");
		}
	}

	/**
	 * Writes 20 fields, each followed by ';', in the index order the constructor reads; rotateLock
	 * sits at 8 and volumnScroll at 13. New options must be appended at the end to keep older
	 * records readable.
	 */
	public String dataString() {
		String string = "";
		
		string += escape(title) + ";";
		string += escape(favString) + ";";
		string += escape(ancwebID) + ";";
		string += escape(ancwebPass) + ";";
		
		string += (option_saveFavOnAncweb ? "1" : "0") + ";";
		string += (option_newContent ? "1" : "0") + ";";
		string += (option_longClick ? "1" : "0") + ";";
		string += (option_touchScroll ? "1" : "0") + ";";
		string += (option_rotateLock ? "1" : "0") + ";";
		string += (option_mobileMode ? "1" : "0") + ";";
		string += (option_naverAutoRate ? "1" : "0") + ";";
		string += (option_sendMyFavInfo ? "1" : "0") + ";";
		string += (option_useThumbImg ? "1" : "0") + ";";
		string += (option_volumnScroll ? "1" : "0") + ";";
		string += (option_addOnTop ? "1" : "0") + ";";
		string += (option_useSwipeMenu ? "1" : "0") + ";";
		string += (option_menuLock ? "1" : "0") + ";";
		string += (option_showStatusBar ? "1" : "0") + ";";
		string += (option_sort.ordinal()) + ";";
		string += (option_showMenuButton ? "1" : "0") + ";";
	
		return string;
	}

	// '%' and the field separator ';' are written as %25 and %3B; other text is written as it is
	private static String escape(String value) {
		return value.replace("%", "%25").replace(";", "%3B");
	}

	/**
	 * Undoes escape. %3B is replaced before %25 so a literal "%3B", stored as "%253B", comes back
	 * as "%3B" instead of ";".
	 */
	private static String unescape(String value) {
		return value.replace("%3B", ";").replace("%25", "%");
	}

}
