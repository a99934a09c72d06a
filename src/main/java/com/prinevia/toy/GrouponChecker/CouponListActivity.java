/*
 * Lists the coupons stored in a local SQLite database, in an order the user picks from a dialog or
 * the options menu, and shows a banner ad a few seconds after it loads. onResume and every sort
 * change call createCouponData, which rebuilds the list field from the coupons table using the
 * ORDER BY chosen by the static sortFlag; a fresh CouponAdapter over that list is then set on the
 * ListView. The refresh button and the reset menu item start background updates through
 * SettingManager, then poll on mHandler every INTERVAL ms until the stored update counter has
 * risen for enough polls, or until a fixed number of polls has passed. sortFlag, adState and
 * SMART_BANNER_FLAG are static, so a later instance keeps the last sort order, ad state and banner
 * size.
 */
package com.prinevia.toy.GrouponChecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class CouponListActivity extends ListActivity {
	/**
	 * Delay in milliseconds between an ad loading and its layout being made visible; used in
	 * onAdLoaded and onResume.
	 */
	private final long TIME_TO_SHOW_AD = 3000L; // 広告を一定時間後に表示させるためのディレイ

	private String getMoreURI = "market://search?q=pub:\"Sample Studio\"";
	/**
	 * Starts true and is set to false only in onAdFailedToLoad; nothing here sets it back.
	 */
	private static boolean SMART_BANNER_FLAG = true;	// 広告のサイズの変更で使う
	private static final boolean DEBUG = false; // デバグフラグ

	/**
	 * Column name in the coupons table holding the coupon ID that createCouponData copies into
	 * each row.
	 */
	private static final String COUPON_ID = "cid";

	// クーポン１件分のデータを保持するクラスのリスト
	private ArrayList list = null;

	/**
	 * Replaced by a new CouponAdapter each time the list is rebuilt; it is never updated in place.
	 */
	private CouponAdapter adapter = null;

	/**
	 * URL given to the placeholder row that onResume adds when no coupon can be shown.
	 */
	private static final String DEF_URL = "http://www.groupon.jp/";

	/**
	 * Shared by the area check and the polling runnables; onDestroy clears every callback queued
	 * on it.
	 */
	private Handler mHandler = new Handler();
	private Runnable runnable;
	/**
	 * Milliseconds between polls of the update counter after a refresh or reset.
	 */
	private final int INTERVAL = 3000;

	private static final String COUPON_URL = "buy_url";
	private static final String TAG = "GrouponChecker";
	
	AdView adView;
	LinearLayout layout_ad;
	/**
	 * adState is SHOW after a load and NOT_SHOW after the ad is closed. It is RELOAD at start,
	 * after a failure other than the first smart-banner no-fill, and after onDestroy. onResume
	 * requests an ad only in the RELOAD state.
	 */
	private static final int AD_STATE_SHOW = 1;
	private static final int AD_STATE_NOT_SHOW = 0;
	private static final int AD_STATE_RELOAD = -1;
	private static int adState = AD_STATE_RELOAD;
	
	/**
	 * Schema version passed to DBManager.getInstance with the database file name.
	 */
	static final int DB_VERSION = 3;
	private static DBManager helper;
	private static SQLiteDatabase sdb;
	public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	static AdRequest adRequest;
	/**
	 * Sort codes: 0 insertion order, 1 price, 2 discount, 3 end time, 4 area, 6 recommended; 5 is
	 * not used. The dialog row numbers differ from these codes, so both mappings in the sort
	 * dialog must be kept in step.
	 */
	static int sortFlag = 0;
	
	/**
	 * Indeterminate spinner, hidden except while a refresh or reset poll is running.
	 */
	static ProgressBar progressBar;
    /**
     * First visible row, saved in onPause and restored in onResume; topPositionY is never changed
     * here, so the restored row sits at the top edge.
     */
    int topPosition = 0;
    int topPositionY = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 履歴チェック
		if (SettingManager.getLastUpdateTimes(this) == 0){
        	// Reached only when no update has been recorded yet. It opens the settings screen with
        	// three guide toasts, finishes this activity and then records an update through
        	// addLastUpdateTimes.
        	Intent i = new Intent(getApplicationContext(), CouponChecker.class);
            startActivity(i);
            Toast.makeText(this, "欲しいクーポンの条件を登録し、「自動チェックON」をクリックして下さい。", Toast.LENGTH_LONG).show();
            Toast.makeText(this, "条件に合うクーポンがステータスバーに自動通知されるようになります。", Toast.LENGTH_LONG).show();
            Toast.makeText(this, "また\"クーポンリスト\"の画面では取得済みクーポンを一覧でチェックできます。", Toast.LENGTH_LONG).show();
            finish();
            SettingManager.addLastUpdateTimes(this);
        }
		
		// The title suffix follows sortFlag; the same strings are used by the dialog and menu
		// handlers, and codes 0 and 5 add none.
		String title = getText(R.string.app_name).toString();
		if( sortFlag != 0 ) {
			if( sortFlag == 1 ) {
				title += "(価格順)";
			}else if( sortFlag == 2 ) {
				title += "(お得順)";				
			}else if( sortFlag == 3 ) {
				title += "(終了間近順)";				
			}else if( sortFlag == 4 ) {
				title += "(エリア順)";				
			}else if( sortFlag == 6 ) {
				title += "(オススメ順)";				
			}
		}
		this.setTitle(title);
		
		setContentView(R.layout.list);

		// Starts hidden; only the refresh button and the reset menu item make it visible.
		progressBar = (ProgressBar)findViewById(R.id.progress);
		progressBar.setMax(100);
		progressBar.setProgress(20);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.GONE);	// 表示ステータス
		
		final Button sortButton = (Button) findViewById(R.id.button_back);
		final Button refreshButton = (Button) findViewById(R.id.button_refresh);
		final Activity activity = this;
		
		// エリア情報が更新されていれば設定画面を表示する
		runnable = new Runnable() {
			@Override
            public void run() {
             //更新処理
				String oldRawIDs = SettingManager.getRawAreaIDs(activity);
				SettingManager.getRawArea(activity);
				String newRawIDs = SettingManager.getRawAreaIDs(activity);
				if( oldRawIDs == null || newRawIDs == null || !oldRawIDs.equals(newRawIDs) ) {
					Toast.makeText(activity, "エリア情報が更新されています！", Toast.LENGTH_LONG).show();
					Toast.makeText(activity, "設定画面を表示しますので、エリアをご確認下さい。", Toast.LENGTH_LONG).show();
					Intent i = new Intent(getApplicationContext(), CouponChecker.class);
					startActivity(i);
					finish();
				}
            }};
		// The area check runs once on the main thread, one second after onCreate.
		mHandler.postDelayed(runnable, 1000);

		sortButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// ソート変更のためのアイテム生成
				String[] str_items = {	
						"取得順(デフォルト)",	// 0
						"オススメ順",	// 1
						"価格順",		// 2
						"お得順",		// 3
						"終了間近順",	// 4
						"エリア順",	// 5
				};
				String[] msg = {	
						"クーポンを取得した順に並べます。",	// 0
						"オススメなクーポン順に並べます。",	// 1
						"価格順に並べます。",		// 2
						"割引額が大きい順に並べます。",		// 3
						"販売終了時刻が近い順に並べます。",	// 4
						"販売エリア順に並べます。",	// 5
				};
				// Converts sortFlag to the dialog row that starts selected. For example, sortFlag
				// 6 becomes row 1; an unknown code selects row 0.
				int itemNum = 0;
				if( sortFlag == 0 ) {
					itemNum = 0;
				}else if( sortFlag == 6 ) {
					itemNum = 1;
				}else if( sortFlag == 1 ) {
					itemNum = 2;
				}else if( sortFlag == 2 ) {
					itemNum = 3;
				}else if( sortFlag == 3 ) {
					itemNum = 4;
				}else if( sortFlag == 4 ) {
					itemNum = 5;
				}
				// ダイアログで表示
				new AlertDialog.Builder(v.getContext())
				.setIcon(R.drawable.normal_icon)
				.setTitle("クーポンの並び替え")
				.setSingleChoiceItems(str_items ,itemNum, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String title = getText(R.string.app_name).toString();
						// Reverse mapping from dialog row to sortFlag. For example, row 3 sets
						// sortFlag 2, which createCouponData turns into "waribiki desc, priority
						// desc".
						if( which == 0 ){
							  sortFlag = 0;
						  }else if( which == 2 ){
							  sortFlag = 1;
							  title += "(価格順)";
						  }else if( which == 3 ){
							  sortFlag = 2;
							  title += "(お得順)";
						  }else if( which == 4 ){
							  sortFlag = 3;
							  title += "(終了間近順)";
						  } else if( which == 5 ){
							  sortFlag = 4;
							  title += "(エリア順)";
						  }else if( which == 1 ){
							  sortFlag = 6;
							  title += "(オススメ順)";
						  }
						setTitle(title);
						// The list is rebuilt from the database rather than re-sorted in memory,
						// so the new order comes from SQL.
						createCouponData();
						adapter = new CouponAdapter(getApplicationContext(), R.layout.coupon_row, list);
						CouponListActivity.this.setListAdapter(adapter);
						ListView list = CouponListActivity.this.getListView();
						list.setBackgroundResource(R.drawable.button);
						// msg is indexed by the same row number as str_items, so the two arrays
						// must keep the same order.
						Toast.makeText(getApplicationContext(), msg[which], Toast.LENGTH_SHORT).show();
					    dialog.dismiss();
					  }}
					)
				.show();
			}
		});
		
		sortButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
            	// A long press only shows a hint toast and opens the options menu, which offers
            	// the same sort choices as well as reset, settings and market.
            	Toast toast = Toast.makeText(getApplicationContext(), "「並び替え」を長押するとメニューを表示します。", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            	openOptionsMenu();
                return true;
            }
        });
		
		refreshButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The spinner stays visible until the poll below reaches one of its two end
				// branches.
				progressBar.setVisibility(View.VISIBLE);	// 表示ステータス
				final Context mContext = v.getContext();
				// Snapshot of the update counter before the updates start; each poll compares the
				// current counter with it.
				final int lastUpdate = SettingManager.getLastUpdateTimes(mContext);
				Toast.makeText(mContext, "新着クーポンがあるかチェックし、完了したらお知らせします。", Toast.LENGTH_SHORT).show();
				Toast.makeText(mContext, "(リフレッシュが完了するまで作業を続けていて問題ありません)。", Toast.LENGTH_SHORT).show();
				SettingManager.setLastJSON(mContext, "");	// JSONをクリアして更新
				SettingManager.updateNow(mContext);
				SettingManager.autoUpdateStart(mContext);
				SettingManager.autoOnTimeUpdateStart(mContext);
				boolean[] areaFlags = SettingManager.getAreaFlags(mContext);
				// One plus the number of selected areas, capped at 5. For example, flags {true,
				// false, true} give op 3, so the poll must see a raised counter on 4 polls before
				// it finishes.
				int op = 1;
				for( int k = 0; k < areaFlags.length; k++ ) {
					if( areaFlags[k] ) {
						op++;
					}
					if( op > 4 ) {
						break;
					}
				}
				final int waitTime = op;
				// 更新処理
				runnable = new Runnable() {
					// ct counts every poll; ct2 counts only the polls on which the counter is
					// above the snapshot, so it can grow by one per poll after a single update.
					int ct = 0;
					int ct2 = 0;
					@Override
		            public void run() {
						// Success: the list is rebuilt and shown once ct2 has passed waitTime.
						if( ct2 > waitTime ) {
							createCouponData();
						    adapter = new CouponAdapter(mContext, R.layout.coupon_row, list);
						    CouponListActivity.this.setListAdapter(adapter);
							ListView list = CouponListActivity.this.getListView();
							list.setBackgroundResource(R.drawable.button);
							Toast.makeText(mContext, "クーポンのチェックが完了しました。", Toast.LENGTH_SHORT).show();
							progressBar.setVisibility(View.GONE);
						} else {
							// Timeout: runs at ct 26, which is the 27th run, about 1000 + 26 *
							// 3000 = 79000 ms after the tap.
							if( ct > 25 ) {	// 何もなくても２５回で抜ける
								createCouponData();
							    adapter = new CouponAdapter(mContext, R.layout.coupon_row, list);
								// On an empty result the previous adapter stays on screen; only
								// the failure toasts are shown.
								if( adapter.isEmpty() ) {	// 取得失敗の場合
									Toast.makeText(mContext, "条件に合致するクーポンが無いか、クーポンの取得に失敗しました。", Toast.LENGTH_SHORT).show();
									Toast.makeText(mContext, "しばらくしてから再度チェックして下さい。", Toast.LENGTH_SHORT).show();
									progressBar.setVisibility(View.GONE);
								}else{
									CouponListActivity.this.setListAdapter(adapter);
									ListView list = CouponListActivity.this.getListView();
									list.setBackgroundResource(R.drawable.button);
									Toast.makeText(mContext, "クーポンのチェックが終了しました。", Toast.LENGTH_SHORT).show();
									progressBar.setVisibility(View.GONE);
								}
							} else {
								ct++;
								if( SettingManager.getLastUpdateTimes(mContext) > lastUpdate ) {
									ct2++;
								}
								// The same runnable re-posts itself, so its ct and ct2 counters
								// persist across polls.
								mHandler.postDelayed(this, INTERVAL);
							}
						}
				}};
				// The first poll runs one second after the tap; each later one follows INTERVAL ms
				// after the previous one.
				mHandler.postDelayed(runnable, 1000);
			}
		});

		// The first ad view uses the smart size unless an earlier no-fill has switched the static
		// flag to the standard banner.
		adView = new AdView(this);
		adView.setAdUnitId(AD_UNIT_ID);
		if( SMART_BANNER_FLAG ) {
			adView.setAdSize(AdSize.SMART_BANNER);
		}else {
			adView.setAdSize(AdSize.BANNER);
		}
		layout_ad = (LinearLayout)findViewById(R.id.admob);
		layout_ad.addView(adView);
		// Kept in a static field and reused by onResume and by the standard-banner retry.
		adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new AdListener() {
			public void onAdClosed() {
				adState = AD_STATE_NOT_SHOW;
			}
			// The Handler is created inside this callback, so the delayed reveal runs on the
			// callback's thread, not on the worker thread that only posts it. The reveal is
			// skipped if the ad has been closed or has failed in the meantime.
			public void onAdLoaded() {
				adState = AD_STATE_SHOW;
				// 指定時間後に広告を表示
				final Handler mHandler = new Handler();
				new Thread(new Runnable(){
					public void run () {
						mHandler.postDelayed(new Runnable(){
			                public void run() {
                                if( adState == AD_STATE_SHOW ) {
                                	layout_ad.setVisibility(View.VISIBLE);
                                }
			                }  
			            }, TIME_TO_SHOW_AD);
					}
				}).start();
			}
			public void onAdFailedToLoad(int errorCode) {
				// If a smart banner gets no fill, the request is retried once as a standard
				// banner, on a new view since a view's ad size can be set only once. The static
				// flag keeps later instances on the standard size.
				if( SMART_BANNER_FLAG && errorCode == AdRequest.ERROR_CODE_NO_FILL ) {	// スマートバナーで広告が無い場合
		           	SMART_BANNER_FLAG = false;
		           	layout_ad.removeView(adView);
		           	adView.destroy();
		           	adView = new AdView(CouponListActivity.this);
		           	adView.setAdUnitId(AD_UNIT_ID);
		           	adView.setAdSize(AdSize.BANNER);
		           	adView.setAdListener(this);
		           	layout_ad.addView(adView);
		           	adView.loadAd(adRequest);
				}else{
					// Any other failure marks the ad for a new request on the next onResume.
					adState = AD_STATE_RELOAD;
				}
			}
		});
	}
	
	@Override
    public void onPause() {
		super.onPause();
		if( adView != null ) {
			adView.pause();
		}
		// 現在のスクロールポジションを取得
    	ListView list = (ListView) findViewById(android.R.id.list);
    	topPosition = list.getFirstVisiblePosition();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Drops the pending area check and any polling runnable so none of them runs after the
		// activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		if( adView != null ) {
			adView.destroy();
		}
		// Resetting the static state lets the next instance request an ad again in onResume.
		adState = AD_STATE_RELOAD;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		if( adView != null ) {
			adView.resume();
		}
		// Loads only in the RELOAD state, so an ad that has already loaded is not requested again
		// on every resume.
		if( adState == AD_STATE_RELOAD && adView != null && adRequest != null)  {
			adView.loadAd(adRequest);
		}
		// Schedules the same delayed reveal as onAdLoaded whenever the ad layout is not yet
		// visible.
		if( layout_ad.getVisibility() != View.VISIBLE ) {
		final Handler mHandler = new Handler();
			// 指定時間後に広告を表示
			new Thread(new Runnable(){
				public void run () {
					mHandler.postDelayed(new Runnable(){
		                public void run() {
                            if( adState == AD_STATE_SHOW ) {
                            	layout_ad.setVisibility(View.VISIBLE);
                            }
		                }  
		            }, TIME_TO_SHOW_AD);
				}
			}).start();
		}
		// An ad the user closed stays hidden for as long as adState is NOT_SHOW.
		if( adState == AD_STATE_NOT_SHOW ) {
        	layout_ad.setVisibility(View.GONE);
        }
		// 引数のリストをアダプターにセットする
		createCouponData();
		ListView myList = this.getListView();
		myList.setBackgroundResource(R.drawable.button);
		adapter = new CouponAdapter(this, R.layout.coupon_row, list);
		CouponListActivity.this.setListAdapter(adapter);
		// With no rows, the list field is replaced by one placeholder with ID "0000", flag -1 and
		// end time -1 that tells the user to press the update button.
		if( adapter.isEmpty()||list.isEmpty() ) {
			list = new ArrayList();
			CouponStatus item = new CouponStatus();
			item.setCouponId("0000");
			item.setURL(DEF_URL);
			String msg1 = "表示可能なクーポンがありません。";
			String msg2 = "右下の「更新」を押して新着クーポンがあるかチェックしてみて下さい。";
			item.setMsg1(msg1);
			item.setMsg2(msg2);
			item.setFlag(-1);
			item.setTime(System.currentTimeMillis());
			item.setEndtime(-1L);
			item.setNewFlag(false);
			list.add(item);
			adapter = new CouponAdapter(this, R.layout.coupon_row, list);
			CouponListActivity.this.setListAdapter(adapter);
		}
		ListView lv = (ListView)findViewById(android.R.id.list);
		// Restores the row saved in onPause; if the list has become shorter, the ListView handles
		// the out-of-range position.
		lv.setSelectionFromTop(topPosition, topPositionY);
	}
	
	 // リストデータ生成
	private void createCouponData() {
		// Each call builds a new list, so a failure to open the database leaves it empty rather
		// than keeping the old rows.
		int maxPriority = 0;
		list = new ArrayList();
		// A SQLiteException from opening the database is logged and treated like a null database;
		// no rows are read.
		helper = DBManager.getInstance(this,"coupons.db", null, DB_VERSION);
		if( helper != null ) {
			try {
				sdb = helper.getReadableDatabase();
			}catch(SQLiteException e) {
				Log.d("GrouponChecker", "CouponListActivity: SQLiteException e=" + e.getMessage());
				sdb = null;
			}
			if( sdb != null ) {
				// MAX returns a single row, so the loop reads maxPriority once.
				Cursor c1 = sdb.rawQuery("SELECT MAX(priority) FROM coupons;", null);
		    	if( c1 != null ) {
		    		c1.moveToFirst();
					for(int i = 0; i < c1.getCount(); i++){
						maxPriority = c1.getInt(0);
						c1.moveToNext();	// 最後のデータ
					}
		    	}
		    	c1.close();
				String columns[] = {"_id", "msg1", "msg2", "flag", "cid", "time", "endtime", "max", "sold", "newflag", "priority", "buy_url", "price", "waribiki", "area"};
				// The default "_id desc" puts the newest rows first; every other order uses
				// priority as a tie-breaker, except recommended order, which breaks ties by price.
				String sortBy = "_id desc";
				if( sortFlag == 1 ){
					sortBy = "price desc, priority desc";
				}else if( sortFlag == 2 ){
					sortBy = "waribiki desc, priority desc";
				}else if( sortFlag == 3 ){
					sortBy = "endtime, priority desc";
				}else if( sortFlag == 4 ){
					sortBy = "area, priority desc";
				}else if( sortFlag == 6 ){	// 優先順
					sortBy = "priority desc, price desc";
				}
				// Reads every row of the table; no WHERE clause is applied, and filtering happens
				// in the loop below.
				Cursor c = sdb.query("coupons", columns, null, null, null, null, sortBy);
		    	if( c != null ) {
		    		if( c.moveToFirst() ) {
		    			do {
							CouponStatus item = new CouponStatus();
							item.setCouponId(c.getString(c.getColumnIndex(COUPON_ID)));
							item.setURL(c.getString(c.getColumnIndex(COUPON_URL)));
							item.setMsg1(c.getString(c.getColumnIndex("msg1")));
							item.setMsg2(c.getString(c.getColumnIndex("msg2")));
							item.setFlag(c.getInt(c.getColumnIndex("flag")));
							item.setTime(c.getLong(c.getColumnIndex("time")));
							item.setMax(c.getInt(c.getColumnIndex("max")));
							item.setSold(c.getInt(c.getColumnIndex("sold")));
							item.setEndtime(c.getLong(c.getColumnIndex("endtime")));
							item.setPriority(c.getInt(c.getColumnIndex("priority")));
							// Rows at the table maximum are lifted to 1000. For example, with a
							// maximum of 7, a row with 7 becomes 1000 and a row with 5 keeps 5.
							if( item.getPriority() >= maxPriority ) {
								item.setPriority(1000); // 一番優先を１０００とする
							}
							// newflag is read as a string; only "1" or "true" in any letter case
							// mark the coupon as new.
							String newFlagValue = c.getString(c.getColumnIndex("newflag"));
							if(newFlagValue.equals("1")||newFlagValue.equalsIgnoreCase("true")){
								item.setNewFlag(true);
							} else {
								item.setNewFlag(false);
							}
							// 一応無効フラグだったらリスト表示しない
							if( item.getFlag() > -2 ) {
								// Only rows with a flag above -2 are listed; for example, -1 is
								// shown and -2 is dropped.
								list.add(item);
							}
		    			}while(c.moveToNext());
		    		}
		    		c.close();	
		    	}else{
		    		Log.d("GrouponChecker", "CouponListActivity: c = null");
		    	}
			}else{
	    		Log.d("GrouponChecker", "CouponListActivity: sdb = null");
	    	}
		}else{
    		Log.d("GrouponChecker", "CouponListActivity: helper = null");
    	}
	}
	
	// Android標準のメニュー生成
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and checks the item that matches the current sortFlag; code 5 or an
        // unknown code checks none.
        super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.couponlist_menu, menu);
    	if( sortFlag == 0 ) {
    		menu.findItem(R.id.menu_sort_def).setChecked(true);
    	}else if( sortFlag == 1 ) {
    		menu.findItem(R.id.menu_sort_price).setChecked(true);
    	}else if( sortFlag == 2 ) {
    		menu.findItem(R.id.menu_sort_waribiki).setChecked(true);
    	}else if( sortFlag == 3 ) {
    		menu.findItem(R.id.menu_sort_endtime).setChecked(true);
    	}else if( sortFlag == 4 ) {
    		menu.findItem(R.id.menu_sort_area).setChecked(true);
    	}else if( sortFlag == 6 ) {
    		menu.findItem(R.id.menu_sort_priority).setChecked(true);
    	}
        return true;
    }
    
 // メニューが選択されたときの処理
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Each sort case sets sortFlag, title and check mark, rebuilds the list from SQL and sets
    	// a new adapter, as the sort dialog does.
    	String title = getText(R.string.app_name).toString();
        switch (item.getItemId()) {
        case R.id.menu_sort_def: {
        	// Code 0 has no title suffix, so the plain app name is restored.
        	sortFlag = 0;
        	this.setTitle(title);
        	item.setChecked(true);
        	createCouponData();
            adapter = new CouponAdapter(getApplicationContext(), R.layout.coupon_row, list);
    		CouponListActivity.this.setListAdapter(adapter);
    		ListView list = CouponListActivity.this.getListView();
    		list.setBackgroundResource(R.drawable.button);
        	Toast.makeText(getApplicationContext(), "クーポンを取得した順に並べます。", Toast.LENGTH_SHORT).show();
    	    return true;
        }
        case R.id.menu_sort_priority: {
        	sortFlag = 6;
        	title += "(オススメ順)";
        	this.setTitle(title);
        	item.setChecked(true);
           	createCouponData();
            adapter = new CouponAdapter(getApplicationContext(), R.layout.coupon_row, list);
    		CouponListActivity.this.setListAdapter(adapter);
    		ListView list2 = CouponListActivity.this.getListView();
    		list2.setBackgroundResource(R.drawable.button);
        	Toast.makeText(getApplicationContext(), "オススメなクーポン順に並べます。", Toast.LENGTH_SHORT).show();
    	    return true;
        }
        case R.id.menu_sort_price: {
        	sortFlag = 1;
        	title += "(価格順)";
           	this.setTitle(title);
        	item.setChecked(true);
        	createCouponData();
            adapter = new CouponAdapter(getApplicationContext(), R.layout.coupon_row, list);
    		CouponListActivity.this.setListAdapter(adapter);
    		ListView list3 = CouponListActivity.this.getListView();	
    		list3.setBackgroundResource(R.drawable.button);
        	Toast.makeText(getApplicationContext(), "価格順に並べます。", Toast.LENGTH_SHORT).show();
    	    return true;
        }
        case R.id.menu_sort_waribiki: {
        	sortFlag = 2;
        	title += "(お得順)";
           	this.setTitle(title);
        	item.setChecked(true);
        	createCouponData();
            adapter = new CouponAdapter(getApplicationContext(), R.layout.coupon_row, list);
    		CouponListActivity.this.setListAdapter(adapter);
    		ListView list4 = CouponListActivity.this.getListView();
    		list4.setBackgroundResource(R.drawable.button);
        	Toast.makeText(getApplicationContext(), "割引額が大きい順に並べます。", Toast.LENGTH_SHORT).show();
    	    return true;
        }
        case R.id.menu_sort_endtime: {
        	sortFlag = 3;
        	title += "(終了間近順)";
           	this.setTitle(title);
        	item.setChecked(true);
        	createCouponData();
            adapter = new CouponAdapter(getApplicationContext(), R.layout.coupon_row, list);
    		CouponListActivity.this.setListAdapter(adapter);
    		ListView list5 = CouponListActivity.this.getListView();
    		list5.setBackgroundResource(R.drawable.button);
        	Toast.makeText(getApplicationContext(), "販売終了時刻が近い順に並べます。", Toast.LENGTH_SHORT).show();
    	    return true;
        }
        case R.id.menu_sort_area: {
        	sortFlag = 4;
        	title += "(エリア順)";
           	this.setTitle(title);
        	item.setChecked(true);
        	createCouponData();
            adapter = new CouponAdapter(getApplicationContext(), R.layout.coupon_row, list);
    		CouponListActivity.this.setListAdapter(adapter);        	
    		ListView list7 = CouponListActivity.this.getListView();
    		list7.setBackgroundResource(R.drawable.button);
        	Toast.makeText(getApplicationContext(), "販売エリア順に並べます。", Toast.LENGTH_SHORT).show();
    	    return true;
        }
        case R.id.menu_reset: {
        	// Same polling scheme as the refresh button, but it starts a reset before updating.
        	progressBar.setVisibility(View.VISIBLE);	// 表示ステータス
        	SettingManager.getLastUpdateTimes(this);
			Toast.makeText(this, "履歴データをクリアし、新着クーポンがあるかチェックします。", Toast.LENGTH_SHORT).show();
        	// Only the reset call starts the update here; the refresh button's other scheduling
        	// calls are not made.
        	SettingManager.ResetAndUpdateStart(this);
			boolean[] areaFlags = SettingManager.getAreaFlags(this);
			int op = 1;
			for( int k = 0; k < areaFlags.length; k++ ) {
				if( areaFlags[k] ) {
					op++;
				}
				if( op > 4 ) {
					break;
				}
			}
			final int waitTime = op;
			final Activity activity = this;
			// 更新処理
			runnable = new Runnable() {
				int ct = 0;
				int ct2 = 0;
				@Override
	            public void run() {
					if( ct2 > waitTime ) {
						createCouponData();
					    adapter = new CouponAdapter(activity, R.layout.coupon_row, list);
					    CouponListActivity.this.setListAdapter(adapter);
						ListView list = CouponListActivity.this.getListView();
						list.setBackgroundResource(R.drawable.button);
						Toast.makeText(activity, "クーポンのチェックが完了しました。", Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
					} else {
						if( ct > 25 ) {	// 何もなくても２５回で抜ける
							createCouponData();
						    adapter = new CouponAdapter(activity, R.layout.coupon_row, list);
							if( adapter.isEmpty() ) {	// 取得失敗の場合
								Toast.makeText(activity, "条件に合致するクーポンが無いか、クーポンの取得に失敗しました。", Toast.LENGTH_SHORT).show();
								Toast.makeText(activity, "しばらくしてから再度チェックして下さい。", Toast.LENGTH_SHORT).show();
								progressBar.setVisibility(View.GONE);
							}else{
								CouponListActivity.this.setListAdapter(adapter);
								ListView list = CouponListActivity.this.getListView();
								list.setBackgroundResource(R.drawable.button);
								Toast.makeText(activity, "クーポンのチェックが終了しました。", Toast.LENGTH_SHORT).show();
								progressBar.setVisibility(View.GONE);
							}
						} else {
							ct++;
							// Polls compare the counter with 1, not with a snapshot, so ct2 grows
							// on each poll once the counter is above 1.
							if( SettingManager.getLastUpdateTimes(activity) > 1 ) {
								ct2++;
							}
							mHandler.postDelayed(this, INTERVAL);
						}
					}
			}};
			mHandler.postDelayed(runnable, 1000);
    	    return true;
        }
        case R.id.menu_setting: {
        	// Opens the settings screen and finishes this one, so returning to the list creates a
        	// new instance.
        	Intent i = new Intent(getApplicationContext(), CouponChecker.class);
            startActivity(i);
            finish();
            Toast.makeText(getApplicationContext(), "取得するクーポンの条件を編集します。", Toast.LENGTH_SHORT).show();
        	return true;
        }
        case R.id.menu_market: {
			// マーケットの検索画面を開く
			Uri uri = Uri.parse(getMoreURI);
			Intent nextIntent = new Intent( Intent.ACTION_VIEW, uri );
			startActivity( nextIntent );
            return true;
        }
       }
    	// Item IDs not matched above are also reported as handled.
    	return true;
    }
}
