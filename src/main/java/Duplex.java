/*
 * Combines the Baseline steps into a screen showing an entity page followed by a tag page. The
 * first lap makes a new session and saves the full lists; each later lap restores the previous
 * lap's state, applies one scroll or tag pick, saves the pin and writes the new selection.
 * simulateCore plays the same steps in memory against goals drawn from entity preferences and
 * prints the mean and standard deviation of the laps needed.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Duplex extends Baseline {

    private List<String> getSelection() {
	List<String> entitiesSelection = getEntitiesSelection();
	List<String> tagsSelection = getTagsSelection();
	List<String> res = new ArrayList<String>(entitiesSelection.size() +
						 tagsSelection.size());
	res.addAll(entitiesSelection);
	res.addAll(tagsSelection);
	return res;
    }

    protected void initialLapCore() throws IOException {
	prepareInitialLapSession();
	getRawInfo();
	printRawInfo();

	// Fixing lap to "0" names the first files 0-*.txt, so lap 1 finds 0-pin.txt.
	lap = "0";
	launchEntities();
	printEntities();
	getTags(app.entityBlocksRaw);
	printTags();
	launchPin();
	printPin();
	List<String> selection = getSelection();
	printSelection(selection);
    }

    protected void subsequentLapsCore(final int sessionId,
				      final int selected) throws IOException {
	prepareSubsequentLapsSession(sessionId);
	recallPin();
	recallEntities();
	recallTags();
	// Scroll codes are checked first; any other value is an offset into the shown tag page, e.g.
	// tagsStart 4 and selected 1 pick tags[5], and an offset past the last tag changes nothing
	// before the pin is rewritten.
	if (selected == entityScrollDown)
	    scrollDownEntities();
	else if (selected == entityScrollUp)
	    scrollUpEntities();
	else if (selected == tagScrollDown)
	    scrollDownTags();
	else if (selected == tagScrollUp)
	    scrollUpTags();
	else {
	    int ind;
	    if ((ind = tagsStart + selected) < countTags) {
		String selectedTag = tags.get(ind);
		// Block sets come from the session's info file, because a later lap has not loaded the
		// app's data.
		List<Set<String>> entityBlocksRaw = recallRawInfo();
		filterEntities(selectedTag, entityBlocksRaw);
		printEntities();
		getTags(entityBlocksRaw);
		printTags();
		// Makes this lap the version, so later laps read the filtered lists just written.
		launchPin();
	    }
	}
	printPin();
	List<String> selection = getSelection();
	printSelection(selection);
    }

    protected void simulateCore(final int simRounds) throws IOException {
	double entityTendency = blanket.getDoubleOption("-entity-tendency", 0.8);

	getRawInfo();
	if (nEntities == 0)
	    return;

	launchEntities();
	// These references stay valid because filterEntities and getTags assign new lists, and a
	// success resets the state to them.
	List<Integer> initialEntities = entities;
	getTags(app.entityBlocksRaw);
	List<String> initialTags = tags;
	launchPin();
	List<String> selection = getSelection();
	List<String> initialSelection = selection;
	getPrefs();
	Sample sam = new Sample(prefs);
	Random dice = new Random();
	double sumLaps = 0.0;
	double sumLapsSquared = 0.0;

	for (int round = 0; round < simRounds; ) {
	    int goal = sam.sample();
	    prettyPrint("GOAL " + Integer.toString(goal));
	    String entityBlock = attachEntityPrefix(goal);
	    // This local shadows the field lap; simulation writes no files.
	    int lap = 0;
	    while (true) {
		prettyPrint("LAP " + Integer.toString(lap));
		print();
		prettyPrint(selection);
		Map<String,Double> choices = getChoices(selection, entityBlock, app.entityBlocksRaw.get(goal));
		if (choices.containsKey(entityBlock)) {
		    // SUCCESS
		    prettyPrint("SELECTED " + entityBlock);
		    sumLaps += lap;
		    sumLapsSquared += lap * lap;
		    entities = initialEntities;
		    countEntities = entities.size();
		    tags = initialTags;
		    countTags = tags.size();
		    launchPin();
		    selection = initialSelection;
		    round++;
		    break;
		}
		if (!choices.containsKey(nextPage)) {
		    List<String> choiceTags = new ArrayList<String>(choices.keySet());
		    // choiceTags and the weights come from the same TreeMap, so they share key order and
		    // index i matches.
		    Sample choiceSam = new Sample(choices.values());
		    String selectedTag = choiceTags.get(choiceSam.sample());
		    prettyPrint("SELECTED " + selectedTag);
		    filterEntities(selectedTag, app.entityBlocksRaw);
		    getTags(app.entityBlocksRaw);
		    launchPin();
		} else if (dice.nextDouble() < entityTendency) {
		    prettyPrint("ENTITIES SCROLL DOWN");
		    scrollDownEntities();
		} else {
		    prettyPrint("TAGS SCROLL DOWN");
		    scrollDownTags();
		}
		selection = getSelection();
		lap++;
	    }
	}

	sumLaps /= simRounds;
	// Population standard deviation as sqrt(mean of squares minus squared mean), e.g. laps 1 and 3
	// give mean 2 and deviation sqrt(5 - 4) = 1.
	sumLapsSquared = Math.sqrt(sumLapsSquared / simRounds - sumLaps * sumLaps);
	System.out.println(Double.toString(sumLaps) + "\t" + Double.toString(sumLapsSquared));
    }

    public Duplex(final Blanket blanket, final App app) {
	super(blanket, app);
    }

}
