/*
 * Base for the interaction modes: holds the session directory, lap and entity data, and routes the
 * command-line mode to simulate, initialLap or subsequentLaps, which subclasses fill in. New
 * sessions get an id from a counter file guarded by a lock directory; the id is scattered by a
 * modular inverse and spread over nested directories. Entity data from the App is saved to
 * info.txt in the session directory and read back by later laps. Preferences, selections and
 * simulated choices are also built here for subclasses.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Interaction {

    private static final String sessionsPath = "sessions" + File.separator;          
    
    private static final String lockDir = sessionsPath + "lock";
    private static final String idLog = sessionsPath + "log.txt";

    private static final String infoFile = "info.txt";
    private static final String blockStart = "BLOCKS START";
    private static final String blockEnd = "BLOCKS END";

    /**
     * Entity blocks are this prefix plus the entity number, which lets isEntityBlock tell them
     * from tag blocks in the same sets.
     */
    private static final String entityPrefix = "ENTITY: ";
    private static final int entityPrefixLen = entityPrefix.length();
    /**
     * Only choice when no shown item belongs to the goal.
     */
    protected static final String nextPage = "NEXT PAGE";
    private static final String selectionFileSuffix = "-selection.txt";

    protected Blanket blanket;
    protected App app;

    protected String sessionPath;

    protected String lap;

    protected int nEntities;

    protected List<Double> prefs;
    
    /**
     * Alternates two Euclidean steps, reducing remainder then value, and tracks coefficients so
     * that the result times value is 1 modulo modulus. With modulus 2147483647 and value 2,
     * quotient 1073741823 leaves remainder 1 and coefA -1073741823, giving 1073741824, and 2 ×
     * 1073741824 = modulus + 1.
     */
    private static int inverse(int value, final int modulus) {
	// modular inverse of value by the extended Euclidean algorithm
	if (value == 1)
	    return 1;
	int remainder = modulus;
	int coefA = 0;
	int coefB = 1;
	for (boolean forward = true; ; forward = !forward) {
	    if (forward) {
		int quotient = remainder / value;
		remainder -= quotient * value;
		coefA -= quotient * coefB;
		if (remainder == 1)
		    return coefA + modulus;
	    } else {
		int quotient = value / remainder;
		value -= quotient * remainder;
		coefB -= quotient * coefA;
		if (value == 1)
		    return coefB;
	    }
	}
    }

    private static int obtainSession() throws IOException {
	// mkdir succeeds for only one caller at a time, so the loop below spins until it holds the
	// lock; the finally block releases it even if reading or writing the counter fails.
	File lock = new File(lockDir);
	new File(sessionsPath).mkdirs();
	while (!lock.mkdir());
	
	int id = 1, sessionId;
	try {
	    if (new File(idLog).exists()) {
		try (BufferedReader in = new BufferedReader(new FileReader(idLog))) {
		    id = Integer.parseInt(in.readLine());
		}
	    }
	
	    // With no log the counter starts at 1, so the first id comes from 2; 2147483647 is prime,
	    // so different counters below it give different ids.
	    id += 1;
	    sessionId = inverse(id, Integer.MAX_VALUE);

	    try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(idLog)))) {
		out.println(id);
	    }
	} finally {
	    lock.delete();
	}

	return sessionId;
    }
    
    private static String obtainSessionPath(final int sessionId) {
	// Uses the id's lowest digits for two directory levels, e.g. id 1073741824 gives
	// sessions/824/741/1073741824/.
	int subDir = sessionId % 1000;
	int subsubDir = (sessionId / 1000) % 1000;
	return sessionsPath + Integer.toString(subDir) + File.separator +
	    Integer.toString(subsubDir) + File.separator + Integer.toString(sessionId) +
	    File.separator;
    }

    protected void prepareInitialLapSession() throws IOException {
	int sessionId = obtainSession();
	// The new id goes to standard output; later laps need it as -session to find this directory.
	System.out.println(sessionId);
	sessionPath = obtainSessionPath(sessionId);
	(new File(sessionPath)).mkdirs();
    }

    protected void prepareSubsequentLapsSession(final int sessionId) {
	sessionPath = obtainSessionPath(sessionId);
    }    

    protected void getRawInfo() throws IOException {
	app.getRawInfo();
	nEntities = app.nEntities;
    }

    protected void printRawInfo() throws IOException {
	// For each entity it writes that entity's entry from every basicInfo list, then its blocks
	// between the two markers.
	PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(sessionPath + infoFile)));
	out.println(nEntities);
	for (int i = 0; i < nEntities; i++) {
	    for (List<String> info : app.basicInfo)
		out.println(info.get(i));
	    Set<String> cats = app.entityBlocksRaw.get(i);
	    out.println(blockStart);
	    for (String cat: cats)
		out.println(cat);
	    out.println(blockEnd);
	}
	out.close();
    }

    protected List<Set<String>> recallRawInfo() throws IOException {
	// Only lines between markers are kept, so basic info lines are skipped; entity i's set is the
	// i-th block group in the file.
	BufferedReader in = new BufferedReader(new FileReader(sessionPath + infoFile));
	nEntities = Integer.parseInt(in.readLine());
	List<Set<String>> entityBlocksRaw = new ArrayList<Set<String>>(nEntities);
	Set<String> blocks = null;
	boolean inBlocks = false;
	String line;
	while ((line = in.readLine()) != null) {
	    if (line.equals(blockStart)) {
		inBlocks = true;
		blocks = new TreeSet<String>();
		continue;
	    }
	    if (line.equals(blockEnd)) {
		entityBlocksRaw.add(blocks);
		inBlocks = false;
		continue;
	    }
	    if (inBlocks)
		blocks.add(line);
	}
	in.close();
	return entityBlocksRaw;
    }    

    protected static String attachEntityPrefix(final int i) {
	return entityPrefix + Integer.toString(i);
    }

    protected static boolean isEntityBlock(final String s) {
	return s.startsWith(entityPrefix);
    }

    protected static int detachEntityPrefix(final String s) {
	return Integer.valueOf(s.substring(entityPrefixLen));
    }
    
    private void getRawPrefs() {
	// Without scores, entity i gets (i+1)^-power, so -pref-power 0 gives every entity 1; with
	// scores it gets exp(power × score), and a missing score gives 0.
	double prefPower = blanket.getDoubleOption("-pref-power", 0.0);
	prefs = new ArrayList<Double>(nEntities);
	if (app.scores == null)
	    for (int i = 1; i <= nEntities; i++) {
		double x = Math.pow(i, -prefPower);
		prefs.add(x);
	    }
	else
	    for (int i = 0; i < nEntities; i++) {
		Double x = app.scores.get(i);
		x = x == null ? 0.0 : Math.exp(prefPower * x);
		prefs.add(x);
	    }
    }

    protected void getPrefs() {
	getRawPrefs();
	double firstBoost = blanket.getDoubleOption("-first-boost", 0.0);
	if (nEntities == 0)
	    return;
	double prefTotal = 0.0;
	for (double x : prefs)
	    prefTotal += x;
	// fall back to uniform preferences when all are zero
	if (prefTotal == 0.0) {
	    for (int i = 0; i < nEntities; i++)
		prefs.set(i, 1.0);
	    prefTotal = nEntities;
	}
	// The boost is a fraction of the total added to entity 0, e.g. four prefs of 1 with
	// -first-boost 0.5 give total 6, so entity 0 gets 0.5 and each other entity 1/6.
	if (firstBoost > 0.0) {
	    double boost = prefTotal * firstBoost;
	    prefs.set(0, prefs.get(0) + boost);
	    prefTotal += boost;
	}
	for (int i = 0; i < nEntities; i++)
	    prefs.set(i, prefs.get(i) / prefTotal);
    }

    protected void printSelection(final List<String> selection) throws IOException {
	PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(sessionPath + lap + selectionFileSuffix)));
	out.println(selection.size());
	for (String block : selection)
	    out.println(block);
	out.close();	
    }

    protected List<String> recallSelection(final String prevLap) throws IOException {
	BufferedReader in = new BufferedReader(new FileReader(sessionPath + prevLap + selectionFileSuffix));
	String line = in.readLine();
	List<String> selection = new ArrayList<String>(Integer.parseInt(line));
	while ((line = in.readLine()) != null)
	    selection.add(line);
	in.close();
	return selection;	
    }

    protected static Map<String,Double> getChoices(final List<String> selection,
						   final String entityBlock,
						   final Collection<String> allBlocks) {
	// If the goal entity is shown, it is the only choice; otherwise each shown block the goal
	// carries gets an equal weight, and with none the only choice is nextPage.
	Map<String,Double> choices = new TreeMap<String,Double>();
	if (selection.contains(entityBlock)) {
	    choices.put(entityBlock, 1.0);
	    return choices;
	}
	Set<String> blocks = new TreeSet<String>();
	if (allBlocks != null) {
	    for (String block : selection)
		if (allBlocks.contains(block))
		    blocks.add(block);
	}
	if (blocks.isEmpty()) {
	    choices.put(nextPage, 1.0);
	    return choices;
	}
	double x = 1.0 / blocks.size();
	for (String block : blocks)
	    choices.put(block, x);
	return choices;
    }

    /**
     * Arguments whose static type is List go to the overload below, which prints one element per
     * line.
     */
    protected static <T> void prettyPrint(final T t) {
	System.out.println(t);
	System.out.println();
    }

    protected static <T> void prettyPrint(final List<T> list) {
	for (T t : list)
	    System.out.println(t);
	System.out.println();
    }

    protected void initialLap() throws IOException { }

    protected void subsequentLaps() throws IOException { }

    protected void simulate() throws IOException { }
    
    protected void interact() throws IOException {
	// Only one mode runs: -simulate takes priority over -initial-lap, then -subsequent-laps; with
	// no mode flag nothing happens.
	if (blanket.getBooleanOption("-simulate"))
	    simulate();
	else if (blanket.getBooleanOption("-initial-lap"))
	    initialLap();
	else if (blanket.getBooleanOption("-subsequent-laps"))
	    subsequentLaps();
    }

    public Interaction(final Blanket blanket, final App app) {
	this.blanket = blanket;
	this.app = app;
    }    
    
}
