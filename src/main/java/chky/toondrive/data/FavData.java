/*
 * Mutable favorite entry that DBHelper's update commands keep in step with the toon table.
 */
package chky.toondrive.data;

public class FavData {

	public int code;
	public boolean isRun;
	public int site;
	public int count;
	public int current;
	public int bookmark_scrollY = 0;
	
	public String title = "";
	public String thumbUrl = "";
	public String author = "";
	
}
