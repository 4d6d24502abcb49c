/*
 * Runs a product search for the -query option and turns each returned item into display columns
 * and block sets. getRawInfo caps the row count, crawls the search URL and parses the reply. For
 * each item it fills basicInfo from the id, title and url plus getImage and getPrice, and it fills
 * entityBlocksRaw from getBlocks. Display columns are built only when not simulating.
 */
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Walmart extends App {
	/**
	 * Uses only the first image, and returns null when the list is absent or empty.
	 */
	private static String getImage(JSONObject entity) {
		JSONArray images = (JSONArray)entity.get("images");
		
		if (images == null || images.size() == 0) {
			return null;
		}
		
		JSONObject image = (JSONObject)images.get(0);
		
		return (String)image.get("url");
	}
	
	/**
	 * Reads prices.current.amount, and returns null if either level is missing.
	 */
	private static String getPrice(JSONObject entity) {
		JSONObject prices = (JSONObject)entity.get("prices");
		
		if (prices != null) {
			JSONObject current = (JSONObject)prices.get("current");
			
			if (current != null) {
				return (String)current.get("amount");
			}
		}
		
		return null;
	}
	
	/**
	 * Turns chosen product properties into "Label: value" strings in a sorted set, next to the
	 * entity's prefixed index marker.
	 */
	private static Set<String> getBlocks(int i, JSONObject entity) {
		Set<String> blocks = new TreeSet<String>();
		Object value;
		String k;
		blocks.add(Interaction.attachEntityPrefix(i));
		
		JSONObject props = (JSONObject)entity.get("properties");
		
		if (props == null) {
			return blocks;
		}
		
		for (Object q: props.keySet()) {
			k = (String)q;
			
			// Only categories_string and keys starting with "pcs_" are kept. Raw unit and raw data
			// keys are dropped, and every other key is skipped.
			if (k.equals("categories_string")) {
				k = "Category: ";
			} else if (k.startsWith("pcs_")) {
				if (k.equals("pcs_actual_color")) {
					k = "Color: ";
				} else if (k.endsWith("_raw_unit") || k.endsWith("_raw_data")) {
					continue;
				} else {
					// For example, "pcs_screen_size_text" loses "_text", then "s" is upper-cased
					// and the underscores become spaces, which gives "Screen size: ".
					if (k.endsWith("_text") || k.endsWith("_txt") || k.endsWith("_kstem") || k.endsWith("_raw")) {
						k = k.substring(0, k.lastIndexOf('_'));
					}
					
					k = k.substring(4, 5).toUpperCase() +
						k.substring(5).replace('_', ' ') +
						": "
					;
				}
			} else {
				continue;
			}
			
			value = props.get(q);
			// Each array element becomes its own block, and values that are neither strings nor
			// arrays add nothing.
			if (value instanceof String) {
				blocks.add(k + value);
		    } else if (value instanceof JSONArray) {
		    	for (Object val: (JSONArray)value) {
		    		blocks.add(k + (String)val);
		    	}
		    }
		}
		
		return blocks;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void getRawInfo() throws IOException {
		super.getRawInfo();
		
		JSONObject whole, response = null;
		JSONArray entities = null;
		String query = blanket.getOption("-query");
		
		if (query == null) {
			return;
		}
		
		String rows = blanket.getOption("-rows");
		int total;
		
		// A missing option or any value above 200 becomes 200.
		if (
			rows == null ||
			(total = Integer.parseInt(rows)) > 200
		) {
			total = 200;
		}
		if (total <= 0) {
			return;
		}
		
		String content = App.crawl("http://search.example/search?" +
					"query=" + URLEncoder.encode(query, "UTF-8") + "&" +
					"rows=" + Integer.toString(total) + "&" +
					"switches=search_item_field_pattern_based_deletion:off&" +
					"response_group=large"
				);
		
		// total is reset to the number of items actually returned, so a shorter list still
		// proceeds, while an empty or unparsable reply returns early.
		if ((whole = (JSONObject)JSONValue.parse(content)) != null &&
			(response = (JSONObject)whole.get("response")) != null &&
			(entities = (JSONArray)response.get("items")) != null &&
			(total = entities.size()) != 0
		) {
			nEntities = total;
			
			if (!simulate) {
				basicInfo = new ArrayList<List<String>>(5); // item_id, title, product_url, image, price
				for (int p = 0; p < 5; p++) {
					basicInfo.add(new ArrayList<String>(nEntities));
				}
			}
			
			entityBlocksRaw = new ArrayList<Set<String>>(nEntities);
		} else {
			return;
		}
		
		for (int i = 0; i < nEntities; i++) {
			JSONObject entity = (JSONObject)entities.get(i);
			
			if (!simulate) {
				basicInfo.get(0).add((String)entity.get("id"));
				basicInfo.get(1).add((String)entity.get("title"));
				basicInfo.get(2).add((String)entity.get("url"));
				basicInfo.get(3).add(getImage(entity));
				basicInfo.get(4).add(getPrice(entity));
			}
			
			entityBlocksRaw.add(getBlocks(i, entity));
		}
	}
	
	public Walmart(Blanket blanket) {
		super(blanket);
	}
}
