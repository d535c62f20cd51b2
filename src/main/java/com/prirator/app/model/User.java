/*
 * Holds one player's id, name, score, avatar and country and converts it to and from server JSON.
 * toJSON writes the keys userId, name, score, avatar and country, and parseJSONAsUser reads the
 * same keys back. parseJSONAsUsers builds an ordered list from a response whose users sit under
 * numeric keys beside bookkeeping entries.
 */
package com.prirator.app.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements  Serializable  {

	
	/**
	 * Stored as long, but every constructor takes an int, so ids set here stay within int range.
	 */
	private long id;
	private String name;
	private String avatar;
	private int score;
	/**
	 * Defaults to empty, but the five-argument constructor can set null, which toJSON then leaves
	 * out.
	 */
	private String country = "";
	
	/**
	 * Shared placeholder with id 0 and score -1; its setters can still change it for everyone
	 * holding it.
	 */
	public static final User Unknown = new User(0, "Unknown");

	
	
	public User(int id, String name, int score, String avatar, String country)
	{
		this.id = id;
		this.name = name;
		this.score = score;
		this.avatar = avatar;
		this.country = country;
	}

	public long getId() {
		return id;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getScore() {
		return score;
	}
	
	public String getCountry() { return country;}
	public void setCountry(String country) {this.country = country;}


	/**
	 * Groups digits in threes with the default locale's separator, e.g. 1234567 becomes
	 * "1,234,567" in an English locale.
	 */
	public String getFormattedScore()
	{
		DecimalFormat df = new DecimalFormat();
		df.setGroupingSize(3);
		return df.format(getScore());
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public User(int id, String name)
	{
		// -1 marks an unset score; avatar stays null and country becomes empty.
		this(id,  name,  -1, null);
	}

	
	public User(int id, String name, int score)
	{
		this(id,  name,  score, null);
	}
	
	public User(int id, String name, int score, String avatar)
	{
		this(id, name, score, avatar, "");

	}

	
	
	public JSONObject toJSON() throws JSONException
	{
		JSONObject jObject  = new JSONObject();
		
		jObject.put("userId", getId());
		jObject.put("name", getName());
		jObject.put("score", getScore());
		if(avatar != null)
			jObject.put("avatar", getAvatar());
		if(country != null)
			jObject.put("country", country);
	    
	    
	    return jObject;
	}
	
	public static User parseJSONAsUser(JSONObject json) throws JSONException
	{
		// getInt and getString throw JSONException when userId or name is missing; avatar, score
		// and country are optional and keep the constructor defaults.
		User user = new User(json.getInt("userId"), json.getString("name"));
		if(json.has("avatar"))
			user.setAvatar(json.getString("avatar"));
		if(json.has("score"))
			user.setScore(json.getInt("score"));
		if(json.has("country"))
			user.setCountry(json.getString("country"));
		return user;
	}
	
	public static ArrayList<User> parseJSONAsUsers(JSONObject jResponse) throws JSONException
	{
		
		ArrayList<User> users = new ArrayList<User>();
		int count = jResponse.getInt("count");
		
		// A count of 0 returns an empty list and leaves the response untouched.
		if(count != 0)
		{
			// Strips the bookkeeping keys from the caller's object so only user entries remain;
			// the passed object is changed.
			jResponse.remove("count");
			jResponse.remove("code");
			if(jResponse.has("userRank"))
				jResponse.remove("userRank");
			

			Iterator<String> it = jResponse.keys();

			ArrayList<Integer> sortedKeys = new ArrayList<Integer>();
			
			while (it.hasNext()) {
				try
				{
					// Keys that are not integers are skipped instead of failing the parse.
					sortedKeys.add(Integer.parseInt(it.next()));
				}
				catch(NumberFormatException e)
				{
					
				}
			    
			}
			
			
			// Sorting as integers keeps "10" after "2", which a string sort would not.
			Collections.sort(sortedKeys);
			
			for(Integer key : sortedKeys)
			{
				JSONObject jUser = jResponse.getJSONObject(key.toString());
				User user = parseJSONAsUser(jUser);
				users.add(user);
			}
			
			
		}
		
		return users;
	}

	
	
}
