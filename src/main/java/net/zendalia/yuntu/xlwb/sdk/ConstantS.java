/*
 * Shared constants for Weibo authorization: the names of OAuth request parameters, the redirect
 * URL, the requested permission scope and the app key.
 */
package net.zendalia.yuntu.xlwb.sdk;

public interface ConstantS {
	
	String CLIENT_ID  = "client_id";
	String REDIRECT_URL  = "http://yuntu.example";
	String PACKAGE_NAME  = "packagename";
	String KEY_HASH = "key_hash";
    String DISPLAY = "display";	
	String RESPONSE_TYPE = "response_type";
	/**
	 * The scope is a single comma-separated string of permissions.
	 */
	String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+"friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+"follow_app_official_microblog";
	String USER_REDIRECT_URL = "redirect_uri";
	String USER_SCOPE = "scope";
	
	String APP_KEY = "YOUR_WEIBO_APP_KEY";
}
