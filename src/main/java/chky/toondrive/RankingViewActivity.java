/*
 * Shows a ranking list. loadRanking downloads text lines of the form rank|code|vote, parses each
 * into a RankData, keeps those the local DB accepts and refreshes the adapter. The adapter draws
 * each entry's rank, site icon, title, author and vote count. The adapter wraps _rankList itself,
 * so clearing and refilling that list and then calling notifyDataSetChanged is what changes the
 * screen.
 */
package chky.toondrive;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import chky.toondrive.data.RankData;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;

public class RankingViewActivity extends Activity {
	private MyApp _myApp;
	ArrayList<RankData> _rankList = new ArrayList<RankData>();
	private RankArrayAdapter _rankListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rankingview);
		_myApp = (MyApp) getApplicationContext();

		_rankListAdapter = new RankArrayAdapter(this);
		((ListView) findViewById(R.id.rv_rankList)).setAdapter(_rankListAdapter);

		loadRanking();
	}

	// 서버의 랭킹(rank|code|vote)을 받아 로컬 DB의 제목, 작가, 사이트로 채운다
	public void loadRanking() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get("http://toondrive-sync.example/webtoon/ranking.php", new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Cleared before parsing, so a reload replaces the old ranking instead of
				// appending to it.
				_rankList.clear();
				for (String line : new String(responseBody).split("\n")) {
					// For example, "3|101|250" gives rank 3, code 101 and vote 250. trim removes a
					// trailing carriage return. Lines with fewer than three fields, such as a
					// blank line, are skipped, and a non-number field drops only that line.
					String[] data = line.trim().split("\\|");
					if (data.length < 3)
						continue;
					try {
						RankData rank = new RankData();
						rank.rank = Integer.parseInt(data[0]);
						rank.code = Integer.parseInt(data[1]);
						rank.vote = Integer.parseInt(data[2]);
						// 로컬 DB에 없는 웹툰은 제외
						if (_myApp.dbHelper.getRankData(rank))
							_rankList.add(rank);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				_rankListAdapter.notifyDataSetChanged();
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(RankingViewActivity.this, "네트워크 에러가 발생했습니다.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	class RankArrayAdapter extends ArrayAdapter<RankData> {
		Activity context;

		RankArrayAdapter(Activity context) {
			super(context, R.layout.ranking_row, _rankList);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused as is. A new one is inflated with no parent, so every field
			// below is set again for each position.
			if (row == null)
				row = context.getLayoutInflater().inflate(R.layout.ranking_row, null);
			RankData rank = _rankList.get(position);
			((TextView) row.findViewById(R.id.rr_rank)).setText(String.valueOf(rank.rank));
			((ImageView) row.findViewById(R.id.rr_siteicon)).setImageResource(_myApp._siImage[rank.site]);
			((TextView) row.findViewById(R.id.rr_title)).setText(rank.title);
			((TextView) row.findViewById(R.id.rr_author)).setText(rank.author);
			((TextView) row.findViewById(R.id.rr_vote)).setText(rank.vote + "명");
			return row;
		}
	}
}
