/*
 * Fetches a most-viewed feed and turns its first N entries into display columns and block sets.
 * getRawInfo sizes N from -rows, then crawls and parses the feed. For each entry it fills
 * basicInfo through getImage and entityBlocksRaw through getBlocks. basicInfo is built only when
 * not simulating, but entityBlocksRaw is always built.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Times extends App {
	/**
	 * Returns the url of the first "Normal" format metadata entry, taken from the first
	 * image/photo media that has one. It returns null when nothing matches or when "media" is
	 * absent or not an array.
	 */
	private static String getImage(JSONObject entity) {
		Object medias = entity.get("media");
		
		if (medias == null || !(medias instanceof JSONArray)) {
			return null;
		}
		
		String type, subtype, format, imageUrl;
		JSONArray metas;
		
		for (Object o: (JSONArray)medias) {
			JSONObject media = (JSONObject)o;
			
			if ((type = (String)media.get("type")) != null &&
				type.equals("image") &&
				(subtype = (String)media.get("subtype")) != null &&
				subtype.equals("photo")
			) {
				if ((metas = (JSONArray)media.get("media-metadata")) == null) {
					continue;
				}
				
				for (Object item: metas) {
					JSONObject meta = (JSONObject)item;
					
					if ((format = (String)meta.get("format")) != null &&
						format.equals("Normal") &&
						(imageUrl = (String)meta.get("url")) != null
					) {
						return imageUrl;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a sorted set of the entity's prefixed index marker plus each semicolon-separated
	 * keyword, trimmed. For example, "Politics; Elections" adds "Elections" and "Politics", and a
	 * repeated keyword collapses to one entry.
	 */
	private static Set<String> getBlocks(int i, JSONObject entity) {
		Set<String> blocks = new TreeSet<String>();
		blocks.add(Interaction.attachEntityPrefix(i));
		
		String blocksStr = (String)entity.get("adx_keywords");
		if (blocksStr == null || blocksStr.isEmpty()) {
			return blocks;
		}
		
		for (String block: blocksStr.split(";")) {
			block = block.trim();
			blocks.add(block);
		}
		
		return blocks;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void getRawInfo() throws IOException {
		super.getRawInfo();
		
		JSONObject whole;
		JSONArray entities;
		String rows = blanket.getOption("-rows");
		int total;
		
		// A missing option or any value above 20 becomes 20, and a non-numeric value makes
		// parseInt throw.
		if (rows == null || (total = Integer.parseInt(rows)) > 20) {
			total = 20;
		}
		if (total <= 0) {
			return;
		}
		
		String content = App.crawl("http://api.nytimes.com/svc/mostpopular/v2/" + "mostviewed/all-sections/1.json?offset=0&api-key=YOUR_API_KEY");
		
		// If the feed has fewer results than requested, nothing is recorded and nEntities is left
		// unset.
		if ((whole = (JSONObject)JSONValue.parse(content)) == null ||
			(entities = (JSONArray)whole.get("results")) == null ||
			entities.size() < total
		) {
			return;
		}
		nEntities = total;
		
		if (!simulate) {
			// The lists are column-major: position i in each of the four lists belongs to entity
			// i.
			basicInfo = new ArrayList<List<String>>(4); // title, url, abstract, image
			for (int p = 0; p < 4; p++) {
				basicInfo.add(new ArrayList<String>(nEntities));
			}
		}
		
		entityBlocksRaw = new ArrayList<Set<String>>(nEntities);
		
		for (int i = 0; i < nEntities; i++) {
			JSONObject entity = (JSONObject)entities.get(i);
			
			if (!simulate) {
				basicInfo.get(0).add((String)entity.get("title"));
				basicInfo.get(1).add((String)entity.get("url"));
				basicInfo.get(2).add((String)entity.get("abstract"));
				basicInfo.get(3).add(getImage(entity));
			}
			
			entityBlocksRaw.add(getBlocks(i, entity));
		}
	}
	
	public Times(Blanket blanket) {
		super(blanket);
	}
}
