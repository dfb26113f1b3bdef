/*
 * One toonlist row, as DBHelper maps it by column position.
 */
package chky.toondrive.data;

public class ToonData {
	public int code;
	public int site;
	public int system;
	public boolean isRun;
	public int count;
	public String title;
	public String URL;
	public String thumbUrl;
	public String author;
}
