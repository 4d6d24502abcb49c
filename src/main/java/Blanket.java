/*
 * Reads the command-line arguments as a flat list of flags and flag-value pairs, picks one App
 * class and one Interaction class from flags, and runs the interaction. A flag's value is whatever
 * argument follows it.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Blanket {

    private List<String> opts;

    protected boolean getBooleanOption(final String opt) {
	// True if the flag appears anywhere, even as another flag's value.
	return opts.contains(opt);
    }

    protected String getOption(final String opt) {
	int index = opts.indexOf(opt);
	// Null when the flag is missing or is the last argument; if a flag repeats, only the first one
	// counts.
	return index == -1 || index == opts.size() - 1 ? null : opts.get(index + 1);
    }

    protected String getOption(final String opt, final String sub) {
	String param = getOption(opt);
	return param == null ? sub : param;
    }
    
    protected int getIntOption(final String opt, final int sub) {
	String param = getOption(opt);
	// A present but non-numeric value throws NumberFormatException instead of falling back to the
	// default.
	return param == null ? sub : Integer.parseInt(param);
    }

    protected double getDoubleOption(final String opt, final double sub) {
	String param = getOption(opt);
	return param == null ? sub : Double.parseDouble(param);
    }

    protected List<Integer> getIntOptions(final String opt, final List<Integer> sub) {
	String paramsStr = getOption(opt);
	if (paramsStr == null)
	    return sub;
	// Values are comma-separated with no trimming, e.g. -x 1,2,3 gives [1, 2, 3].
	List<String> params = Arrays.asList(paramsStr.split(","));
	List<Integer> res = new ArrayList<Integer>(params.size());
	for (String param : params)
	    res.add(Integer.parseInt(param));
	return res;
    }

    protected List<Double> getDoubleOptions(final String opt, final List<Double> sub) {
	String paramsStr = getOption(opt);
	if (paramsStr == null)
	    return sub;
	List<String> params = Arrays.asList(paramsStr.split(","));
	List<Double> res = new ArrayList<Double>(params.size());
	for (String param : params)
	    res.add(Double.parseDouble(param));
	return res;
    }

    public Blanket(String[] args) throws IOException {
	opts = Arrays.asList(args);
	App app = null;
	// In each chain the first matching flag wins; with no flag the base App and Interaction are
	// used, and the base Interaction's mode methods do nothing.
	if (getBooleanOption("-walmart"))
	    app = new Walmart(this);
	else if (getBooleanOption("-wikipedia"))
	    app = new Wikipedia(this);
	else if (getBooleanOption("-times"))
	    app = new Times(this);
	else
	    app = new App(this);

	Interaction inter = null;
	if (getBooleanOption("-quantum"))
	    inter = new Quantum(this, app);
	else if (getBooleanOption("-simplex"))
	    inter = new Simplex(this, app);
	else if (getBooleanOption("-duplex"))
	    inter = new Duplex(this, app);
	else
	    inter = new Interaction(this, app);
	inter.interact();
    }

    public static void main(String[] args) throws IOException {
	new Blanket(args);
    }

}
