/*
 * Binds each CouponStatus to a coupon_row view, choosing its status label, color, new-item line
 * and icon from sold count, minutes left, posted time, priority and flag. getView reads items by
 * position and writes flag 2 back into an item whose flag is 0 and whose priority reaches
 * HOT_VALUE. Each row's click listener opens WebViewer with that coupon's URL, id, texts and time.
 */
package com.prinevia.toy.GrouponChecker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CouponAdapter extends ArrayAdapter {

    private static final String TAG = "GrouponChecker";
    private static final boolean DEBUG = BuildConfig.DEBUG;
    private static final String COUPON_ID = "cid";
    private static final String COUPON_URL = "buy_url";
	/**
	 * The same list object handed to the superclass; getView indexes it directly by position.
	 */
	private ArrayList items;
	private LayoutInflater inflater;
	
	// max人気のしきい値
	static final int HOT_HOT_HOT_SOLD_VALUE = 2000; 
	// 大人気のしきい値
	static final int HOT_HOT_SOLD_VALUE = 1000; 
	// 人気のしきい値 
	static final int HOT_SOLD_VALUE = 200; 
	// 注目するほどおすすめ度のしきい値
	static final int HOT_VALUE = 43;
	// endtime (残り時間) のしきい値 (分)
	static final long ENDTIME_VALUE = 180; 
	
	public CouponAdapter(Context context, int textViewResourceId, ArrayList items) {
		super(context, textViewResourceId, items);
		this.items = items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.coupon_row, null);
		}
		final CouponStatus item = (CouponStatus)items.get(position);  
		// These are reset on every call so that a recycled row does not keep the previous item's
		// hot or ended state.
		boolean hotFlag = false;
		boolean showOldIconFlag = false;
		if (item != null){    
			TextView titleText = (TextView)view.findViewById(R.id.toptext);
			titleText.setTypeface(Typeface.DEFAULT_BOLD);  
			TextView text = (TextView)view.findViewById(R.id.bottomtext);   
			TextView timeText = (TextView)view.findViewById(R.id.timeText);
			if (titleText != null) {
				titleText.setText(item.getMsg1());		// 表示タイトルの設定
			}
			if(text != null) {    
				text.setText(item.getMsg2());    // 表示テキストの設定
			}
			long endtime = item.getEndtime();
			int priority = item.getPriority();
			if (priority >= HOT_VALUE) {
				hotFlag = true;
			}
			int max_pur = item.getMax();
			int sold_pur = item.getSold();
			// 新着フラグ
			boolean newFlag = item.getNewFlag();
			boolean isSold = false;
			boolean isEndTime = false;
			ImageView lineView = (ImageView)view.findViewById(R.id.lineView);
			if (newFlag) {
				lineView.setVisibility(View.VISIBLE);
			} else {
				lineView.setVisibility(View.INVISIBLE);
			}
			if (sold_pur >= HOT_SOLD_VALUE){
				isSold = true;
			}
			
			// Adds one minute to the milliseconds left, then converts to whole minutes by integer
			// division. A deal 30 seconds from its end gives 90000 ms and tt 1, and tt only
			// reaches 0 once the end time has passed.
			long tt = endtime + 60 * 1000 - System.currentTimeMillis() ;
			// 分に変換
			tt = tt / 60 / 1000 ;
			// Only positive end times count; with endtime 0, a sold row keeps its popularity label
			// and any other row falls back to the posted-time display.
			if (tt < ENDTIME_VALUE && endtime > 0){
				isEndTime = true;
			}
			// From 200 sold the label starts as 人気！ and is replaced by the higher tiers: 1500 sold
			// shows 大人気！ and 2500 shows 超人気!!.
			if (isSold){
				timeText.setText("人気！");
				timeText.setTextColor(Color.BLUE);
				if (sold_pur >= HOT_HOT_HOT_SOLD_VALUE){
					timeText.setText("超人気!!");
					timeText.setTextColor(Color.BLUE);
				}else if (sold_pur >= HOT_HOT_SOLD_VALUE){
					timeText.setText("大人気！");
					timeText.setTextColor(Color.BLUE);
				}
				
				// A limit of 0 or 1 never counts as sold out; sold out takes precedence over the
				// countdown and dims the row like an ended deal.
				if (max_pur > 1 && sold_pur >= max_pur){
					showOldIconFlag = true;
					timeText.setText("【売切】");		
					timeText.setTextColor(Color.DKGRAY);
					lineView.setVisibility(View.INVISIBLE);
				}else{
					// With 59 to 179 minutes left, a popular row keeps its popularity label.
					if (isEndTime){
						if (tt < 1 ){
							showOldIconFlag = true;
							timeText.setText("【終了】");		
							timeText.setTextColor(Color.DKGRAY);
							lineView.setVisibility(View.INVISIBLE);
						}else if (tt < 10 ){	// 9分まで
							timeText.setText("残" + tt + "分!");		
							timeText.setTextColor(Color.BLUE);
						}else if (tt < 59 ){	// 58分まで
							timeText.setText("残" + tt + "分");							
							timeText.setTextColor(Color.BLUE);
						}
					}	
				}
			}else{
				// Rows under 200 sold show rounded-down hours from 60 minutes up (150 minutes
				// gives 残2時間), minutes below that, and the ended label at 0 or less.
				if (isEndTime){
					if (tt > 0){
						if ( tt >= 60 ){    // 60分以上の時は残時間を表記
							timeText.setText("残" + (tt / 60) + "時間");
							timeText.setTextColor(Color.BLUE);
							if (tt < 120){
								timeText.setTextColor(Color.BLUE);
							}
						}else if (tt > 9){	// 10～59分
							timeText.setText("残" + tt + "分" );
							timeText.setTextColor(Color.BLUE);
						}else{ 
							timeText.setText("残" + tt + "分!" );
							timeText.setTextColor(Color.BLUE);
						}
					}else{ 
						showOldIconFlag = true;
						timeText.setText("【終了】" );
						timeText.setTextColor(Color.DKGRAY);
						lineView.setVisibility(View.INVISIBLE);
					}
				}else{
			    // 現在時刻と日付が違い、4時間以上経過している場合は「日付」表示に切り替え
				Date d = new Date(item.getTime());
				Date dToday = new Date(System.currentTimeMillis());
				SimpleDateFormat sdf;
				// Switches to a month/day label only when the day of month differs and at least
				// four hours have passed; k:mm prints hours 1 to 24.
				if (dToday.getDate() != d.getDate() && ( System.currentTimeMillis() - item.getTime() ) >= 1000 * 60 * 60 * 4){
	                sdf = new SimpleDateFormat("M/dd");
				}else{
					sdf = new SimpleDateFormat("k:mm");
				}
				timeText.setText(sdf.format(d));
				if ( System.currentTimeMillis() - item.getTime() < 1000 * 60 * 60 * 4 ){
					timeText.setTextColor(Color.BLUE);
				}else{
					timeText.setTextColor(Color.DKGRAY);
				}
				}
				
			}
	        
			ImageView iconView = (ImageView)view.findViewById(R.id.iconView);
			
			int flag = item.getFlag();
			// おすすめ度が高ければ注目フラグにする
			if (flag == 0 && hotFlag == true){
				flag = 2;
				item.setFlag(flag);
			}
				
			// Flags -1 and -2 always get the old icon; for every other flag a sold-out or ended
			// row also gets it, and otherwise the icon depends on the flag.
			switch(flag){
				case 1:
					if (showOldIconFlag ){
						iconView.setImageResource(R.drawable.old_icon);
					}else{
						iconView.setImageResource(R.drawable.icon);
					}
					break;
				case 2:
					if (showOldIconFlag ){
					   iconView.setImageResource(R.drawable.old_icon);
					}else{
					   iconView.setImageResource(R.drawable.hot_icon);
					}
					break;
				case -1:
				case -2:
					iconView.setImageResource(R.drawable.old_icon);
					break;
				default:
					if (showOldIconFlag ){
						iconView.setImageResource(R.drawable.old_icon);
					}else{
						iconView.setImageResource(R.drawable.normal_icon);
					}
					break;
					
			}
		}
		// A new listener is attached on every bind, so a recycled row opens the item it currently
		// shows.
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){	
				// 次画面の起動
				Intent intent = new Intent(v.getContext(), WebViewer.class);
				intent.putExtra(COUPON_URL, item.getURL());
				intent.putExtra(COUPON_ID, item.getCouponId());
				intent.putExtra("msg1", item.getMsg1());
				intent.putExtra("msg2", item.getMsg2());
				intent.putExtra("time", item.getTime());
				intent.setType(item.getCouponId());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
			}				

		});
	
	return view ;
  	}
}
