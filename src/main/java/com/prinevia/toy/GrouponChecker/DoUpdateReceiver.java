/*
 * Runs a periodic coupon check in the background: on each broadcast it downloads the remote area
 * list, keeps the entries whose area code starts with one of the user's chosen area IDs, fetches
 * each matching coupon and joins the responses into one JSON array. It then loads an affiliate
 * table that can swap a coupon's buy URL and priority, and filters coupons by category, sold-out
 * state, price and keywords. Matches are written to the SQLite "coupons" table and new ones raise
 * notifications, while stored coupons that were not matched this time are deleted and their
 * notifications cancelled. onReceive must run before updateAndNotify, because it fills the static
 * context, notification manager and database helper that every static method here reads.
 */
package com.prinevia.toy.GrouponChecker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields keep their values between broadcasts for as long as the process lives, so the
 * affiliate tables and counters build up across runs.
 */
public class DoUpdateReceiver extends BroadcastReceiver {
	// coupon_key
	private static final String COUPON_AREA = "code";
	/**
	 * Keys of fields read from each coupon JSON object; COUPON_AREA and COUPON_ID are also read
	 * from the area list entries to build per-coupon request URLs.
	 */
	private static final String COUPON_ID = "cid";
	private static final String COUPON_TITLE = "title";
	private static final String COUPON_SUMMARY = "sub_title";
	private static final String COUPON_URL = "buy_url";
	private static final String COUPON_MAX = "buy_limit";
	private static final String COUPON_STATUS = "buy_flg";
	private static final String COUPON_TEIKA = "fixed_price";
	private static final String COUPON_KAKAKU = "price";
	private static final String COUPON_SOLD = "buy_cnt";
	private static final String COUPON_AREA_NAME = "area_name";
	private static final String COUPON_SHOP = "shop_name";
	private static final String COUPON_DESCRIPTION = "note";
	private static final String COUPON_DESCRIPTION2 = "recommend";
	private static final String COUPON_CATEGORY = "category_name";
	private static final String END_TIME = "expire";
    /**
     * Keys that updateAndNotify writes into each matched coupon's hash: the buy URL as the feed
     * gave it, and the affiliate priority when one applies.
     */
    private static final String ORG_COUPON_URL = "org_buy_url";
    private static final String PRIORITY = "priority";

    
    // constant
	private static final String TAG = "GrouponChecker";
	private static final boolean DEBUG = false;

	/**
	 * Query fragments appended to a coupon endpoint, giving targetURL + "&area_code=" + area +
	 * "&cid=" + cid for each matched area list entry.
	 */
	private static final String CidPrefix = "&cid=";
	private static final String AreaPrefix = "&area_code=";
	/**
	 * Area code that both marks the user's opt-in to the extra list and selects the v3 endpoints
	 * in getNewJSONs.
	 */
	private static final String GROUPON_NOW_CODE = "100000000_00";
	
	// static dbconfig
	static final int DB_VERSION = 3;
	
	/**
	 * MAX_NOTIFY_NUM and HOT_COUPON_MAX are limits on a coupon's index in the matched list for an
	 * individual notification; HOT_VALUE is the priority at which a coupon counts as hot.
	 */
	static final int MAX_NOTIFY_NUM = 5;
	static final int HOT_COUPON_MAX = 10;
	static final int HOT_VALUE = 43;
	/**
	 * Caps how many coupon responses getNewJSONs joins into one array.
	 */
	private static final int MAX_JSON_ITEM = 200;
	/**
	 * Discount bonus: a discount (fixed price minus price) of at least EX_MIN, capped at EX_MAX,
	 * adds discount / EX_ADJUST to the priority, e.g. 12000 adds 12 and 50000 is capped to 35000
	 * and adds 35.
	 */
	static final int EX_MIN = 5000;
	static final int EX_MAX = 35000;
	static final int EX_ADJUST = 1000;
	private static final int MAX_AREA = 10;
	
	// getAllListURL
	private static final String getAllListURL = "https://www.groupon.jp/api-v2/?type=area&format=json";
	/**
	 * The v3 area list is fetched only when the user's area IDs include GROUPON_NOW_CODE.
	 */
	private static final String getAllListURLV3 = "https://www.groupon.jp/api-v3/?type=area&format=json";

	// api_target_url
	private static final String targetURL = "https://www.groupon.jp/api-v2/?type=coupon&format=json";
	/**
	 * Per-coupon endpoint used when an area list entry's code equals GROUPON_NOW_CODE; all other
	 * entries use targetURL.
	 */
	private static final String targetURLV3 = "https://www.groupon.jp/api-v3/?type=coupon&format=json";
	/**
	 * Reset and set again by every getNewJSONs call from the user's current area IDs.
	 */
	private static boolean grouponNowFlag = false;
	// context & ...
	static Context mContext;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the receiver, and the posted runnables run on that thread.
	 */
	private Handler mHandler = new Handler();
	private Runnable runnable;
	private Runnable mainRunnable;
	/**
	 * Set in onReceive and shared by the static methods; sdb is reopened and closed many times
	 * during one update.
	 */
	private static NotificationManager notificationManager;
	private static DBManager helper;
	private static SQLiteDatabase sdb;

	// LocalVariable
	static int count = 0;
	/**
	 * Holds the joined JSON text from the latest getNewJSONs call.
	 */
	private static String currentJson = null;

	// JSON
	private static List matchedDataList;
	private static Hashtable[] matchedData;

	/**
	 * Only counts finished updates for the log line.
	 */
	static int updateCt = 0;
	
	// Affiliate Center
    static String acTargetURL  = "https://203.0.113.86/coupon/grouponchecker.js";
    /**
     * Affiliate lookup tables keyed by a coupon's original buy URL: acHashURL gives the
     * replacement URL and acHashPriority the priority. Entries are only added, never cleared here,
     * so they carry over between updates.
     */
    private static String acJson = null;
    private static Hashtable<String, String> acHashURL = new Hashtable<String, String>();
    private static Hashtable<String, String> acHashPriority = new Hashtable<String, String>();
    /**
     * Reset at the start of each update and counts the coupons whose buy URL was replaced.
     */
    static int acHitNum = 0;
    /**
     * Checked with indexOf on this whole string, so any key that is a substring of it is dropped
     * too, e.g. a key named "url" (found inside "twitter_url").
     */
    private static final String OMIT_FROM_HASH = "twitter_url,facebook_url,use_option,ruby_says,shop_map_url";

	/**
	 * Every path updates state through SettingManager or the handler; no result is sent back to
	 * the broadcaster.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Must be stored before any static method runs, because getNewJSONs, isMatchRule and
		// updateAndNotify read it.
		mContext = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		helper = DBManager.getInstance(context, "coupons.db", null, DB_VERSION);
		
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);

		// A missing "flag" extra reads as -1; only values above 0 start the update at once, and
		// only 2 gets a retry.
		final int flag = intent.getIntExtra("flag", -1);
		
		// From 03:00 to 06:59 (hour 3 to 6), a broadcast with a negative flag only records an
		// update time and fetches nothing.
		if(flag < 0 && (hour > 2 && hour < 7)){
			// DAILY ACCESS。（SLEEP）
			SettingManager.addLastUpdateTimes(mContext);
		}else{

			// delete Old IDs
			String[] stringIDs = SettingManager.getDelIDs(mContext);
			// Notification IDs queued for removal are cancelled, then the queue is cleared by
			// saving null; each stored ID must parse as an int.
			if(stringIDs != null) {
				for(int i=0; i<stringIDs.length; i++){
					// Integer.parseInt throws NumberFormatException on a non-numeric ID, and
					// nothing here catches it.
					notificationManager.cancel(Integer.parseInt(stringIDs[i]));
				}
				// 削除☓
				SettingManager.addDelIDs(mContext, null);
			}

			// delete flag=-1
			int dbDel = 0;
			// The handle from this open is used by the update just below and closed there.
			try {
				sdb = helper.getWritableDatabase();
			}catch(SQLiteException e) {
				Log.d(TAG, "DoUpdateReceiver: SQLiteException when deleting oldIDs");
			}
			// Rows flagged -1 are moved to -2 before each update; dbDel receives the number of
			// rows changed.
			try {
				// ★おそらく、これ(sdb.update)はインスタンスが無い場合、異常系に飛ばないがエラーとなる。
				ContentValues cv = new ContentValues();
				cv.put("flag", -2);
				dbDel = sdb.update("coupons", cv, "flag = ?", new String[]{"-1"});
				sdb.close();
			}catch(SQLiteException e) {
				Log.d(TAG, "DoUpdateReceiver: SQLiteException when deleting oldIDs");
			}


			// main func.
			mainRunnable = new Runnable() {
				@SuppressWarnings("deprecation")
                public void run() {
					// updateAndNotify returns false when the joined JSON cannot be parsed or holds
					// no coupons, which is when the retry below is considered.
					boolean result = updateAndNotify();
					if(!result){
						// Only a flag of 2 gets one retry, delayed by 600000 to 899999 ms (10 to
						// 15 minutes); the retry's result is ignored, so there is never a second
						// retry.
						if(flag == 2){
							// second chance(once) for BOOT
							runnable = new Runnable() {
								public void run() {
									updateAndNotify();
								}
							};

							int adj = new Random().nextInt(300000) + 600000;
							mHandler.postDelayed(runnable, adj);
						}
					}
					// Incremented after every main run whatever its result; the retry does not
					// increment it.
					count = count + 1;
				}
			};
			// A positive flag runs the update after 100 ms.
			if(flag > 0){
				mHandler.postDelayed(mainRunnable, 100); 
			}else if(flag <=0){
				// Flags of zero or below wait 10000 to 29999 ms; at hour 12 one more hour is
				// added, e.g. a random 15000 becomes 3615000 ms.
				int adj = new Random().nextInt(20000) + 10000;
				calendar = Calendar.getInstance();
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				if (hour == 12) {
					// NOON(flag=0)は分散させる
					adj = adj + 60 * 60 * 1000;  // 1hour
				}
				// The hour is read again here because the night check above used the value taken
				// at the start of onReceive.
				mHandler.postDelayed(mainRunnable, adj); 
			}
		}
	}
	
    /**
     * URLからbyte[]で取得する。
     *
     *    string : URL
     */
    public static byte[] getByteArrayFromURL(final String string) {
        // Returns the whole response body, decompressed when the server marks it as gzip, or null
        // after any exception.
        HttpURLConnection connection = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        byte[] ret = null;
        try {
			// Allows network access on the calling thread, which is needed because the update runs
			// on the handler's looper thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
            URL url = new URL(string);
            connection = (HttpURLConnection)url.openConnection();
            // Only the read timeout is set; the connect timeout keeps its default.
            connection.setReadTimeout(10000); // 10sec
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Accept-Encoding", "gzip");

            connection.connect();

            // The body is wrapped in GZIPInputStream only when the response header says gzip, so
            // plain responses are read as they are.
            String contentEncoding = connection.getHeaderField("Content-Encoding");
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(connection.getInputStream());
            } else {
                is = connection.getInputStream();
            }
            baos = new ByteArrayOutputStream();
            int byteRead = 0;
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream, so the loop stops there; a 0 return would also
            // stop it.
            while ((byteRead = is.read(buf)) > 0) {
                baos.write(buf, 0, byteRead);
            }
            ret = baos.toByteArray();

        } catch (final Exception e) {
            e.printStackTrace();
            // Any failure (bad URL, timeout, HTTP error stream, bad gzip) gives null to the
            // caller.
            ret = null;

        } finally {
            // Cleanup runs on both paths; an exception while closing is printed and does not
            // change ret.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
    
    /**
     * URLからbyte[]を取得し、String化する。
     */
    public static String getHtml(final String string) {
        // Returns null both when the download failed and when the body was empty; bytes are
        // decoded with the platform default charset (UTF-8 on Android).
        final byte[] bb = getByteArrayFromURL(string);
        String ret = null;
        if (bb != null && bb.length >= 1) {
            ret = new String(bb);
        }
        return ret;
    }
	
	/**
	 * Returns the joined per-coupon responses as one JSON array text; when no area list entry
	 * matches, it returns an empty string, not null.
	 */
	public static String getNewJSONs() {

		List<String[]> matchedCoupons = new ArrayList<String[]>();

        // 自分の地域のみを取得したいので、クーポン能数が多いとき、IDを取得し、そのIDのクーポンだけを取得する。
		String allList = null;
		// The area list lists coupons by area code and cid; only entries in the user's areas are
		// fetched one by one.
		allList = getNewJSON(getAllListURL);
		JSONArray jsonArray = null;
		try {
			// A failed download becomes "", which makes the JSONArray constructor throw, so
			// jsonArray stays null and nothing is matched.
			if (allList == null) allList = "";
			jsonArray = new JSONArray(allList);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(jsonArray != null && jsonArray.length() > 0) {
			// Get area code of COUPON which the user set and makes string.
			String[] AreaIDs = SettingManager.getAreaIDs(mContext);

			// 今のグルーポンnow
			grouponNowFlag = false;
			// Sets grouponNowFlag if any chosen area ID equals GROUPON_NOW_CODE exactly.
			for (int l = 0; l < AreaIDs.length; l++) {
				if (GROUPON_NOW_CODE.equals(AreaIDs[l])) {
					grouponNowFlag = true;
					break;
				}
			}
			
			// JSONから個別のクーポンコードを取得する
			for(int i=0; i < jsonArray.length(); i++){
				JSONObject jsonObj = null;
				try {
					jsonObj = jsonArray.getJSONObject(i);
					// Entries without a code or cid throw JSONException and are skipped silently.
					String area = jsonObj.getString(COUPON_AREA); // 100000000_00
					String cid = jsonObj.getString(COUPON_ID);  // 100300
					for (int j=0; j< AreaIDs.length; j++) {
						// Prefix match: an area ID of "13" matches codes such as "13xxxx"; break
						// stops one entry being added twice when several IDs match.
						if (area.startsWith(AreaIDs[j])) {
							String[] temp = { area, cid };
							matchedCoupons.add(temp);   // id配列リスト作成 in 関数
							break;
						}
					}
				} catch (JSONException e) {
				}
			}

			// The v3 list contributes only entries whose code starts with GROUPON_NOW_CODE,
			// appended after the v2 matches.
			if (grouponNowFlag) {
				
				String allListV3 = null;
				allListV3 = getNewJSON(getAllListURLV3);
				JSONArray jsonArrayV3 = null;
				try {
					if (allListV3 == null) allListV3 = "";
					jsonArrayV3 = new JSONArray(allListV3);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// An empty or failed v3 list is ignored and the v2 matches are still used.
				if(jsonArrayV3 != null && jsonArrayV3.length() != 0){

					// JSONから個別のクーポンコードを取得する
					for(int i=0; i < jsonArrayV3.length(); i++){
						JSONObject jsonObj = null;
						try {
							jsonObj = jsonArrayV3.getJSONObject(i);
							String area = jsonObj.getString(COUPON_AREA); // 100000000_00
							String cid = jsonObj.getString(COUPON_ID);  // 100300
							if (area.startsWith(GROUPON_NOW_CODE)) {
								String[] temp = { area, cid };
								matchedCoupons.add(temp);   // id配列リスト作成 in 関数
							}
						} catch (JSONException e) {
						}
					}
				
				}
			
			}
			
		}
		// LoopCountMax is the last index; with no matches it is -1, so the loop below never runs
		// and "" is returned.
		int matchedCouponsCt = matchedCoupons.size();
		int LoopCountMax = matchedCouponsCt - 1;

        

		// いったんStringBuilderに入れ込む
		StringBuilder jsonSb = new StringBuilder();
		
		
		// Builds "[" + r0 + ",\n" + r1 + ... + "\n]": with 3 matches, i=0 opens and appends r0,
		// i=1 appends ",\n" + r1, i=2 appends ",\n" + r2 + "\n]".
		for(int i = 0; i <= LoopCountMax; i++) {

			String[] matchedCoupon = matchedCoupons.get(i);

			// The first response opens the array, and closes it too when it is the only match.
			if (i == 0 ) {
				jsonSb.append("[");
				
				// get
				// V2か、V3か
				if (matchedCoupon[0].equals(GROUPON_NOW_CODE)) { // もし、グルーポンnowなら、V3
					// Each coupon response is inserted as raw text, so each must itself be a valid
					// JSON value for the joined array to parse.
					jsonSb.append(getNewJSON(targetURLV3 + AreaPrefix + matchedCoupon[0] + CidPrefix + matchedCoupon[1]));
				} else {   //  V2
					jsonSb.append(getNewJSON(targetURL + AreaPrefix + matchedCoupon[0] + CidPrefix + matchedCoupon[1]));
				}
				
				if (LoopCountMax == 0) {
					// only one coupon: close the array here
					jsonSb.append("\n]");
				}
				
				continue;
			} else if (i >= MAX_JSON_ITEM) {
				jsonSb.append("\n]");
				break;
			} else {
				// The last item within the cap appends the closing bracket after its response.
				if (i == LoopCountMax) {
					jsonSb.append(",\n");
					
					// get
					// V2か、V3か
					if (matchedCoupon[0].equals(GROUPON_NOW_CODE)) { // もし、グルーポンnowなら、V3
						jsonSb.append(getNewJSON(targetURLV3 + AreaPrefix + matchedCoupon[0] + CidPrefix + matchedCoupon[1]));
					} else {   // V2
						jsonSb.append(getNewJSON(targetURL + AreaPrefix + matchedCoupon[0] + CidPrefix + matchedCoupon[1]));
					}
					
					jsonSb.append("\n]");
				} else {
					// Items in the middle get only a separator before their response.
					jsonSb.append(",\n");  // 最後以外
					
					// get
					// V2か、V3か
					if (matchedCoupon[0].equals(GROUPON_NOW_CODE)) { // もし、グルーポンnowなら、V3
						jsonSb.append(getNewJSON(targetURLV3 + AreaPrefix + matchedCoupon[0] + CidPrefix + matchedCoupon[1]));
					} else {   // V2
						jsonSb.append(getNewJSON(targetURL + AreaPrefix + matchedCoupon[0] + CidPrefix + matchedCoupon[1]));
					}
					
				}
				continue;
			}
		}

		// Stringに入れなおす。
		String response = jsonSb.toString();

		// The caller parses this text; it is not checked here.
		return response;   //  まとめたJSONを返す

	}

	/**
	 * getHtml returns null for a failed download or an empty body.
	 */
	private static String getNewJSON(final String targetURL) {

		String response = getHtml(targetURL);

		return response;
	}

	/**
	 * Checks category, then sold-out state, then price, then keywords, returning false at the
	 * first check that fails; a missing key anywhere throws JSONException and also gives false.
	 */
	private static boolean isMatchRule(final JSONObject jsonObj) {

		try {

			// category pervent(OTHER)
			String category_name2 = jsonObj.getString(COUPON_CATEGORY);
			// Category matching is done by SettingManager against the user's settings.
			if (!SettingManager.isMatchCategory(mContext, category_name2)) {
			    return false;
			}
			
			
			// A buy_flg of "NO", in any case, marks a coupon as not buyable and drops it.
			String buyFlag = jsonObj.getString(COUPON_STATUS);
			// prevent SoldOut
			if("NO".equalsIgnoreCase(buyFlag)){
		    	return false;
		    }
			
			// sort by price
			String kakaku = jsonObj.getString(COUPON_KAKAKU);
			if (!SettingManager.isMatchPrice(mContext, kakaku)) {
			    return false;
			}

			// With no keywords set, a coupon that passed the earlier checks matches.
			if ((SettingManager.getKeywords(mContext) == null) || (SettingManager.getKeywords(mContext).length < 1)) {
			    return true;
			}

			// sort keyword
			String msg1 = "";
			String msg2 = "";
			String msg3 = "";
			String msg4 = "";
			String msg5 = "";
			msg1 = jsonObj.getString(COUPON_TITLE);
			msg2 = jsonObj.getString(COUPON_SUMMARY);
			msg3 = jsonObj.getString(COUPON_SHOP);
			msg4 = jsonObj.getString(COUPON_DESCRIPTION);
			msg5 = jsonObj.getString(COUPON_DESCRIPTION2);
			
			// >"含まれてるかどうか
			String allMsg =  msg1 + msg2 + msg3;
			allMsg = allMsg.replaceAll("&amp;","&");
			allMsg = allMsg.replaceAll("&apos;","'");
			allMsg = allMsg.replaceAll("&lt;","<");
			allMsg = allMsg.replaceAll("&gt;",">");
			allMsg = allMsg.replaceAll("&#039;","'");
			allMsg = allMsg.replaceAll("\n","");
			allMsg = allMsg.replaceAll("<br>","");
			allMsg = allMsg.replaceAll("</br>","");
			allMsg = allMsg.replaceAll("&#034;","\"");
			
			// If the joined text does not match, the note is tried on its own and then the
			// recommendation, so a keyword found in any one of them is enough.
			if( SettingManager.isMatchKeyword(mContext, allMsg) ){
			    return true;
			}else{

				// 2つのdescriptionにてそれぞれマッチング
				msg4 = msg4.replaceAll("&amp;","&");
				msg4 = msg4.replaceAll("&apos;","'");
				msg4 = msg4.replaceAll("&lt;","<");
				msg4 = msg4.replaceAll("&gt;",">");
				msg4 = msg4.replaceAll("&#039;","'");
				msg4 = msg4.replaceAll("\n","");
				msg4 = msg4.replaceAll("<br>","");
				msg4 = msg4.replaceAll("</br>","");
				msg4 = msg4.replaceAll("&#034;","\"");
				
				if( SettingManager.isMatchKeyword(mContext, msg4) ){
				    return true;
				}else{
					msg5 = msg5.replaceAll("&amp;","&");
					msg5 = msg5.replaceAll("&apos;","'");
					msg5 = msg5.replaceAll("&lt;","<");
					msg5 = msg5.replaceAll("&gt;",">");
					msg5 = msg5.replaceAll("&#039;","'");
					msg5 = msg5.replaceAll("\n","");
					msg5 = msg5.replaceAll("<br>","");
					msg5 = msg5.replaceAll("</br>","");
					if( SettingManager.isMatchKeyword(mContext, msg5) ) {
					    return true;
					}
			    }
			}
			return false;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Synchronized on the class, so a retry and a main run cannot overlap; it reads the static
	 * context, helper and notification manager that onReceive set.
	 */
	public static synchronized boolean updateAndNotify() {

		// Counts affiliate URL replacements made during this run only.
		acHitNum = 0;

		final String[] AreaIDs;

		// for Debug
		if(SettingManager.getAllClearFlag(mContext)){
			Log.d(TAG, "Couponchecker.update(): Forced Clear All Notification.");
			notificationManager.cancelAll();
		}

		// Response
		currentJson = getNewJSONs();

		// これ以下は、新JSON取得が出来た場合のみ処理(currentJson!=null)
		if (currentJson != null) {

			// Collects up to 11 prefecture or nationwide names derived from the user's area IDs;
			// each name drives one fetch of the affiliate table below.
			String allCouponArea[] = new String[11];
			for (int i = 0; i < allCouponArea.length; i++) {
				allCouponArea[i] = "";
			}
			int allCouponAreaLength = 0;
			AreaIDs = SettingManager.getAreaIDs(mContext);

			for (int g = 0; g < AreaIDs.length; g++) {
				
				String gArea = AreaIDs[g];
				// Takes the part before "_" and drops one leading zero, e.g. "013_00" gives "13"
				// and "1000_00" gives "1000".
				String[] st = gArea.split("_");
				
				if (st != null && st.length > 0) {
					if (st[0].startsWith("0")) {
						gArea = st[0].substring(1, st[0].length());
					} else {
						gArea = st[0];
					}
					
					boolean flag = false;
					// Integer.parseInt throws NumberFormatException on a non-numeric prefix, which
					// is not caught here.
					switch (Integer.parseInt(gArea)) {
					// Codes 1 to 47 map to prefecture names; some cases first check for a
					// duplicate and others append every time.
					case 1:
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("北海道")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "北海道";
							allCouponAreaLength++;
						}
						break;
					case 2:
						allCouponArea[allCouponAreaLength] = "青森";
						allCouponAreaLength++;
						break;
					case 3:
						allCouponArea[allCouponAreaLength] = "岩手";
						allCouponAreaLength++;
						break;
					case 4:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("宮城")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "宮城";
							allCouponAreaLength++;
						}
						break;
					case 5:
						allCouponArea[allCouponAreaLength] = "秋田";
						allCouponAreaLength++;
						break;
					case 6:
						allCouponArea[allCouponAreaLength] = "山形";
						allCouponAreaLength++;
						break;
					case 7:
						allCouponArea[allCouponAreaLength] = "福島";
						allCouponAreaLength++;
						break;
					case 8:
						allCouponArea[allCouponAreaLength] = "茨城";
						allCouponAreaLength++;
						break;
					case 9:
						allCouponArea[allCouponAreaLength] = "栃木";
						allCouponAreaLength++;
						break;
					case 10:
						allCouponArea[allCouponAreaLength] = "群馬";
						allCouponAreaLength++;
						break;
					case 11:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("埼玉")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "埼玉";
							allCouponAreaLength++;
						}
						break;
					case 12:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("千葉")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "千葉";
							allCouponAreaLength++;
						}
						break;
					case 13:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("東京")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "東京";
							allCouponAreaLength++;
						}
						break;
					case 14:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("神奈川")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "神奈川";
							allCouponAreaLength++;
						}
						break;
					case 15:
						allCouponArea[allCouponAreaLength] = "新潟";
						allCouponAreaLength++;
						break;
					case 16:
						allCouponArea[allCouponAreaLength] = "富山";
						allCouponAreaLength++;
						break;
					case 17:
						allCouponArea[allCouponAreaLength] = "石川";
						allCouponAreaLength++;
						break;
					case 18:
						allCouponArea[allCouponAreaLength] = "福井";
						allCouponAreaLength++;
						break;
					case 19:
						allCouponArea[allCouponAreaLength] = "山梨";
						allCouponAreaLength++;
						break;
					case 20:
						allCouponArea[allCouponAreaLength] = "長野";
						allCouponAreaLength++;
						break;
					case 21:
						allCouponArea[allCouponAreaLength] = "岐阜";
						allCouponAreaLength++;
						break;
					case 22:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("静岡")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "静岡";
							allCouponAreaLength++;
						}
						break;
					case 23:
						flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("愛知")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "愛知";
							allCouponAreaLength++;
						}
						break;
					case 24:
						allCouponArea[allCouponAreaLength] = "三重";
						allCouponAreaLength++;
						break;
					case 25:
						allCouponArea[allCouponAreaLength] = "滋賀";
						allCouponAreaLength++;
						break;
					case 26:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("京都")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "京都";
							allCouponAreaLength++;
						}
						break;
					case 27:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("大阪")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "大阪";
							allCouponAreaLength++;
						}
						break;
					case 28:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("兵庫")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "兵庫";
							allCouponAreaLength++;
						}
						break;
					case 29:
						allCouponArea[allCouponAreaLength] = "奈良";
						allCouponAreaLength++;
						break;
					case 30:
						allCouponArea[allCouponAreaLength] = "和歌山";
						allCouponAreaLength++;
						break;
					case 31:
						allCouponArea[allCouponAreaLength] = "鳥取";
						allCouponAreaLength++;
						break;
					case 32:
						allCouponArea[allCouponAreaLength] = "島根";
						allCouponAreaLength++;
						break;
					case 33:
						allCouponArea[allCouponAreaLength] = "岡山";
						allCouponAreaLength++;
						break;
					case 34:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("広島")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "広島";
							allCouponAreaLength++;
						}
						break;
					case 35:
						allCouponArea[allCouponAreaLength] = "山口";
						allCouponAreaLength++;
						break;
					case 36:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("徳島")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "徳島";
							allCouponAreaLength++;
						}
						break;
					case 37:
						allCouponArea[allCouponAreaLength] = "香川";
						allCouponAreaLength++;
						break;
					case 38:
						allCouponArea[allCouponAreaLength] = "愛媛";
						allCouponAreaLength++;
						break;
					case 39:
						allCouponArea[allCouponAreaLength] = "高知";
						allCouponAreaLength++;
						break;
					case 40:
						allCouponArea[allCouponAreaLength] = "福岡";
						allCouponAreaLength++;
						break;
					case 41:
						allCouponArea[allCouponAreaLength] = "佐賀";
						allCouponAreaLength++;
						break;
					case 42:
						allCouponArea[allCouponAreaLength] = "長崎";
						allCouponAreaLength++;
						break;
					case 43:
						allCouponArea[allCouponAreaLength] = "熊本";
						allCouponAreaLength++;
						break;
					case 44:
						allCouponArea[allCouponAreaLength] = "大分";
						allCouponAreaLength++;
						break;
					case 45:
						allCouponArea[allCouponAreaLength] = "宮崎";
						allCouponAreaLength++;
						break;
					case 46:
						allCouponArea[allCouponAreaLength] = "鹿児島";
						allCouponAreaLength++;
						break;
					case 47:
						allCouponArea[allCouponAreaLength] = "沖縄";
						allCouponAreaLength++;
						break;
					// Codes 1000, 3000, 3100 and any unlisted code all map to the same nationwide
					// name, added at most once.
					case 1000:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("全国")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "全国";
							allCouponAreaLength++;
						}
						break;
					case 3000:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("全国")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "全国";
							allCouponAreaLength++;
						}
						break;
					case 3100:
						flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("全国")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "全国";
							allCouponAreaLength++;
						}
						break;
					default:
                        flag = false;
						for (int i = 0; i < allCouponAreaLength; i++) {
							if (allCouponArea[i].equals("全国")) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							allCouponArea[allCouponAreaLength] = "全国";
							allCouponAreaLength++;
						}
						break;
					}
				
				}
			}

			// For each collected name, the name is URL-encoded in place and the affiliate table is
			// fetched and merged.
			for(int acNum = 0; acNum < allCouponAreaLength; acNum++){
				try {
					allCouponArea[acNum] = URLEncoder.encode(allCouponArea[acNum],
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// This loop runs once (j = 1 only); each break ends it and moves on to the next
				// area.
				for(int j = 1; j < 2; j++){ // Get JSON
					
					acJson = getHtml(acTargetURL);
					// Bodies of 50 characters or fewer, and failed downloads, count as no
					// affiliate data.
					if(acJson != null && acJson.length() > 50) {
					    // 連想配列を配列に
						acJson = acJson.replaceAll("\"[0-9]+\":\\{", "\\{");
						if (acJson.length() > 2) {
							acJson = acJson.substring(1, acJson.length() - 1);
							acJson = "[" + acJson + "]";
						}
					} else {
						acJson = "";
						break;
					}
					
					if(acJson == null) {
						acJson = "";
						break;
					}
					if(acJson.length() < 4) {
						break;
					}
					
					// If parsing fails the array stays null and this fetch adds nothing.
					JSONArray acJsonArray = null;
					try {
						acJsonArray = new JSONArray(acJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    if (acJsonArray != null && acJsonArray.length() > 0) {
					    for (int i=0; i < acJsonArray.length(); i++) {

						    JSONObject jsonObj = null;
						    try {
							    jsonObj = acJsonArray.getJSONObject(i);
						    
							    String original_url = "";
							    String ac_url = "";
							    String ac_priority = "";
							    
						        // Reads the original URL, replacement URL and priority from each
						        // entry; any of them that is missing stays "".
						        Iterator<String> keys = jsonObj.keys();
	                            while (keys.hasNext()) {
		                            String key = keys.next();
		                            if (key.equals("coupon_original_url")) {
	        	                  	    original_url = jsonObj.getString(key);
		                            } else if (key.equals("coupon_url")) {
	        	                  	    ac_url = jsonObj.getString(key);
		                            } else if (key.equals("priority")) {
	        	                  	    ac_priority = jsonObj.getString(key);
		                            }
	                            }
	                            // Later entries with the same original URL overwrite earlier ones,
	                            // and an entry without an original URL is stored under "".
	                            acHashURL.put(original_url, ac_url);
	                            acHashPriority.put(original_url, ac_priority);

	                        } catch (JSONException e) {
						    }

					    }
		         	}
                    // Cleared so the next area's fetch starts from nothing.
                    acJson = null;
				}
			}
			
			// to JSONArray
			JSONArray jsonArray = null;
			try {
				// An empty string from getNewJSONs fails here, so a run with no matched areas
				// returns false.
				jsonArray = new JSONArray(currentJson);
			} catch (JSONException e) {
				e.printStackTrace();

				return false;
			}


			// An array with no coupons also counts as a failed update.
			if(jsonArray == null || jsonArray.length() <= 0) return false;

			// Get matched data
			matchedData = new Hashtable[jsonArray.length()];
			// Rebuilt on each run, so it holds only the coupons that passed isMatchRule this time.
			matchedDataList = new ArrayList();

			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i=0; i < jsonArray.length(); i++) {

					JSONObject jsonObj = null;
					try {
						jsonObj = jsonArray.getJSONObject(i);
						// Each coupon object becomes a flat String map of its fields, leaving out
						// OMIT_FROM_HASH keys.
						if (isMatchRule(jsonObj)) {
	                    	Hashtable<String, String> hash = new Hashtable<String, String>();

	                    	// to Hash
	                    	Iterator<String> keys = jsonObj.keys();
	                    	while (keys.hasNext()) {
	                    		String key = keys.next();
	                    		// getString turns non-string values such as numbers into their
	                    		// text form.
	                    		if(OMIT_FROM_HASH.indexOf(key) < 0){
		                    		hash.put(key, jsonObj.getString(key));
	                    		}
	                    		
	                    		// original URL -> coupon_url
                                if (key.equals(COUPON_URL)) {
                                	// The feed's buy URL is always kept under ORG_COUPON_URL;
                                	// buy_url and priority are replaced only when the affiliate
                                	// table has a non-empty URL for it.
                                	String org_url = jsonObj.getString(key);
                                	String ac_url = acHashURL.get(org_url);
                                	hash.put(ORG_COUPON_URL, org_url);
                                	if (ac_url != null && ac_url.length() > 0) {
                                		hash.put(COUPON_URL, ac_url);
                                		hash.put(PRIORITY, acHashPriority.get(org_url));
                                		acHitNum++;
                                	}
                                }
                                
	                    	}
	                    	// Only coupons that passed isMatchRule are added to the list.
	                    	matchedDataList.add(hash);
						}
					} catch (JSONException e) {
					}
				}
			}

			// NotifyIDs
			String notifyIDs = null;
			int notifyNum = 0;
			// Maps each stored cid to "" at first and to "hit" once the coupon is seen this run;
			// entries left at "" are deleted after the loop.
			Hashtable<String, String> oldIDTable = new Hashtable<String, String>();

			// 表示すべきクーポンが存在する。
			if(matchedDataList != null && !matchedDataList.isEmpty() ) {

				// 取得したIDすべてを一時的にテーブルに入れておく
				oldIDTable = new Hashtable<String, String>();

				try {
					sdb = helper.getReadableDatabase();

					String[] columns = {"_id", "cid"};
					String sortBy = "_id desc";
					// Loads every stored cid; the sort order does not change the result because
					// only the keys are used.
					Cursor c = sdb.query("coupons", columns, null, null, null, null, sortBy);

					if(c != null) {
						if(c.moveToFirst()) {
							do {
								// Duplicate cids in the table collapse to one key.
								oldIDTable.put(c.getString(c.getColumnIndex("cid")), "");
							} while(c.moveToNext());
						}
						c.close();
					}

				}catch(SQLiteException e) {
					Log.d(TAG, "DoUpdateReceiver: SQLiteException when get oldIDs");
				}


				// Notify MatchedCoupons
				for (int i=0; i < matchedDataList.size(); i++) {

					// Index i in this list, not a count of new coupons, is what the notification
					// limits below compare against.
					Hashtable hash = (Hashtable) matchedDataList.get(i);
					
					if (hash != null) {
						
						// The coupon ID is the last five characters of the original buy URL, e.g.
						// a URL ending in "12345" gives "12345"; it is used as the table's cid and
						// as the notification ID, so it must be numeric.
						String id = (String) hash.get(ORG_COUPON_URL);
						id = id.substring(id.length() - 5, id.length());
						String shop = (String) hash.get(COUPON_SHOP);
						// Keeps only the last space-separated word of the area name, e.g. "Kanto
						// Tokyo" becomes "Tokyo".
						String area_name = ((String) hash.get(COUPON_AREA_NAME)).trim();
						if(area_name.indexOf(" ") > 0){
							String[] st = area_name.split(" ");
							area_name = st[st.length - 1];
						}
						if(area_name.equals("NOWエリア")){
							area_name = "渋谷/GrouponNow!";
						}

						// notifyIDs Made
						if (notifyIDs != null){
							notifyIDs =  notifyIDs + "," + id;
						} else{
							notifyIDs = id;
						}
						
	                    boolean hotFlag = false;
	                    // Priority stays "0" unless the affiliate table supplied one; max is
	                    // always stored as "0".
	                    String priority = "0";
	                    if ((String) hash.get(PRIORITY) != null) priority = (String) hash.get(PRIORITY);
	                    String max = "0";
	                    String end_time = (String) hash.get(END_TIME);
	                    String sold = "0";
	                    if ((String) hash.get(COUPON_SOLD) != null) sold = (String) hash.get(COUPON_SOLD);

	                    
	                    boolean hitOldIdFlag = false;
	                    // Exists=TRUE,Else=FALSE
	                    if (oldIDTable != null && oldIDTable.containsKey(id)){
	                        hitOldIdFlag = true;
	                        oldIDTable.put(id, "hit");  // 取得したクーポンIDがnormalの場合等、Unregiに現れないようにする
	                    } else {
	                        hitOldIdFlag = false;
	                        oldIDTable.put(id, "hit");  // 取得成功したクーポンIDをUnRegiから省くようにする
	                    }

	                    // Uses the sub-title as the first line when the shop name is missing or
	                    // blank.
	                    if (shop != null && shop.trim().length() != 0) {
							shop = shop.trim();

	                    } else {
	                    	// When do NOT exist shop_name, use sub_title.
	                    	shop = "" + hash.get(COUPON_SUMMARY);

	                    }

	                    String teikaSt = (String) hash.get(COUPON_TEIKA);
	                    String kakakuSt = (String) hash.get(COUPON_KAKAKU);
	                    int teika = 0;
	                    int kakaku = 0;
	                    
	                    // An empty or missing price leaves 0, which turns off the percent-off
	                    // label below.
	                    if (teikaSt != null && teikaSt.length() != 0) teika = Integer.parseInt(teikaSt);
	                    if (kakakuSt != null && kakakuSt.length() != 0) kakaku = Integer.parseInt(kakakuSt);
	                    String msg1 = shop;
	                    if (teika != 0 && kakaku != 0) {
	                        // Integer division rounds down: fixed price 10000 and price 3000 give
	                        // 70, shown as " <70%OFF>"; a price at or above the fixed price adds
	                        // no label.
	                        int per = ((teika - kakaku) * 100) / teika;
	                        if (per > 0) {
	                            msg1 = msg1 + " <" + per + "%OFF>";
	                        }
	                    }
						msg1 = msg1 + " " + area_name;
	                    String msg2 = (String) hash.get(COUPON_TITLE);


	                    // Adds thousands commas step by step: "1234567" becomes "1234,567", then
	                    // the second step (offset 7 counts the comma just added) gives
	                    // "1,234,567"; the third step does the same for billions with offset 11.
	                    if (kakaku >= 1000) {
							kakakuSt = kakakuSt.substring(0, kakakuSt.length() - 3) + ","
									+ kakakuSt.substring(kakakuSt.length() - 3, kakakuSt.length());
	                    }
	                    if (kakaku >= 1000000) {
							kakakuSt = kakakuSt.substring(0, kakakuSt.length() - 7) + ","
									+ kakakuSt.substring(kakakuSt.length() - 7, kakakuSt.length());
	                    }
	                    if (kakaku >= 1000000000) {
							kakakuSt = kakakuSt.substring(0, kakakuSt.length() - 11) + ","
									+ kakakuSt.substring(kakakuSt.length() - 11, kakakuSt.length());
	                    }
	                    // The second line starts with the formatted price in brackets followed by
	                    // the title.
	                    msg2 = "【" + kakakuSt + "円】" + msg2;
	
	                    long currentTime = System.currentTimeMillis();

	     				// Both lines are cleaned of the same entities and simple tags as in
	     				// isMatchRule, plus "<br />", bold and underline tags.
	     				msg1 = msg1.replaceAll("&amp;","&");
	    				msg1 = msg1.replaceAll("&apos;","'");
	    				msg1 = msg1.replaceAll("&lt;","<");
	    				msg1 = msg1.replaceAll("&gt;",">");
	    				msg1 = msg1.replaceAll("&#039;","'");
	    				msg1 = msg1.replaceAll("\n","");
	    				msg1 = msg1.replaceAll("<br>","");
	    				msg1 = msg1.replaceAll("</br>","");
	    				msg1 = msg1.replaceAll("<br />","");
	    				msg1 = msg1.replaceAll("<b>","");
	    				msg1 = msg1.replaceAll("</b>","");
	    				msg1 = msg1.replaceAll("<u>","");
	    				msg1 = msg1.replaceAll("</u>","");

	     				msg2 = msg2.replaceAll("&amp;","&");
	    				msg2 = msg2.replaceAll("&apos;","'");
	    				msg2 = msg2.replaceAll("&lt;","<");
	    				msg2 = msg2.replaceAll("&gt;",">");
	    				msg2 = msg2.replaceAll("&#039;","'");
	    				msg2 = msg2.replaceAll("\n","");
	    				msg2 = msg2.replaceAll("<br>","");
	    				msg2 = msg2.replaceAll("</br>","");
	    				msg2 = msg2.replaceAll("<br />","");
	    				msg2 = msg2.replaceAll("<b>","");
	    				msg2 = msg2.replaceAll("</b>","");
	    				msg2 = msg2.replaceAll("<u>","");
	    				msg2 = msg2.replaceAll("</u>","");
	    				
	                    // Every coupon opens the database and closes it again after its update or
	                    // insert.
	                    try {
							sdb = helper.getWritableDatabase();
							ContentValues values = new ContentValues();

							// Values
							values.put("cid", id);
							values.put("msg1", msg1);
							values.put("msg2", msg2);
							values.put("buy_url", (String) hash.get(COUPON_URL));

							// Priority  & HOT_FLAG
							int priorityNum = 0;
							int waribiki = 0;
							// priority is never null here because it defaults to "0", so the
							// discount bonus is always considered; a non-numeric priority throws
							// NumberFormatException.
							if (priority != null) {
								priorityNum = Integer.parseInt(priority);
								
								
								// Example: priority 30, fixed price 25000, price 10000 gives a
								// discount of 15000 and a bonus of 15, so priority is 45, which
								// reaches HOT_VALUE (43).
								waribiki = teika - kakaku;
								if (waribiki > EX_MAX) waribiki = EX_MAX;
								
			                    if (waribiki >= EX_MIN) {
		                    		int adjPriority = waribiki / EX_ADJUST;
			                    	priorityNum = priorityNum + adjPriority;
					                priority = priorityNum + "";
			                    }
							}


							// HotCoupon
							//  Priority min => HOT_VALUE
							if(priorityNum >= HOT_VALUE ) {
								hotFlag = true;
							}
							// The priority string changes only when a bonus applied, while
							// waribiki is stored even when it is below EX_MIN.
							values.put("priority", priority);
							values.put("max", max);
							values.put("sold", sold);
							values.put("price", kakaku);
							values.put("waribiki", waribiki);
							values.put("area", area_name);

							// Expects "YYYY-MM-DD HH:MM:SS", which splits on "-", whitespace and
							// ":" into six parts; any other shape stores -1.
							if (end_time != null && end_time.length() > 10) {
								String[] st = end_time.split("-|\\s|:");
								if (st != null && st.length == 6) {
									Calendar cal = Calendar.getInstance();
									cal.set(Calendar.YEAR, Integer.parseInt(st[0]));
									if (st[1].startsWith("0")) st[1] = st[1].substring(1);
									// Calendar months start at 0, so "03" (March) is stored as 2;
									// the milliseconds keep the current time's value.
									cal.set(Calendar.MONTH, Integer.parseInt(st[1]) - 1);
									if (st[2].startsWith("0")) st[2] = st[2].substring(1);
									cal.set(Calendar.DATE, Integer.parseInt(st[2]));
									if (st[3].startsWith("0")) st[3] = st[3].substring(1);
									cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st[3]));
									if (st[4].startsWith("0")) st[4] = st[4].substring(1);
									cal.set(Calendar.MINUTE, Integer.parseInt(st[4]));
									if (st[5].startsWith("0")) st[5] = st[5].substring(1);
									cal.set(Calendar.SECOND, Integer.parseInt(st[5]));

									values.put("endtime", cal.getTimeInMillis());
								} else {
									values.put("endtime", -1);
								}
							} else {
								values.put("endtime", -1);
							}

	                        // An existing row is updated in place, keeping its earlier flag,
	                        // newflag and time.
	                        if(hitOldIdFlag){

		                        // UPDATE
	                        	sdb.update("coupons", values, "cid = ?", new String[]{id});
	                            sdb.close();
	                        	// (UNREGI only)

	                        }else{

	                        	// INSERT
	                            values.put("newflag", true);
	                            if(hotFlag){
	                            	values.put("flag", 2);
	                            }else{
	                            	// FLAG (HOT=2, BACK_GROUND=0)  ＞＝43が爆買い!!!
	                            	values.put("flag", 0);
	                            }
	                            values.put("time", currentTime);

	                            // DB
	                            long _id = sdb.insert("coupons", null, values);
	                            sdb.close();
	                            // insert returns -1 on failure; this is only logged and the
	                            // notification below still runs.
	                            if (_id < 0) {
		                            // エラー
									Log.d(TAG, "DoUpdateReceiver: SQLite Error. url="
											+ (String) hash.get(COUPON_URL));
	                            }

	                        }
	                    }catch(SQLiteException e) {
							Log.d(TAG, "DoUpdateReceiver: SQLiteException");
	                    }

                    	// (HOT and within HOT_COUPON_MAX) or within MAX_NOTIFY_NUM => Set Notification
                    	if((!hitOldIdFlag && hotFlag && i < HOT_COUPON_MAX) 
								|| (!hitOldIdFlag && i < MAX_NOTIFY_NUM)){


                    		// Notification
                    		Notification notification;
                    		if(hotFlag){
                                // Adding i * 100 ms gives each notification of this run its own
                                // later timestamp.
                                notification = new Notification(R.drawable.hot_icon, msg1, (i * 100) + currentTime);
                    		}else{
                    			notification = new Notification(R.drawable.normal_icon, msg1, (i * 100) + currentTime);
                    		}

                            Intent intent = new Intent(mContext, WebViewer.class);
                            intent.putExtra("buy_url", (String) hash.get(COUPON_URL));
                            intent.putExtra("cid", id);
                            intent.putExtra("msg1", msg1);
                            intent.putExtra("msg2", msg2);
                            intent.putExtra("time", currentTime);
                            // Setting the type to the cid makes each Intent differ, so
                            // PendingIntent.getActivity with request code 0 returns a separate
                            // PendingIntent for each coupon.
                            intent.setType(id);

                            PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
                            notification.setLatestEventInfo(mContext, msg1, msg2, appIntent);
                            // Using the cid as the notification ID means a later notify or cancel
                            // for the same coupon acts on this same notification.
                            notificationManager.notify(Integer.parseInt(id), notification);

                    	}

                    	// Notify(limitLess)
                    	if (!hitOldIdFlag) {
                    		notifyNum++;
                    	}
	                }
                }
            }

			// IDs still at "" were stored before but not matched this time, so their notification
			// is cancelled and their row deleted; when nothing matched, the table is empty and no
			// rows are removed.
			if( ! oldIDTable.isEmpty()) {

				try {
					sdb = helper.getWritableDatabase();

				}catch(SQLiteException e) {
					Log.d(TAG, "DoUpdateReceiver: SQLiteException when deleting oldIDs");
				}
				// Deletions use the handle opened just above, and it is closed once after the
				// loop.
				Enumeration<String> e = oldIDTable.keys();
				while(e.hasMoreElements()) {
					String key = e.nextElement();
					String value = oldIDTable.get(key);

					// 今回取得できなかったIDはRemove(UNREG)
					if(value == null || value.length() <= 1){

						// Cancel
						notificationManager.cancel(Integer.parseInt(key));

						try {
							// Delete
							sdb.delete("coupons", "cid = ?", new String[]{key});
						} catch (SQLiteException e1) {
							Log.d(TAG, "DoUpdateReceiver: SQLiteException when deleting oldIDs");
						}
					}
				}
				sdb.close();

			}

			// matchedDataList is non-null here because it was set above on this path.
			Log.d(TAG, "DoUpdateReceiver.update(): UpdateResult[" + updateCt + "] AllData="
					+ jsonArray.length() + ", MatchedData=" + matchedDataList.size()
					+ ", NewData=" + notifyNum + ". ");
			updateCt++;

			// NotifyCount
			if(notifyNum > 0){
				// The summary uses notification ID 1, and its timestamp is set just after those of
				// the coupon notifications.
				Notification notification = new Notification(R.drawable.arrow, "", System.currentTimeMillis() + (notifyNum+1)*100);
				Intent intent = new Intent(mContext, CouponListActivity.class);
				PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
				// The summary shows the count of new coupons and opens the coupon list.
				notification.setLatestEventInfo(mContext, "新着クーポンが\"" + notifyNum + "件\"あります。", "グルーポンチェッカーを起動", appIntent);
				notificationManager.notify(1, notification);
				
				// Notify
				if (SettingManager.getLedFlag(mContext) || SettingManager.getSoundFlag(mContext) || SettingManager.getVibFlag(mContext)) {

					// A second notification with no content, ID 0, carries only the chosen sound,
					// vibration and light alerts.
					notification = new Notification();
					if(SettingManager.getSoundFlag(mContext)){
						notification.defaults |= Notification.DEFAULT_SOUND;
						notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
					}
					if(SettingManager.getVibFlag(mContext)){
						notification.defaults |= Notification.DEFAULT_VIBRATE;
						// Vibration pattern: start at once, then three 200 ms pulses with 100 ms
						// gaps.
						long vibrate[] = { 0, 200, 100, 200, 100, 200 };
						notification.vibrate = vibrate;
					}
					if(SettingManager.getLedFlag(mContext)){
						notification.defaults |= Notification.DEFAULT_LIGHTS;
						
						// Green light, 300 ms on and 1000 ms off.
						notification.ledARGB = Color.GREEN;
				        notification.ledOnMS = 300;
				        notification.ledOffMS = 1000;
				        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
					}

					notificationManager.notify(0, notification);
				}

			}

			// Returns true whenever the joined JSON parsed to a non-empty array, even if no coupon
			// matched.
			return true;

		}
		Log.d(TAG, "DoUpdateReceiver.updateAndNotify(): Faild to getNewJSON.");
		return false;
	}
}
