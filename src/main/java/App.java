import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

/**
 * The source of entities. This base class loads none; each subclass fills nEntities and
 * entityBlocksRaw, and basicInfo unless simulating.
 */
public class App {
	protected Blanket blanket;
	protected boolean simulate;
	protected int nEntities;
	// One column a piece of basic info, each indexed by entity position.
	protected List<List<String>> basicInfo;
	protected List<Set<String>> entityBlocksRaw;
	// Null means no scores, so preferences follow the entity order.
	protected List<Double> scores;
	
	protected void getRawInfo() throws IOException {
		// Simulation needs only the blocks, so subclasses skip basicInfo then.
		simulate = blanket.getBooleanOption("-simulate");
	}
	
	protected static String crawl(final String url) throws IOException {
		InputStream in = new URL(url).openStream();
		
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
	
	public App(Blanket blanket) {
		this.blanket = blanket;
	}
}
