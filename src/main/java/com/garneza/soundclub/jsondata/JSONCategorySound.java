/*
 * Walks a JSON array of category objects, each with an integer "category" and a "list" of sound
 * objects. It reads each category and passes every list element to JSONSound.parseData, which
 * copies the id, title, thumb and src strings into a new JSONSound. One overload first parses raw
 * text with Gson's JsonParser; the other starts from an already parsed JsonArray and runs the same
 * loop.
 */
package com.garneza.soundclub.jsondata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JSONCategorySound {
	public int category;
	public JsonArray list;

	public static void parseData(String json) {
		// Null or empty text returns before the parser runs; a root that is not an array makes
		// getAsJsonArray throw.
		if (json == null || json.equalsIgnoreCase("")) {
			return;
		} else {
			JsonParser parser = new JsonParser();
			JsonArray array = parser.parse(json).getAsJsonArray();

			int listlength = array.size();
			for (int i=0; i<listlength; i++) {
				JsonObject obj = (JsonObject) array.get(i);
				obj.get("category").getAsInt();
				JsonArray list = obj.getAsJsonArray("list");
				for (int j=0; j<list.size(); j++) {
					new JSONSound().parseData(list.get(j).getAsJsonObject());
				}
			}
		}
	}

	public static void parseData(JsonArray array) {
		if (array == null || array.size() == 0) {
			return;
		} else {
			int listlength = array.size();
			for (int i=0; i<listlength; i++) {
				JsonObject obj = (JsonObject) array.get(i);
				obj.get("category").getAsInt();
				JsonArray list = obj.getAsJsonArray("list");
				for (int j=0; j<list.size(); j++) {
					new JSONSound().parseData(list.get(j).getAsJsonObject());
				}
			}
		}
	}

	static class JSONSound {
		public String id;
		public String title;
		public String thumb;
		public String src;

		void parseData(JsonObject obj) {
			if (obj == null) {
				return;
			} else {
				id= obj.get("id").getAsString();
				title= obj.get("title").getAsString();
				thumb = obj.get("thumb").getAsString();
				src = obj.get("src").getAsString();
			}
		}
	}
}
