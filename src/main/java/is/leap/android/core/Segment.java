/*
 * A user segment whose rules form an OR of AND blocks, plus the configPath and lastUpdatedAt that
 * ProjectsConfig uses to track changes. fromJson requires segmentId, lastUpdatedAt and configPath,
 * since getString throws JSONException when any is missing, while orBlocks is optional and
 * defaults to an empty list. isValid returns true as soon as one block has every rule passing, and
 * a segment with no blocks counts as valid for everyone.
 */
package is.leap.android.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Segment {

    public final String segmentId;
    public final List<AndBlocksContainer> orBlocks;
    public final String configPath;
    public final String lastUpdatedAt;

    public Segment(String segmentId, List<AndBlocksContainer> orBlocks, String configPath, String lastUpdatedAt) {
        this.segmentId = segmentId;
        this.orBlocks = orBlocks;
        this.configPath = configPath;
        this.lastUpdatedAt = lastUpdatedAt;
    }

    public static Segment fromJson(JSONObject jsonObject) throws JSONException {
        String segmentId = jsonObject.getString("segmentId");

        JSONArray orBlocksArray = jsonObject.optJSONArray("orBlocks");
        List<AndBlocksContainer> orBlocks = new ArrayList<>();
        if (orBlocksArray != null) {
            for (int i = 0; i < orBlocksArray.length(); i++) {
                // An element that is not a JSON object throws ClassCastException rather than
                // JSONException.
                AndBlocksContainer andBlocksContainer = AndBlocksContainer.parse((JSONObject) orBlocksArray.get(i));
                orBlocks.add(andBlocksContainer);
            }
        }
        String lastUpdatedAt = jsonObject.getString("lastUpdatedAt");
        String configPath = jsonObject.getString("configPath");

        return new Segment(segmentId, orBlocks, configPath, lastUpdatedAt);
    }

    public boolean isValid(Map<String, Long> longProperties, Map<String, String> stringProperties) {

        if (orBlocks != null && !orBlocks.isEmpty()) {

            for (AndBlocksContainer andBlocksContainer : orBlocks) {
                boolean areAllRulesValid = true;

                // A block with no rules passes, since the loop never clears areAllRulesValid.
                // Example: blocks [r1 true, r2 false] and [r3 true] stop the first block at r2,
                // then the second passes and the result is true.
                for (Rule segmentRule : andBlocksContainer.andBlocks) {
                    if (!segmentRule.evaluate(longProperties, stringProperties)) {
                        Logger.debug("Invalid Segment : ID : " + segmentId + " : Wrong rule : " + segmentRule);
                        areAllRulesValid = false;
                        break;
                    }
                }
                if (areAllRulesValid) {
                    Logger.debug("Valid Segment : ID : " + segmentId);
                    return true;
                }

            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * False when there is no previous segment or this one has no lastUpdatedAt, so a segment new
     * to this config is not reported as changed.
     */
    public boolean isLastUpdatedDifferent(Segment previousSegment) {
        return previousSegment != null && lastUpdatedAt != null && !lastUpdatedAt.equals(previousSegment.lastUpdatedAt);
    }
}
