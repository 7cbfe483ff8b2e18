/*
 * Holds a named topic with its poster and an array of subject ids, built from JSON by parse; setId
 * lets a caller replace the parsed id afterwards.
 */
package com.fenrerex.assistant.video.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic implements Serializable {
	private long id;
	private String name;
	private String desc;
	private String poster;
	private long[] subjects;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	
	public String getPoster() {
		return poster;
	}
	
	public long[] getSubjects() {
		return subjects;
	}
	
	public static Topic parse(JSONObject data) {
		// Null input gives null; missing name or desc become empty strings, a missing poster null.
		Topic topic = null;
		if (data != null) {
			topic = new Topic();
			topic.id = data.optLong("id");
			topic.name = data.optString("name");
			topic.desc = data.optString("desc");
			topic.poster = data.optString("poster", null);
			
			// Ids come from the key "subject"; an absent array leaves subjects null, an empty one
			// gives a zero-length array, and elements that cannot be read as numbers become 0.
			JSONArray subjects = data.optJSONArray("subject");
			if (subjects != null) {
				int N = subjects.length();
				topic.subjects = new long[N];
				for (int i=0; i<N; i++) {
					topic.subjects[i] = subjects.optLong(i);
				}
			} else {
				topic.subjects = null;
			}
		}
		return topic;
	}
}
