/*
 * Builds a facebook4j client configuration with OAuth credentials, SSL and JSON storage, then
 * fetches posts and post comments for one fixed path and prints each response list to standard
 * output; any exception is caught and its stack trace printed.
 */
package main;

import facebook4j.Comment;
import facebook4j.FacebookFactory;
import facebook4j.Post;
import facebook4j.ResponseList;
import facebook4j.conf.Configuration;
import facebook4j.conf.ConfigurationBuilder;

import java.io.File;
import java.util.Properties;

public class Facebook {
	
	public static void main(String[] args) throws Exception {
		Properties Settings = new Properties();	
		ConfigurationBuilder confBuilder;
		
		try {
			
			String homeDir = (Facebook.class.getResource("Facebook.class")).getPath();
			homeDir = homeDir.replaceFirst("file:", "");
			if(homeDir.contains(File.separator + "lib" + File.separator)) {
				homeDir = homeDir.replaceFirst(File.separator + "lib" + File.separator +".+", "") + File.separator + "conf" + File.separator;
			}
			if(homeDir.contains(File.separator + "classes" + File.separator)) {
				homeDir = homeDir.replaceFirst(File.separator + "classes" + File.separator +".+", "") + File.separator + "conf" + File.separator;
			}
			confBuilder = new ConfigurationBuilder();
			confBuilder.setDebugEnabled(true);
			confBuilder.setOAuthAppId("YOUR_APP_ID");
			confBuilder.setOAuthAppSecret("YOUR_APP_SECRET");
			confBuilder.setOAuthAccessToken("YOUR_ACCESS_TOKEN");
			confBuilder.setOAuthPermissions("email,publish_stream, id, name, first_name, last_name, generic");
			confBuilder.setUseSSL(true);
			confBuilder.setJSONStoreEnabled(true);
			// build() turns the settings made on the builder above into the Configuration that the
			// factory uses to create the client.
			Configuration configuration = confBuilder.build();
	
			FacebookFactory ff = new FacebookFactory(configuration);
			facebook4j.Facebook facebook = ff.getInstance();

	        // Each call goes through the configured client, and printing relies on the
	        // ResponseList's toString.
	        ResponseList<Post> posts = facebook.getPosts("/martrovereto");
	        System.out.println(posts);
	        System.out.println("PostComments: ");
	        // The same path string is passed here as to getPosts, so comments are requested for it
	        // rather than for a post id taken from the posts list.
	        ResponseList<Comment> comments = facebook.getPostComments("/martrovereto");
            System.out.println(comments);
		} 
		catch (Exception e) {e.printStackTrace(); }}}
