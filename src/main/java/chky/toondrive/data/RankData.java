/*
 * Ranking entry whose site, title and author DBHelper.getRankData fills from its code.
 */
package chky.toondrive.data;

public class RankData {

	public int rank = 0;
	public int code = 0;
	public int vote = 0;
	public int site = 0;
	public String title = null;
	public String author = null;
	
}
