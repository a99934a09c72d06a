/*
 * Mutable holder for one coupon: texts, id, buy URL, flag, posted and end times in epoch
 * milliseconds, priority, purchase limit, sold count and a new marker. CouponAdapter reads all of
 * these when it binds a row.
 */
package com.prinevia.toy.GrouponChecker;

public class CouponStatus {
    private String msg1;
    private String msg2;
    private String coupon_id;
    private String url;
    /**
     * CouponAdapter gives 1, 2, -1 and -2 their own icons and rewrites 0 to 2 for high-priority
     * items.
     */
    private int flag;
    private long time;
    private long endtime;
    private int priority;
    /**
     * A purchase limit of 1 or less never produces the sold-out label.
     */
    private int max;
    private int sold;
    private boolean newFlag;
    
	public String getMsg1(){
		return msg1;
	}
	public void setMsg1(String value){
		this.msg1 = value;
	}
	
	public String getMsg2(){
		return msg2;
	}
	public void setMsg2(String value){
		this.msg2 = value;
	}
	
    public String getCouponId(){
    	return this.coupon_id;
    }
    public void setCouponId(String coupon_id){
    	this.coupon_id = coupon_id;
    }
    
    public String getURL(){
    	return this.url;    	
    }
    public void setURL(String url){
    	this.url = url;    	
    }
    
    public int getFlag(){
    	return this.flag;
    }
    public void setFlag(int flag){
    	this.flag = flag;    	
    }
    
    public long getTime(){
        return this.time;    	
    }
	public void setTime(long time){
		this.time = time;	
	}
	public long getEndtime(){
        return this.endtime;    	
    }
	public void setEndtime(long time){
		this.endtime = time;	
	}
	public int getPriority(){
		return this.priority;
	}
	public void setPriority(int priority){
		this.priority = priority;
	}
	public int getMax(){
		return this.max;
	}
	public void setMax(int max){
		this.max = max;
	}
	public int getSold(){
		return this.sold;
	}
	public void setSold(int sold){
		this.sold = sold;
	}
	public boolean getNewFlag(){
		return this.newFlag;
	}
	public void setNewFlag(boolean newFlag){
		this.newFlag = newFlag;
	}
}
