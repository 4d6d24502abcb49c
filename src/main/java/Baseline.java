/*
 * Keeps the browsing state for narrowing a list of numbered entities by tags: the current entity
 * list, the tags ranked by how many current entities carry them, and a pin holding both page
 * starts and the lap whose files hold those lists. Each lap is a separate run, so state goes to
 * per-lap text files under sessionPath and is read back on the next lap. recallPin reads the
 * previous lap's pin, and its version then names the lap whose files recallEntities and recallTags
 * load. Scrolling moves a fixed-size page over each list and wraps at both ends, and subclasses
 * combine these steps in the empty hooks that initialLap, subsequentLaps and simulate call.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Baseline extends Interaction {

    private static final String entitiesSuffix = "-entities.txt";
    private static final String tagsSuffix = "-tags.txt";
    private static final String pinFileSuffix = "-pin.txt";

    /**
     * Values of the selected option that mean scrolling instead of picking a tag; Duplex reads any
     * other value as a position in the shown tag page.
     */
    protected static final int entityScrollUp = 101;
    protected static final int entityScrollDown = entityScrollUp + 2;

    protected static final int tagScrollUp = 107;
    protected static final int tagScrollDown = tagScrollUp + 2;

    /**
     * Page sizes, read from -entity-cap (default 1) and -tag-cap (default 4); scrolling up takes
     * them as a modulus, so they must be positive.
     */
    private int entityCap;
    private int tagCap;

    protected int countEntities;
    protected List<Integer> entities;
    protected int countTags;
    protected List<String> tags;

    /**
     * Lap whose entities and tags files hold the current lists; only launchPin sets it to the
     * current lap, so laps that just scroll keep pointing at an older lap's files.
     */
    private String version;
    private int entitiesStart;
    protected int tagsStart;

    /**
     * Starts from every entity, 0 to nEntities-1, so nEntities must already be set by getRawInfo.
     */
    protected void launchEntities() {
	countEntities = nEntities;
	entities = new ArrayList<Integer>(countEntities);
	for (int i = 0; i < countEntities; i++)
	    entities.add(i);
    }

    /**
     * Keeps, in order, only the entities whose block set contains the tag; it assigns a new list
     * instead of editing the old one, so callers holding an earlier list still see it unchanged.
     */
    protected void filterEntities(final String selectedTag,
			       final List<Set<String>> entityBlocksRaw) {
	List<Integer> res = new ArrayList<Integer>(countEntities);
	for (int entity : entities) {
	    if (entityBlocksRaw.get(entity).contains(selectedTag))
		res.add(entity);
	}
	entities = res;
	countEntities = entities.size();	
    }
    
    /**
     * Format: a count line, then one entity number per line, in a file named after the current
     * lap.
     */
    protected void printEntities() throws IOException {
	PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(sessionPath + lap + entitiesSuffix)));
	out.println(countEntities);
	for (int entity : entities)
	    out.println(entity);
	out.close();
    }

    protected void recallEntities() throws IOException {
	// Reads the file of version, not of lap, so recallPin must run first; the count line only
	// sizes the list, which takes every following line.
	BufferedReader in = new BufferedReader(new FileReader(sessionPath + version + entitiesSuffix));
	String line = in.readLine();
	countEntities = Integer.parseInt(line);
	entities = new ArrayList<Integer>(countEntities);
	while ((line = in.readLine()) != null)
	    entities.add(Integer.valueOf(line));
	in.close();
    }

    /**
     * Counts, over the current entities, how many carry each block that is not an entity block,
     * then ranks those tags by count.
     */
    protected void getTags(final List<Set<String>> entityBlocksRaw) {
	Map<String,Integer> counts = new TreeMap<String,Integer>();
 	for (int entity : entities) {
	    for (String block : entityBlocksRaw.get(entity)) {
		if (isEntityBlock(block))
		    continue;
		Integer count = counts.get(block);
		counts.put(block, count == null ? 1 : count + 1);
	    }
	}
	// sort by number of entities
	TreeMap<Integer,Set<String>> board = new TreeMap<Integer,Set<String>>();
	countTags = 0;
	for (Map.Entry<String,Integer> entry : counts.entrySet()) {
	    Integer count = entry.getValue();
	    // if this tag contains all entities, skip it
	    if (count == countEntities)
		continue;
	    // Only kept tags are counted, so countTags matches the final size of tags.
	    countTags++;
	    Set<String> tagSet = board.get(count);
	    if (tagSet == null) {
		tagSet = new TreeSet<String>();
		board.put(count, tagSet);
	    }
	    tagSet.add(entry.getKey());
	}
	// most frequent tags first
	tags = new ArrayList<String>(countTags);
	// Example: with 3 entities, a in 3, b in 2, c in 1 and d in 2, a is dropped and tags becomes
	// b, d, c, with higher counts first and ties in alphabetical order from the TreeSet.
	for (Set<String> tagSet : board.descendingMap().values())
	    tags.addAll(tagSet);
    }

    protected void printTags() throws IOException {
	PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(sessionPath + lap + tagsSuffix)));
	out.println(countTags);
	for (String tag : tags)
	    out.println(tag);
	out.close();
    }

    protected void recallTags() throws IOException {
	BufferedReader in = new BufferedReader(new FileReader(sessionPath + version + tagsSuffix));
	String line = in.readLine();
	countTags = Integer.parseInt(line);
	tags = new ArrayList<String>(countTags);
	while ((line = in.readLine()) != null)
	    tags.add(line);
	in.close();
    }

    /**
     * Pins lists just built in this lap, with both pages back at the top.
     */
    protected void launchPin() {
	version = lap;
	entitiesStart = 0;
	tagsStart = 0;
    }

    protected void printPin() throws IOException {
	// Written under the current lap even when version is older, so the next lap always finds a
	// pin.
	PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(sessionPath + lap + pinFileSuffix)));
	out.println(version);
	out.println(entitiesStart);
	out.println(tagsStart);
	out.close();	
    }

    protected void recallPin() throws IOException {
	// lap must be a decimal integer; lap 5 reads 4-pin.txt.
	String prevLap = Integer.toString(Integer.parseInt(lap) - 1);
	BufferedReader in = new BufferedReader(new FileReader(sessionPath + prevLap + pinFileSuffix));
	version = in.readLine();
	entitiesStart = Integer.parseInt(in.readLine());
	tagsStart = Integer.parseInt(in.readLine());
	in.close();	
    }

    protected void scrollDownEntities() {
	// Wraps once the start passes the end, e.g. 10 entities and cap 4 give starts 0, 4, 8, then 0.
	if ((entitiesStart += entityCap) >= countEntities)
	    entitiesStart = 0;
    }

    protected void scrollUpEntities() {
	if ((entitiesStart -= entityCap) < 0) {
	    // From the first page it jumps to the start of the last page: with 10 entities and cap 4,
	    // last is 9 and the start is 9 - 9 % 4 = 8; with no entities it becomes 0.
	    int last = countEntities - 1;
	    entitiesStart = last - last % entityCap;
	}
    }

    protected List<String> getEntitiesSelection() {
	int end = entitiesStart + entityCap;
	// The last page may be short, so end is clamped to the list size.
	if (countEntities < end)
	    end = countEntities;
	List<Integer> t = entities.subList(entitiesStart, end);
	List<String> res = new ArrayList<String>(t.size());
	for (int entity : t)
	    res.add(Interaction.attachEntityPrefix(entity));
	return res;
    }

    protected void scrollDownTags() {
	if ((tagsStart += tagCap) >= countTags)
	    tagsStart = 0;
    }

    protected void scrollUpTags() {
	if ((tagsStart -= tagCap) < 0) {
	    int last = countTags - 1;
	    tagsStart = last - last % tagCap;
	}
    }

    protected List<String> getTagsSelection() {
	int end = tagsStart + tagCap;
	if (countTags < end)
	    end = countTags;
	// Returns a view into the current tags list, not a copy.
	return tags.subList(tagsStart, end);	
    }

    /**
     * Empty hooks for subclasses; the wrappers below read the page sizes before calling them.
     */
    protected void initialLapCore() throws IOException { }

    protected void initialLap() throws IOException {
	entityCap = blanket.getIntOption("-entity-cap", 1);
	tagCap = blanket.getIntOption("-tag-cap", 4);
	initialLapCore();
    }

    protected void subsequentLapsCore(final int sessionId,
				      final int selected) throws IOException { }

    protected void subsequentLaps() throws IOException {
	int sessionId = blanket.getIntOption("-session", -1);
	int selected = blanket.getIntOption("-selected", -1);
	lap = blanket.getOption("-lap");
	entityCap = blanket.getIntOption("-entity-cap", 1);
	tagCap = blanket.getIntOption("-tag-cap", 4);
	// The hook runs only when -session and -selected are non-negative and -lap is given; otherwise
	// the call does nothing.
	if (sessionId >= 0 && selected >= 0 && lap != null)
	    subsequentLapsCore(sessionId, selected);
    }

    protected void print() {
	prettyPrint("PRINT - START");
	prettyPrint(nEntities);
	prettyPrint(countEntities);
	prettyPrint(entities);
	prettyPrint(entitiesStart);
	prettyPrint(countTags);
	prettyPrint(tags);
	prettyPrint(tagsStart);
	prettyPrint("PRINT - END");
    }

    protected void simulateCore(final int simRounds) throws IOException { }

    protected void simulate() throws IOException {
	entityCap = blanket.getIntOption("-entity-cap", 1);
	tagCap = blanket.getIntOption("-tag-cap", 4);
	// -sim-rounds sets how many goals the simulation plays, default 1.
	int simRounds = blanket.getIntOption("-sim-rounds", 1);
	simulateCore(simRounds);
    }
    
    public Baseline(final Blanket blanket, final App app) {
	super(blanket, app);
    }

}
