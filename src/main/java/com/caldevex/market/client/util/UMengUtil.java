/*
 * Reports usage events to MobclickAgent, each built either as a string map or as a single label.
 * Empty or null arguments are left out of the map, and some events add the current network type.
 * Methods without a Context argument use the static sContext, which must be set before they are
 * called, and so must getNetType.
 */
package com.caldevex.market.client.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UMengUtil {
    
    /**
     * 9999 matches no ConnectivityManager type, so having no connected network turns into OTHER in
     * getNetType.
     */
    private static int getConnectedType (){
        ConnectivityManager connMgr = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo(); 
        int connType = 9999;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            connType = activeNetwork.getType();
        }
        return connType;
    }
    
    private static  String getNetType(){
        int type = getConnectedType();
        if (type == ConnectivityManager.TYPE_MOBILE) {
            return "MOBILE";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else if (type == ConnectivityManager.TYPE_ETHERNET) {
            return "ETHERNET";
        } else if (type == ConnectivityManager.TYPE_BLUETOOTH) {
            return "BLUETOOTH";
        } else if (type == ConnectivityManager.TYPE_WIMAX) {
            return "WIMAX";
        } else {
            return "OTHER";
        }
    }
    
    
    /**
     * For example, with softname and pkgname set, url empty and version null, the map holds only
     * softname, pkgname and net_type.
     */
    public static void downloadSoft(Context ctx,  String softname, String pkgname,String url, String version) {
      HashMap<String, String> event = new HashMap<String, String>();
      if(!TextUtils.isEmpty(softname))
        event.put("softname", softname);
      if(!TextUtils.isEmpty(pkgname))
        event.put("pkgname", pkgname);
      if(!TextUtils.isEmpty(url))
        event.put("url", url);
      if(!TextUtils.isEmpty(version))
        event.put("version", version);
      event.put("net_type",getNetType());
      MobclickAgent.onEvent(ctx, "download", event);
  }
    
    public static void pushToAppDetail( String softname, String pkgname, String version) {
      HashMap<String, String> event = new HashMap<String, String>();
      if(!TextUtils.isEmpty(softname))
        event.put("softname", softname);
      if(!TextUtils.isEmpty(pkgname))
        event.put("pkgname", pkgname);
      if(!TextUtils.isEmpty(version))
        event.put("version", version);

      MobclickAgent.onEvent(sContext, "push_click", event);
  }
    
    public static void pushToDownload( String softname, String pkgname, String version) {
      HashMap<String, String> event = new HashMap<String, String>();
      if(!TextUtils.isEmpty(softname))
        event.put("softname", softname);
      if(!TextUtils.isEmpty(pkgname))
        event.put("pkgname", pkgname);
      if(!TextUtils.isEmpty(version))
        event.put("version", version);

      MobclickAgent.onEvent(sContext, "push_install", event);
  }
    
    public static void installSoft(Context ctx,  String softname, String pkgname,String version) {
        HashMap<String, String> event = new HashMap<String, String>();
        if(!TextUtils.isEmpty(softname))
          event.put("softname", softname);
        if(!TextUtils.isEmpty(pkgname))
          event.put("pkgname", pkgname);
        if(!TextUtils.isEmpty(version))
          event.put("version", version);

        MobclickAgent.onEvent(ctx, "install", event);
    }
	
	 /**
	  * AppInstaller sends this before installing: rooted is 1 before a root pm install and 0
	  * before it falls back to the system installer. isRoot is unboxed, so it must not be null.
	  */
	 public static void installByRoot(String path,String pkg,Boolean isRoot) {
	        HashMap<String, String> event = new HashMap<String, String>();
	        if(!TextUtils.isEmpty(path))
	          event.put("path", path);
	        if(!TextUtils.isEmpty(pkg))
	          event.put("pkgname", pkg);
	        if(isRoot)
	        	event.put("rooted", "1");
	        else
	        	event.put("rooted", "0");
	        
	        MobclickAgent.onEvent(sContext, "installbyroot", event);
	    }
    

    public static void updateSoft(Context ctx, String softname, String pkgname,String version) {
        HashMap<String, String> event = new HashMap<String, String>();
        if(!TextUtils.isEmpty(softname))
          event.put("softname", softname);
        if(!TextUtils.isEmpty(pkgname))
          event.put("pkgname", pkgname);
        if(!TextUtils.isEmpty(version))
          event.put("version", version);

        MobclickAgent.onEvent(ctx, "update", event);
    }
    
    public static void uninstallSoft(Context ctx, String softname, String pkgname,String version) {
        HashMap<String, String> event = new HashMap<String, String>();
        if(!TextUtils.isEmpty(softname))
          event.put("softname", softname);
        if(!TextUtils.isEmpty(pkgname))
          event.put("pkgname", pkgname);
        if(!TextUtils.isEmpty(version))
          event.put("version", version);

        MobclickAgent.onEvent(ctx, "uninstall", event);
    }
    
    /**
     * These send the string as the event label rather than as a map.
     */
    public static void enterpage(Context ctx, String pagename) {
        MobclickAgent.onEvent(ctx, "enterpage", pagename);
    }
    
    public static void leavepage(Context ctx, String pagename) {
        MobclickAgent.onEvent(ctx, "leavepage", pagename);
    }
    
    public static void click(String btnName) {
        MobclickAgent.onEvent(sContext, "click", btnName);
    }
    
    public static void search(Context ctx, String key) {
      MobclickAgent.onEvent(ctx, "search", key);
    }

    public static void pai(String content) {
        MobclickAgent.onEvent(sContext, "pai", content);
    }
    
    /**
     * url is stored even when it is empty, unlike the fields of the other events.
     */
    public static void requestUrl(String request){
        HashMap<String, String> event = new HashMap<String, String>();
        event.put("url", request);
        event.put("net_type",getNetType());
        MobclickAgent.onEvent(sContext, "request_url",event );
    }
    
    /**
     * Public and static so that callers can set it; every method without a Context argument reads
     * it.
     */
    public static Context sContext;

}
