/*
 * Lets the user browse a category tree up to four levels deep and return one chosen category id to
 * the caller. Each level is a ViewFlipper page with its own list view, backing list and adapter.
 * Tapping an arrow starts RequestKnowledgeCategoriesTask for the next page, which fills it and
 * slides forward; each page's back button slides back. Tapping a row finishes with RESULT_OK and
 * its id under knowid. A progress dialog, a busy flag and the last requested id are shared between
 * the taps, the task and the handler.
 */
package com.zalvibex.books.knowledgetree;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zalvibex.books.R;
import com.zalvibex.books.activities.LibraryActivity;
import com.zalvibex.books.utils.PrimerApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeSearchActivity extends Activity implements KnowledgeListAdapter.ListImageListener {
	private static final String TAG = "KnowledgeSearchActivity";
	/**
	 * These are the message codes for m_Handler: close the progress dialog, or end the activity
	 * with RESULT_CANCELED.
	 */
	private static final int MSGID_DISMISS_PROGRESS = 1;
	private static final int MSGID_CANCEL_KNOWACTIVITY = 2;
	private ViewFlipper flipper;
	private ListView listview1;
	private ListView listview2;
	private ListView listview3;
	private ListView listview4;
	private List<Map<String, String>> list1;
	private List<Map<String, String>> list2;
	private List<Map<String, String>> list3;
	private List<Map<String, String>> list4;
	private KnowledgeListAdapter adapter1;
	private KnowledgeListAdapter adapter2;
	private KnowledgeListAdapter adapter3;
	private KnowledgeListAdapter adapter4;
	Handler m_Handler;
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Set while a drill-down request is running; onClickNextLevel ignores arrow taps until a
	 * result has been handled.
	 */
	private boolean bNextLevelProcessing = false;
	/**
	 * Holds the id of the last category drilled into, so a repeat tap on the same arrow is ignored
	 * until a back button or a failed request resets it to 0.
	 */
	private int m_nPreviousKnowID = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knowledge_search_activity);
		
		flipper = (ViewFlipper)this.findViewById(R.id.knowflipper);
		
		Button btn2 = (Button) this.findViewById(R.id.backward2);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Each back button acts only while its own page (here index 1) is showing. A
				// second tap lands on page 0 and does nothing.
				if (flipper.indexOfChild(flipper.getCurrentView()) == 1) {
					flipper.setInAnimation(AnimationUtil.inLeftToRight());
					flipper.setOutAnimation(AnimationUtil.outLeftToRight());
					flipper.showPrevious();
					
					m_nPreviousKnowID = 0;
				}
			}
		});
		Button btn3 = (Button) this.findViewById(R.id.backward3);
		btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (flipper.indexOfChild(flipper.getCurrentView()) == 2) {
					flipper.setInAnimation(AnimationUtil.inLeftToRight());
					flipper.setOutAnimation(AnimationUtil.outLeftToRight());
					flipper.showPrevious();
					
					m_nPreviousKnowID = 0;
				}
			}
		});
		Button btn4 = (Button) this.findViewById(R.id.backward4);
		btn4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (flipper.indexOfChild(flipper.getCurrentView()) == 3) {
					flipper.setInAnimation(AnimationUtil.inLeftToRight());
					flipper.setOutAnimation(AnimationUtil.outLeftToRight());
					flipper.showPrevious();
					
					m_nPreviousKnowID = 0;
				}
			}
		});
		
		
		listview1 = (ListView)findViewById(R.id.listView1);
		list1 = new ArrayList<Map<String, String>>();
		adapter1 = new KnowledgeListAdapter(this, list1, R.layout.knowlist_middle, new String[] { "name" }, new int[] { R.id.know_name });
		adapter1.registerListener(this);
	    
		listview2 = (ListView)findViewById(R.id.listView2);
		list2 = new ArrayList<Map<String, String>>();
		adapter2 = new KnowledgeListAdapter(this, list2, R.layout.knowlist_middle, new String[] { "name" }, new int[] { R.id.know_name });
		adapter2.registerListener(this);
		
		listview3 = (ListView)findViewById(R.id.listView3);
		list3 = new ArrayList<Map<String, String>>();
		adapter3 = new KnowledgeListAdapter(this, list3, R.layout.knowlist_middle, new String[] { "name" }, new int[] { R.id.know_name });
		adapter3.registerListener(this);
		
		listview4 = (ListView)findViewById(R.id.listView4);
		list4 = new ArrayList<Map<String, String>>();
		// The first three adapters register this activity so their rows can show arrows. adapter4
		// gets no listener, so the fourth and deepest page never offers a next level.
		adapter4 = new KnowledgeListAdapter(this, list4, R.layout.knowlist_middle, new String[] { "name" }, new int[] { R.id.know_name });
	    
		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent();
				// Selecting a row, rather than its arrow, ends the search and returns that row's
				// id.
				CharSequence point = list1.get(pos).get("id");
				intent.putExtra("knowid", point);
				KnowledgeSearchActivity.this.setResult(RESULT_OK, intent);
				KnowledgeSearchActivity.this.finish();
			}

		});
		listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent();
				CharSequence point = list2.get(pos).get("id");
				intent.putExtra("knowid", point);
				KnowledgeSearchActivity.this.setResult(RESULT_OK, intent);
				KnowledgeSearchActivity.this.finish();
			}
		});
		listview3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent();
				CharSequence point = list3.get(pos).get("id");
				intent.putExtra("knowid", point);
				KnowledgeSearchActivity.this.setResult(RESULT_OK, intent);
				KnowledgeSearchActivity.this.finish();
			}
		});
		listview4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent();
				CharSequence point = list4.get(pos).get("id");
				intent.putExtra("knowid", point);
				KnowledgeSearchActivity.this.setResult(RESULT_OK, intent);
				KnowledgeSearchActivity.this.finish();
			}
		});
		
	    // Runs on the main thread. Nulling the dialog makes a later dismiss message harmless and
	    // lets the next request show a fresh dialog.
	    m_Handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == MSGID_DISMISS_PROGRESS) {
					if (m_ProgressDialog != null) {
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					}
				} else if (msg.what == MSGID_CANCEL_KNOWACTIVITY) {
					Intent intent = new Intent();
					KnowledgeSearchActivity.this.setResult(RESULT_CANCELED, intent);
					KnowledgeSearchActivity.this.finish();
				}
			}
		};
				
		String query = "http://books-api.example/api/v1/knowledge";
		// Level 0 fills the page already showing, so no slide follows. The dialog is assigned
		// before the task's result can be delivered on this same thread.
		new RequestKnowledgeCategoriesTask(0).execute(query);
		m_ProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_message), true);
	}
	
	/**
	 * Called by an adapter when an arrow is tapped, and the id must parse as an integer. The
	 * request fills the page after the current one: an arrow for id 42 tapped on page index 1
	 * fetches 42's children into list3 (level 2), then the flipper slides forward.
	 */
	public void onClickNextLevel(String strCateID) {
		int nKnowID = Integer.parseInt(strCateID);
		if (m_nPreviousKnowID != nKnowID && bNextLevelProcessing == false) {
			m_nPreviousKnowID = nKnowID;
			bNextLevelProcessing = true;
			
			int nListIdx = flipper.indexOfChild(flipper.getCurrentView());
			String query = "http://books-api.example/api/v1/knowledge?knowledge="
					+ strCateID;
			new RequestKnowledgeCategoriesTask(nListIdx + 1)
					.execute(query);
			m_ProgressDialog = ProgressDialog.show(this, "",
					getResources().getString(R.string.loading_message), true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restart the app when the configured server or the signed-in account has changed
		if (PrimerApi.getbaseApi()!=null) {
			try {
				// Reads the first line of server.txt as key=value and compares the value with the
				// API base in use. An empty file gives a null line and a line without '=' has no
				// second part; both exceptions are caught, which skips the check.
				File mFile = new File(Environment.getExternalStorageDirectory()
						+ "/server.txt");
				if (mFile.exists()) {
					BufferedReader bReader = new BufferedReader(new FileReader(
							Environment.getExternalStorageDirectory()
									+ "/server.txt"));

					String line = bReader.readLine();
					bReader.close();
					String[] parts = line.split("=");
					Log.v("@@@@@@real", PrimerApi.getbaseApi());
					if (PrimerApi.getbaseApi().equals(parts[1])) {
						Log.v("$$$$$real", "$$$$$");
					} else {
						Log.v("&&&&&&&real", "&&&&&&&");
						// Restarts the app: an alarm one millisecond ahead opens LibraryActivity,
						// then the process is killed so the new launch starts from fresh state.
						Intent mStartActivity = new Intent(this,
								LibraryActivity.class);
						int mPendingIntentId = 123456;
						PendingIntent mPendingIntent = PendingIntent
								.getActivity(this, mPendingIntentId,
										mStartActivity,
										PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						mgr.set(AlarmManager.RTC,
								System.currentTimeMillis() + 1, mPendingIntent);
						System.exit(0);
						Log.v("*******real", "*******");
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			AccountManager accountManager = AccountManager.get(this);
			Account[] accounts = accountManager
					.getAccountsByType("com.zalvibex.lms.sync");
			// A stored user name with no account of this type on the device also triggers the
			// restart. An empty stored name skips this check.
			if (!PrimerApi.getUserName().equals(""))
				if (accounts.length == 0) {
					Intent mStartActivity = new Intent(this,
							LibraryActivity.class);
					int mPendingIntentId = 123456;
					PendingIntent mPendingIntent = PendingIntent
							.getActivity(this, mPendingIntentId,
									mStartActivity,
									PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1,
							mPendingIntent);
					System.exit(0);
				}
			for (Account account : accounts) {
				Log.i("--Get Account Example--", account.name);
				Log.i("--Get Account Example--", account.type);
				{
					// Each pass compares the stored name, ignoring case, with the first account's
					// name, and a mismatch restarts the app.
					if (PrimerApi.getUserName().equals(""))
						Log.v("startttt1", "startttt1");
					else if (!PrimerApi.getUserName().toLowerCase()
							.equals(accounts[0].name.toLowerCase())) {
						Log.v("startttt2", PrimerApi.getUserName());
						Intent mStartActivity = new Intent(this,
								LibraryActivity.class);
						int mPendingIntentId = 123456;
						PendingIntent mPendingIntent = PendingIntent
								.getActivity(this, mPendingIntentId,
										mStartActivity,
										PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						mgr.set(AlarmManager.RTC,
								System.currentTimeMillis() + 1, mPendingIntent);

						System.exit(0);
					}
				}
			}
		}
	}
	/**
	 * Fetches one level of categories for the page chosen by the constructor's level (0 to 3),
	 * which picks that page's adapter, list view and list. The list is cleared at once on the main
	 * thread, so the page's old rows are dropped before the new ones arrive.
	 */
	class RequestKnowledgeCategoriesTask extends
			AsyncTask<String, String, String> {
		private int m_nLevel;
		private SimpleAdapter m_adapter;
		private ListView m_listview;
		private List<Map<String, String>> m_list;

		RequestKnowledgeCategoriesTask(int nLevel) {
			m_nLevel = nLevel;
			switch (nLevel) {
			case 0:
				m_adapter = adapter1;
				m_listview = listview1;
				m_list = list1;
				break;
			case 1:
				m_adapter = adapter2;
				m_listview = listview2;
				m_list = list2;
				break;
			case 2:
				m_adapter = adapter3;
				m_listview = listview3;
				m_list = list3;
				break;
			case 3:
				m_adapter = adapter4;
				m_listview = listview4;
				m_list = list4;
				break;
			default:
				break;
			}

			m_list.clear();
		}

		@Override
		protected String doInBackground(String... uri) {
			return PrimerUtils.httpExecute(new HttpGet(uri[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On a network failure the busy state is reset so the user can retry. At level 0 there
			// is nothing to browse, so the activity is cancelled as well.
			if (result.equalsIgnoreCase(PrimerUtils.ERROR_NETWORK)) {
				Toast.makeText(KnowledgeSearchActivity.this,
						getResources().getString(R.string.network_timeout),
						Toast.LENGTH_LONG).show();

				Message msg = new Message();
				msg.what = MSGID_DISMISS_PROGRESS;
				m_Handler.sendMessage(msg);

				m_nPreviousKnowID = 0;
				bNextLevelProcessing = false;

				if (m_nLevel == 0) {
					msg = new Message();
					msg.what = MSGID_CANCEL_KNOWACTIVITY;
					m_Handler.sendMessage(msg);
				}
			} else {
				try {
					JSONObject collectionResult = new JSONObject(result);
					// The response must hold an integer size and a knowledge array; if either is
					// missing, a JSONException jumps to the handler below.
					collectionResult.getInt("size");
					JSONArray courseJSONArray = collectionResult.getJSONArray("knowledge");
					// Visits every element, index i-1 running from 0 to length-1, and stores each
					// field as a string; the adapter later parses subcount back into an integer.
					for (int i = 1; i <= courseJSONArray.length(); i++) {
						JSONObject category = courseJSONArray.getJSONObject(i - 1);

						Map<String, String> map = new HashMap<String, String>();
						map.put("id", category.getString("id"));
						map.put("name", category.getString("name"));
						map.put("subcount", category.getString("subcount"));

						m_list.add(map);
					}

					// Attaching the adapter after the rows are in place makes the list view show
					// them. It is reattached on every fetch for this level.
					m_listview.setAdapter(m_adapter);
					
					Message msg = new Message();
					msg.what = MSGID_DISMISS_PROGRESS;
					m_Handler.sendMessage(msg);

					// Deeper levels live on the next page, so the flipper slides forward to it.
					// Level 0 is the first page and stays in place.
					if (m_nLevel > 0) {
						flipper.setInAnimation(AnimationUtil.inRightToLeft());
						flipper.setOutAnimation(AnimationUtil.outRightToLeft());
						flipper.showNext();
					}

				} catch (JSONException e) {
					// On malformed data the dialog closes and the id resets so the same arrow can
					// be tried again, and no slide happens.
					Log.e(TAG, "RequestKnowledgeCategoriesTask:" + e);
					m_Handler.sendEmptyMessage(MSGID_DISMISS_PROGRESS);
					m_nPreviousKnowID = 0;
				} finally {
					// Clears the busy flag after both success and a parse error.
					bNextLevelProcessing = false;
				}
			}
		}
	}	
}
