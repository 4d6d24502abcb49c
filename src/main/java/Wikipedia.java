/*
 * Builds entities from a Wikipedia search for the -query option in two steps. getSearchInfo
 * records titles, snippets and each title's rank. getCatInfo then reruns the search as a
 * generator, collects page URLs and category names, and files them by rank into urls and
 * entityBlocksRaw. getRawInfo runs the two steps in that order and finally joins titles, urls and
 * snippets into basicInfo.
 */
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Wikipedia extends App {
	/**
	 * These are parallel lists indexed by search rank. titleRanks maps each title to that rank, so
	 * category pages, which come back keyed by page rather than in rank order, land in the right
	 * slot.
	 */
	private List<String> titles, snippets, urls;
	private Map<String, Integer> titleRanks;
	
	@SuppressWarnings("unchecked")
	private void getSearchInfo(String encodedQuery) throws IOException {
		JSONObject searchWhole, searchResponse = null;
		JSONArray searchEntities = null;
		String rows = blanket.getOption("-rows");
		int total;
		
		// A missing option or any value above 50 becomes 50.
		if (rows == null || (total = Integer.parseInt(rows)) > 50) {
			total = 50;
		}
		if (total <= 0) {
			return;
		}
		
		String searchStr = App.crawl("http://en.wikipedia.org/w/api.php?" +
				"action=query&list=search&" +
				"srsearch=" + encodedQuery + "&" +
				"srprop=snippet&" +
				"srlimit=" + Integer.toString(total) + "&" +
				"format=json"
			);
		
		if ((searchWhole = (JSONObject)JSONValue.parse(searchStr)) != null &&
			(searchResponse = (JSONObject)searchWhole.get("query")) != null &&
			(searchEntities = (JSONArray)searchResponse.get("search")) != null &&
			(total = searchEntities.size()) != 0
		) {
			nEntities = total;
			
			if (!simulate) {
				titles = new ArrayList<String>(nEntities);
				snippets = new ArrayList<String>(nEntities);
			}
			
			titleRanks = new TreeMap<String, Integer>();
		} else {
			return;
		}
		
		for (int i = 0; i < nEntities; i++) {
			JSONObject entity = (JSONObject)searchEntities.get(i);
			String title = (String)entity.get("title");
			
			if (!simulate) {
				titles.add(title);
				snippets.add((String)entity.get("snippet"));
			}
			
			// If a title appears twice, it keeps the later rank.
			if (title != null) {
				titleRanks.put(title, i);
			}
		}
	}
	
	/**
	 * Returns true when the category name contains "articles" or "Articles".
	 */
	private static boolean shouldIgnore(String cat) {
		String blacks[] = {
			"articles",
			"Articles"
		};
		
		for (String black: blacks) {
			if (cat.contains(black)) {
				return true;
			}
		}
		
		return false;
	}

	@SuppressWarnings("unchecked")
	private void getCatInfo(String encodedQuery) throws IOException {
		String catStr, catContent, clcontinue, cont;
		JSONObject catWhole, catResponse, contWhole;
		JSONArray allCats;
		JSONObject catEntities;
		String title, cat;
		Integer i;
		Set<String> cats, t;
		
		if (!simulate) {
			// The list is filled with nulls first so urls.set(i, ...) can place each URL by rank
			// in any order. Entities that are never matched keep null.
			urls = new ArrayList<String>(Collections.nCopies(nEntities, null));
		}
		
		entityBlocksRaw = new ArrayList<Set<String>>(nEntities);
		for (int j = 0; j < nEntities; j++) {
			t = new TreeSet<String>();
			t.add(Interaction.attachEntityPrefix(j));
			entityBlocksRaw.add(t);
		}	
		
		// Keep requesting while the API reports more categories to continue with
		for (clcontinue = null, cont = null; ; clcontinue = (String)contWhole.get("clcontinue"), cont = (String)contWhole.get("continue")) {
			catStr = "continue=";
			if (clcontinue != null) {
				catStr += cont + "&" +
						"clcontinue=" + URLEncoder.encode(clcontinue, "UTF-8");
			}
			
			catContent = App.crawl("http://en.wikipedia.org/w/api.php?" +
					"action=query&prop=categories|info&cllimit=max&inprop=url&" +
					"generator=search&gsrsearch=" + encodedQuery + "&" +
					"gsrlimit=" + Integer.toString(nEntities) + "&" +
					catStr + "&" +
					"format=json"
				);
			
			if ((catWhole = (JSONObject)JSONValue.parse(catContent)) == null ||
				(catResponse = (JSONObject)catWhole.get("query")) == null ||
				(catEntities = (JSONObject)catResponse.get("pages")) == null
			) {
				break;
			}
			
			for (Object o: catEntities.values()) {
				JSONObject entity = (JSONObject)o;
				
				title = (String)entity.get("title");
				
				// Pages whose title was not among the first search results are ignored.
				if (title == null || (i = titleRanks.get(title)) == null) {
					continue;
				}
				
				// URLs are recorded on the first pass only, while continuation passes just add
				// categories to the same sets.
				if (!simulate && clcontinue == null) { 
					urls.set(i, (String)entity.get("fullurl"));
				}
				
				if ((allCats = (JSONArray)entity.get("categories")) == null) {
					continue;
				}
				
				cats = entityBlocksRaw.get(i);
				for (Object q: allCats) {
					JSONObject catObj = (JSONObject)q;
					cat = (String)catObj.get("title");
					
					if (cat != null &&
						cat.startsWith("Category:") &&
						!shouldIgnore(cat)
					) {
						// Strips the 9-character "Category:" prefix, so "Category:Physics" becomes
						// "Physics".
						cats.add(cat.substring(9));
					}
				}
			}
			
			if ((contWhole = (JSONObject)catWhole.get("continue")) == null || (clcontinue = (String)contWhole.get("clcontinue")) == null) {
				break;
			}
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void getRawInfo() throws IOException {
		super.getRawInfo();
		
		String query = blanket.getOption("-query"), encodedQuery;
		
		if (query == null) {
			return;
		}
		
		encodedQuery = URLEncoder.encode(query, "UTF-8");
		
		// This must run first, because it sets nEntities and titleRanks, which getCatInfo uses to
		// size its lists and place results.
		getSearchInfo(encodedQuery);
		
		if (nEntities == 0) {
			return;
		}
		
		getCatInfo(encodedQuery);
		
		if (!simulate) {
			// The order is title, url, snippet, and the lists are attached directly rather than
			// copied.
			basicInfo = new ArrayList<List<String>>(3); // title, url, snippet
			basicInfo.add(titles);
			basicInfo.add(urls);
			basicInfo.add(snippets);
		}
	}
	
	public Wikipedia(Blanket blanket) {
		super(blanket);
	}
}
