/*
 * Settings screen for a coupon checker: onCreate loads the area, price and category option tables
 * from SettingManager, shows the saved choices as button labels, and wires each button to a
 * multi-choice dialog. Each dialog's OK handler joins the checked names into a comma-separated
 * label and, only when that label differs from the stored one, clears the cached JSON and the
 * seen-ID list before saving the new choice. The save and cancel buttons store the keyword text
 * the same way, close the screen, and then either force an update or open CouponListActivity. A
 * banner ad is created in onCreate and driven by the static adState, which the ad listener,
 * onResume and onDestroy read and write. Every destroy of this activity ends by calling
 * SettingManager's two update starters.
 */
package com.prinevia.toy.GrouponChecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class CouponChecker extends Activity  {
	private static final String TAG = "GrouponChecker";
	/**
	 * Checking more than this many areas only shows a notice; the OK handler then goes on to save
	 * all checked areas, and the dialog title and notice quote this value.
	 */
	private static final int MAX_AREA = 10;
	/**
	 * Menu.FIRST is 1, so the notification submenu and its three toggles use item IDs 1 to 4;
	 * onOptionsItemSelected matches them against these constants.
	 */
	private static final int MENU_NOTIF = Menu.FIRST;
	private static final int MENU_LED = Menu.FIRST + 1;
	private static final int MENU_SOUND = Menu.FIRST + 2;
	private static final int MENU_VIB = Menu.FIRST + 3;
	public static final boolean DEBUG = false;
	/**
	 * Static, so once onAdFailedToLoad switches to BANNER, later instances of this activity in the
	 * same process start with BANNER directly.
	 */
	private static boolean SMART_BANNER_FLAG = true;
	public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Delay in milliseconds (3 s) between an ad being ready and layout_ad being made visible.
	 */
	private final long TIME_TO_SHOW_AD = 3000;

	/**
	 * RELOAD tells onResume to request an ad; NOT_SHOW means the ad was closed, so onResume hides
	 * layout_ad; SHOW lets the delayed reveal go ahead.
	 */
	private static final int AD_STATE_RELOAD = -1;
	private static final int AD_STATE_NOT_SHOW = 0;
	private static final int AD_STATE_SHOW = 1;
	/**
	 * Static and starting at RELOAD, so the first onResume requests an ad, and the state outlives
	 * a single instance of the activity.
	 */
	private static int adState = AD_STATE_RELOAD;

	static int updateCt = 0;

	/**
	 * Rows of [display name, ID]; column 0 becomes area_names and column 1 is what setAreaIDs
	 * stores.
	 */
	private String[][] area_items;
	private String[] area_names;
	private String[] show_area_names;
	/**
	 * Rows of [label, value]; the value column is matched against SettingManager.getPrices and
	 * stored via setPrices.
	 */
	private String[][] price_items;
	/**
	 * Plain category names; they are both the dialog entries and, joined with ", ", the stored
	 * category label.
	 */
	private String[] category_items;

	AdView adView;
	LinearLayout layout_ad;

	/**
	 * Static handle to the current activity, set first in onCreate and used by every listener
	 * below as the Context for SettingManager calls and dialogs.
	 */
	static Context thisContext;
	/**
	 * Built once in onCreate and reused by onResume and by the BANNER fallback reload.
	 */
	static AdRequest adRequest;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		thisContext = this;
		// カテゴリ取得
		category_items = SettingManager.getCategoryItems(this);

		// エリア取得
		area_items = SettingManager.getAreaItems(this);
		// Column 0 of each area row is the name shown in the dialog and joined into the button
		// label.
		area_names = new String[area_items.length];
		for (int i = 0; i < area_items.length; i++) {
			area_names[i] = area_items[i][0];
		}

		// 表示用のエリア名
		show_area_names = new String[area_names.length];
		// Holds the same names as area_names; this array is the one handed to setMultiChoiceItems.
		for (int i = 0; i < area_names.length; i++) {
			show_area_names[i] = area_names[i];
		}

		// 価格帯取得
		price_items = SettingManager.getPriceItems(this);
    	
		// ソフトキーボードを常に非表示にする
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_window);
        
        final Button areaButton = (Button)findViewById(R.id.buttonArea);
        final Button priceButton = (Button)findViewById(R.id.buttonPrice);
        final Button categoryTypeButton = (Button)findViewById(R.id.buttonCategoryType);
        final EditText keywordEditText = (EditText)findViewById(R.id.keywordEditText);
        final Button cancelButton = (Button)findViewById(R.id.button_cancel);
        final Button saveButton = (Button)findViewById(R.id.button_save);
        final TextView creditText = (TextView)findViewById(R.id.credit_text);
        
        // The buttons show the stored joined labels directly, not labels rebuilt from flags.
        keywordEditText.setText(SettingManager.getRawKeywords(this));
        categoryTypeButton.setText(SettingManager.getRawCategory(this));
        areaButton.setText(SettingManager.getRawArea(this));
        priceButton.setText(SettingManager.getMsgPrices(this));

        areaButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				String area_ids[] = SettingManager.getAreaIDs(thisContext);
				// The multi-choice listener writes into this array and the OK handler reads it
				// back, so its length must match show_area_names.
				final boolean[] flags = SettingManager.getAreaFlags(thisContext);

				new AlertDialog.Builder(thisContext)
				    .setIcon(R.drawable.ic_menu_myplaces)
				    .setTitle("エリアを選択して下さい(最大"+MAX_AREA+"個まで)")
				    .setMultiChoiceItems(show_area_names, flags,
				             new DialogInterface.OnMultiChoiceClickListener() {
				                 public void onClick(DialogInterface dialog, int which,
				                         boolean isChecked) {
				                     flags[which] = isChecked;
				                 }
				             })
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	String msg = null;
				        	List<String> ids = new ArrayList<String>();
				        	int ct = 0;
				        	// Example: with areas 2 and 5 checked, ids becomes [area_items[2][1],
				        	// area_items[5][1]] and msg becomes area_names[2] + ", " +
				        	// area_names[5], in list order.
				        	for (int i = 0; i < flags.length; i++) {
				        		if (flags[i] == true) {
				        			ct++;
				        			ids.add(area_items[i][1]);
				        			if (msg == null) {
				        				msg = area_names[i];
				        			} else {
				        				msg = msg + ", " + area_names[i];
				        			}
				        		}
				        	}

				    		// Over the limit only a notice is shown; control falls through to the
				    		// save step below with all ct checked IDs.
				    		if (ct > MAX_AREA) {
				    			// エリア選択数オーバーの場合
				        		AlertDialog.Builder bldr = new AlertDialog.Builder(v.getContext());
				        		bldr.setTitle("申し訳御座いません");
				        		bldr.setMessage("エリア選択は最大で"+MAX_AREA+"個までしか対応しておりません。\n(" + (MAX_AREA + 1) + "個目以降は無効になります)");
				        		DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult(RESULT_OK);
									}
								};
								bldr.setPositiveButton("OK", listner);
				        		bldr.create();
				        		// show() does not block, so the label update and save below run
				        		// before the user dismisses this notice.
				        		bldr.show();
				    		} else if (ct == 0) {
				    			// エリアが1つも選択されていない場合は、デフォルトの値に戻す(0番目の値とする)
				    			ids.add(area_items[0][1]);
				    			// With nothing checked, index 0 is forced on, so msg is non-null
				    			// at setText and the stored area set holds one entry.
				    			msg = area_names[0];
				    			flags[0] = true;
				    			
				        		AlertDialog.Builder bldr = new AlertDialog.Builder(v.getContext());
				        		bldr.setTitle("エリアが1つも選択されていません！");
				        		bldr.setMessage("エリアが1つ以上ないとアプリが動作しないため、デフォルトの設定に戻します。\n(東京エリアを自動選択します)");
				        		DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult(RESULT_OK);
									}
								};
								bldr.setPositiveButton("OK", listner);
				        		bldr.create();
				        		bldr.show();
				    		}
				    		
				        	areaButton.setText(msg);
				        	
				        	// エリア変更があった場合は、新しい地域として扱う
				        	if (!msg.equals(SettingManager.getRawArea(thisContext))) {
				        		// A different label is treated as a new area: the previous result
				        		// cache and the already-fetched ID list are emptied. The same set
				        		// checked again gives the same label, so nothing is reset.
				        		SettingManager.setLastJSON(thisContext, "");	// 前回のエリアのとき取得したJSON情報をクリアする
				        		SettingManager.setOldIDs(thisContext, "");		// 過去取得済みTempIDをクリアする
				        		SettingManager.setAreaIDs(thisContext, ids.toArray(new String[0]));
				        		// Flags and the label are saved only inside this branch, together
				        		// with the IDs.
				        		SettingManager.setAreaFlags(thisContext, flags);
				        		SettingManager.setRawArea(thisContext, msg);
				        	}
				        }
				    })
				    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	// do nothing.
				        }
				    })
				    .show();
			}
		});

        priceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				String prices[] = SettingManager.getPrices(thisContext);
				// Checked state is rebuilt on each open by looking up each row's value column in
				// the stored prices; a row whose value is not stored stays unchecked.
				final boolean[] flags = new boolean[price_items.length];

				for (int i = 0; i < flags.length; i++) {
					flags[i] = false;
					for (int j = 0; j < prices.length; j++) {
						if (price_items[i][1].equals(prices[j])) {
							flags[i] = true;
							break;
						}
					}
				}
				
				final String[] price_names = new String[price_items.length];
				for (int i = 0; i < price_items.length; i++) {
					price_names[i] = price_items[i][0];
        		}
				
				new AlertDialog.Builder(thisContext)
				    .setIcon(R.drawable.ic_money)
				    .setTitle("価格帯を選択して下さい(最低1個以上)")
				    .setMultiChoiceItems(price_names, flags,
				             new DialogInterface.OnMultiChoiceClickListener() {
				                 public void onClick(DialogInterface dialog, int which,
				                         boolean isChecked) {
				                     flags[which] = isChecked;
				                 }
				             })
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	String msg = null;
				        	List<String> ids = new ArrayList<String>();
				        	int ct = 0;
				        	for (int i = 0; i < flags.length; i++) {
				        		if (flags[i] == true) {
				        			ct++;
				        			ids.add(price_items[i][1]);
				        			if (msg == null) {
				        				msg = price_names[i];
				        			} else {
				        				msg = msg + ", " + price_names[i];
				        			}
				        		}
				        	}

				    		// Nothing checked: every row is re-checked, ids gets every value and
				    		// msg joins every label, as the notice text says.
				    		if (ct == 0) {
				    			// 価格帯が1つも選択されていない場合は、デフォルトの値に戻す(全てセットされてる状態とする)
				    			ids.add(price_items[0][1]);
				    			msg = price_names[0];
				    			flags[0] = true;
				    			for (int i = 1; i < price_items.length; i++) {
					    			ids.add(price_items[i][1]);
					    			msg = msg + ", " + price_names[i];
					    			flags[i] = true;
				    			}
				    			
				        		AlertDialog.Builder bldr = new AlertDialog.Builder(v.getContext());
				        		bldr.setTitle("価格帯が1つも選択されていません！");
				        		bldr.setMessage("価格帯が1つ以上ないとアプリが動作しないため、デフォルトの設定に戻します。\n(全価格帯を選択します)");
				        		DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult(RESULT_OK);
									}
								};
								bldr.setPositiveButton("OK", listner);
				        		bldr.create();
				        		bldr.show();
				    		}
				        	
				        	priceButton.setText(msg);
				        	
				        	// 価格帯変更があった場合は、新しい価格帯として扱う
				        	if (!msg.equals(SettingManager.getMsgPrices(thisContext))) {
				        		SettingManager.setLastJSON(thisContext, "");	// 前回の価格帯のとき取得したJSON情報をクリアする
				        		SettingManager.setOldIDs(thisContext, "");		// 過去取得済みTempIDをクリアする
				        		// Only the value list is saved; the label compared above is read
				        		// back through getMsgPrices.
				        		SettingManager.setPrices(thisContext, ids.toArray(new String[ids.size()]));
				        	}
				        }
				    })
				    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	// do nothing.
				        }
				    })
				    .show();
			}
		});

        categoryTypeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				String cats[] = SettingManager.getCategory(thisContext);
				final boolean[] flags = new boolean[category_items.length];

				// アプリ初回起動時の場合 => cats は null
				// それ以外は保存済みの選択状態を元に戻す
				if (cats == null) {
					for (int i = 0; i < category_items.length; i++) {
						flags[i] = false;
					}
				} else {
					// Each miss resets flags[i] to false and a match sets it true and breaks, so
					// the final value says whether any stored name matched this category.
					for (int i = 0; i < category_items.length; i++) {
						for (int j = 0; j < cats.length; j++) {
							if (category_items[i].equals(cats[j])) {
								flags[i] = true;
								break;
							}
							flags[i] = false;
						}
					}
				}
				
				new AlertDialog.Builder(thisContext)
				    .setIcon(R.drawable.ic_menu_search)
				    .setTitle("カテゴリを選択して下さい(複数選択可)")
				    .setMultiChoiceItems(category_items, flags,
				             new DialogInterface.OnMultiChoiceClickListener() {
				                 public void onClick(DialogInterface dialog, int which,
				                         boolean isChecked) {
				                     flags[which] = isChecked;
				                 }
				             })
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	String msg = null;
				        	int ct = 0;
				        	for (int i = 0; i < flags.length; i++) {
				        		if (flags[i] == true) {
				        			ct++;
				        			if (msg == null) {
				        				msg = category_items[i];
				        			} else {
				        				msg = msg + ", " + category_items[i];
				        			}
				        		}
				        	}

				    		// Nothing checked: msg becomes every category joined with ", ". Only
				    		// this label is saved; categories store no separate ID list.
				    		if (ct == 0) {
				    			// カテゴリが1つも選択されていない場合は、デフォルトの値に戻す(全てセットされてる状態とする)
				    			msg = category_items[0];
				    			for (int i = 1; i < category_items.length; i++) {
					    			msg = msg + ", " + category_items[i];
				    			}
				    			
				        		AlertDialog.Builder bldr = new AlertDialog.Builder(v.getContext());
				        		bldr.setTitle("カテゴリが1つも選択されていません！");
				        		bldr.setMessage("カテゴリが1つ以上ないとアプリが動作しないため、デフォルトの設定に戻します。\n(全カテゴリを自動選択します)");
				        		DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult(RESULT_OK);
									}
								};
								bldr.setPositiveButton("OK", listner);
				        		bldr.create();
				        		bldr.show();
				    		}

				        	categoryTypeButton.setText(msg);

				        	// カテゴリ変更があった場合は、新しいカテゴリとして扱う
				        	if (!msg.equals(SettingManager.getRawCategory(thisContext))) {
				        		// Same invalidation as for areas, keyed on the joined category
				        		// label.
				        		SettingManager.setLastJSON(thisContext, "");	// 前回のカテゴリのとき取得したJSON情報をクリアする
				        		SettingManager.setOldIDs(thisContext, "");		// 過去取得済みTempIDをクリアする
				        		SettingManager.setRawCategory(thisContext, msg);
				        	}
				        }
				    })
				    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	// do nothing.
				        }
				    })
				    .show();
			}
		});

        saveButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(final View v) {
        		Toast.makeText(thisContext, "クーポンの自動チェックを開始します！", Toast.LENGTH_SHORT).show();
        		// finish() only asks for the activity to close, so the keyword save and updateNow
        		// below still run in this click.
        		finish();

        		// 現在のキーワード文字列
        		final EditText keywordEditText = (EditText)findViewById(R.id.keywordEditText);
        		String lastKeywords = SettingManager.getRawKeywords(thisContext);
        		// Concatenating with "" turns the Editable into a String for the equals check.
        		String newKeywords = ""+ keywordEditText.getText();

        		// 無駄な処理を省くため、変更があった場合のみ変更情報を保存する
				if (!newKeywords.equals(lastKeywords)) {
	        		SettingManager.setLastJSON(thisContext, "");	// 前回のキーワードのとき取得したJSON情報をクリアする
	        		SettingManager.setOldIDs(thisContext, "");		// 現在の設定の過去取得済みTempIDをクリアする
	        		SettingManager.setKeywords(thisContext, newKeywords);
	        	}
        		
        		// 設定後の処理を実行するため、変更があろうが無かろうが強制的に更新する
        		SettingManager.updateNow(thisContext);
        	}
        });

        // Saves keywords the same way as the save button, but opens CouponListActivity instead of
        // forcing an update.
        cancelButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Toast.makeText(thisContext, "取得済みクーポンを表示します。", Toast.LENGTH_SHORT).show();

        		// 現在のキーワード文字列
        		String lastKeywords = SettingManager.getRawKeywords(thisContext);
        		String newKeywords = ""+ keywordEditText.getText();

        		// 無駄な処理を省くため、変更があった場合のみ変更情報を保存する
				if (!newKeywords.equals(lastKeywords)) {
	        		SettingManager.setLastJSON(thisContext, "");	// 前回のキーワードのとき取得したJSON情報をクリアする
	        		SettingManager.setOldIDs(thisContext, "");		// 現在の設定の過去取得済みTempIDをクリアする
	        		SettingManager.setKeywords(thisContext, newKeywords);
	        	}

				// finish() is called first; startActivity below still runs because finishing takes
				// effect after this handler returns.
				finish();
        		Intent i = new Intent(getApplicationContext(), CouponListActivity.class);
        		startActivity(i);
        		
        		Log.d(TAG, "CouponChecker: Start Background Auto Coupon Check.");
        	}
        });
        
        // Admob自動広告制御
        adView = new AdView(this);
        // The unit ID is set before the size and before the first loadAd.
        adView.setAdUnitId(AD_UNIT_ID);
        // The size must be set before the first loadAd, and only once; onAdFailedToLoad makes a
        // new view for the other size before reloading.
        if (SMART_BANNER_FLAG) {
        	adView.setAdSize(AdSize.SMART_BANNER);
        } else {
        	adView.setAdSize(AdSize.BANNER);
        }

		// The R.id.admob container, not the AdView, is what gets shown and hidden.
		layout_ad = (LinearLayout)findViewById(R.id.admob);
		layout_ad.addView(adView);

		adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// A closed ad marks NOT_SHOW, so the next onResume hides layout_ad.
				adState = AD_STATE_NOT_SHOW;
			}
			
			@Override
			public void onAdLoaded() {
				// Marking SHOW lets the delayed reveal below, and the one queued in onResume, make
				// the banner visible.
				adState = AD_STATE_SHOW;
				
				// 最初は遅れて表示する。
				final Handler mHandler = new Handler();
				// The worker thread only posts to mHandler, which belongs to the thread that
				// created it here, so setVisibility runs there 3000 ms later, and only if adState
				// is still SHOW.
				new Thread(new Runnable() {
					public void run() {
					    mHandler.postDelayed(new Runnable() {
					      public void run() {
					    	  if (adState == AD_STATE_SHOW) {
					    		  layout_ad.setVisibility(View.VISIBLE);
					    	  }
					      }
					    }, TIME_TO_SHOW_AD);
					}
				}).start();
			}
			
	        @Override
	        public void onAdFailedToLoad(int errorCode) {
	    		// SMART_BANNER表示でエラー(errorCode=3)となった場合は、
	    		// SMART_BANNER表示を解除して通常のBANNERで再読み込みする。
	    		// A view's ad size can be set only once, so the BANNER is a new view.
	    		if (SMART_BANNER_FLAG && errorCode == AdRequest.ERROR_CODE_NO_FILL) {
	    			// Only a NO_FILL on the smart banner triggers the fallback; once the flag is
	    			// false, a later failure takes the else branch.
	    			SMART_BANNER_FLAG = false;
	    			layout_ad.removeView(adView);
	    			adView.destroy();
	    			adView = new AdView(CouponChecker.this);
	    			adView.setAdUnitId(AD_UNIT_ID);
	    			adView.setAdSize(AdSize.BANNER);
	    			// Reusing this listener gives the new view the same state handling, including
	    			// the delayed reveal.
	    			adView.setAdListener(this);
	    			layout_ad.addView(adView);
	    			adView.loadAd(adRequest);
	    		} else {
		        	// Any other failure leaves RELOAD so the next onResume tries again.
		        	adState = AD_STATE_RELOAD;
	    		}
	        }
		});
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settingwindow_menu, menu);

        // The submenu's check marks come from the stored LED, sound and vibration flags each time
        // the menu is built.
        SubMenu subMenuStyle = menu.addSubMenu(R.id.group02, MENU_NOTIF, 0, "新着クーポン通知設定").setIcon(R.drawable.bell);
        subMenuStyle.add(0, MENU_LED, 0, "LED通知").setCheckable(true).setChecked(SettingManager.getLedFlag(thisContext));
        subMenuStyle.add(0, MENU_SOUND, 0, "サウンド通知").setCheckable(true).setChecked(SettingManager.getSoundFlag(thisContext));
        subMenuStyle.add(0, MENU_VIB, 0, "バイブレーション通知").setCheckable(true).setChecked(SettingManager.getVibFlag(thisContext));

        // 待ち時間の選択を初期化
		long intervalTime = SettingManager.getUpdateWait(thisContext);
		// Intervals are stored in milliseconds: 1 h is 60*60*1000 = 3,600,000 and 12 h is
		// 43,200,000, which still fits in int before being compared with the long. A value
		// matching none of the five leaves the interval items as inflated.
		if (intervalTime == (60 * 60 * 1000)) {
			menu.findItem(R.id.menu_1h).setChecked(true);
		} else if (intervalTime == (60 * 60 * 1000 * 2)) {
			menu.findItem(R.id.menu_2h).setChecked(true);
		} else if (intervalTime == (60 * 60 * 1000 * 4)) {
			menu.findItem(R.id.menu_4h).setChecked(true);
		} else if (intervalTime == (60 * 60 * 1000 * 6)) {
			menu.findItem(R.id.menu_6h).setChecked(true);
		} else if (intervalTime == (60 * 60 * 1000 * 12)) {
			menu.findItem(R.id.menu_12h).setChecked(true);
		}

		return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case MENU_LED:
	    		SettingManager.setLedFlag(thisContext, !item.isChecked());// 処理前のチェック状態を反転して保存する
	    		item.setChecked(!item.isChecked());
	    		break;
	    	// Same toggle as LED: the inverted old state is saved, then shown.
	    	case MENU_SOUND:
	    		SettingManager.setSoundFlag(thisContext, !item.isChecked());
	    		item.setChecked(!item.isChecked());
	            break;
	    	case MENU_VIB:
	  			SettingManager.setVibFlag(thisContext, !item.isChecked());
	  			item.setChecked(!item.isChecked());
	            break;
	    	case R.id.menu_updateNow:
	    		Toast.makeText(this, "取得済みクーポンの履歴をクリアしてからクーポンの自動チェックを開始します。", Toast.LENGTH_LONG).show();
	    		// The activity is finished first; the flag, keyword and reset calls below still
	    		// run in this handler.
	    		finish();
				// クーポンの自動更新を有効にする
	    		SettingManager.setAutoUpdateFlag(this, true);
        		// 現在の設定をプライベート情報に保存し、自動クーポン取得を開始する
        		final EditText keywordEditText = (EditText)findViewById(R.id.keywordEditText);
        		// Unlike the buttons, keywords are stored here without comparing and without
        		// clearing the cache, before ResetAndUpdateStart runs.
        		SettingManager.setKeywords(this, ""+ keywordEditText.getText());

	    		SettingManager.ResetAndUpdateStart(thisContext);
	    		break;

	    	case R.id.menu_1h:
	    		// The int product is cast to long to match the stored interval type; only the
	    		// picked item is marked checked here.
	    		SettingManager.setUpdateWait(thisContext, (long)(60 * 60 * 1000));
	    		item.setChecked(true);
	    		break;
	    	case  R.id.menu_2h:
	    		SettingManager.setUpdateWait(thisContext, (long)(60 * 60 * 1000 * 2));
	    		item.setChecked(true);
	    		break;
	    	case  R.id.menu_4h:
	    		SettingManager.setUpdateWait(thisContext, (long)(60 * 60 * 1000 * 4));
	    		item.setChecked(true);
	    		break;
	    	case  R.id.menu_6h:
	    		SettingManager.setUpdateWait(thisContext, (long)(60 * 60 * 1000 * 6));
	    		item.setChecked(true);
	    		break;
	    	case  R.id.menu_12h:
	    		SettingManager.setUpdateWait(thisContext, (long)(60 * 60 * 1000 * 12));
	    		item.setChecked(true);
	    		break;
	    	default:
	    		break;
    	}
    	// Returns true for every item, unknown IDs included, so the selection is reported as
    	// handled.
    	return true;
    }

	@Override
    public void onStart() {
    	super.onStart();
    }

	@Override
	public void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}

		// Requests an ad only when the state is RELOAD: the initial value, a failed load, or a
		// previous instance's onDestroy.
		if (adState == AD_STATE_RELOAD && adView != null) {
			if (adRequest != null) {
				adView.loadAd(adRequest);
			}
		}

		// 初回リクエスト時タイムラグがあるが、リクエストから1回目の表示タイミングが早い場合は
		// layout_adのVISIBILITYがGONEの場合に、表示初期化されてない場合があるので、
		// 以下の場合は初期化する。
		if (layout_ad.getVisibility() != View.VISIBLE) {
			// 最初は遅れて表示する。
			final Handler mHandler = new Handler();
			// Same delayed reveal as in onAdLoaded; it re-checks SHOW when it fires, so a state
			// change in the meantime keeps the banner hidden.
			new Thread(new Runnable() {
				public void run() {
				    mHandler.postDelayed(new Runnable() {
				      public void run() {
				    	  if (adState == AD_STATE_SHOW) {
			    			  layout_ad.setVisibility(View.VISIBLE);
			    		  }
				      }
				    }, TIME_TO_SHOW_AD);
				}
			}).start();
		}

		// Runs right away, before any delayed reveal fires; since the reveal requires SHOW, a
		// closed ad keeps the banner hidden.
		if (adState == AD_STATE_NOT_SHOW) {
			layout_ad.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (adView != null) {
			// Pausing the AdView while the activity is in the background; onResume calls resume on
			// the same view.
			adView.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adView != null) {
			// The AdView is destroyed here; adView may already be a BANNER replacement created by
			// the fallback.
			adView.destroy();
		}

		adState = AD_STATE_RELOAD; // onResume() で再び再開されたとき、Adバナー再描画するように-1
		
		// Each destroy, including the ones caused by finish() in the button and menu handlers,
		// calls both SettingManager starters, so leaving this screen always ends with them.
		SettingManager.autoUpdateStart(thisContext);
		SettingManager.autoOnTimeUpdateStart(thisContext);
	}
}
