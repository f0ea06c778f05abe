/*
 * Parses a config JSON of projects and segments into lookup maps and a segment list, then decides
 * which segments apply to a user. fromJson fills projectsById and projectLookup from the
 * "projects" array, and segments plus segmentLastUpdated from the "segments" array.
 * getMatchingSegments and removeInvalidSegments evaluate each Segment's rules against the given
 * properties, and isSegmentChanged uses findSegment on an earlier config to compare lastUpdatedAt.
 * removeInvalidSegments changes only segmentLastUpdated; the segments list keeps every parsed
 * segment.
 */
package is.leap.android.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsConfig {


    /**
     * Keyed by projectId.
     */
    public final Map<String, ProjectConfigRef> projectsById;

    /**
     * Keyed by a project's configPath, with its lastUpdatedAt as the value.
     */
    public final Map<String, String> projectLookup;

    public final List<Segment> segments;

    /**
     * Keyed by segment configPath with its lastUpdatedAt as the value; entries drop out when
     * removeInvalidSegments finds their segment invalid.
     */
    public final Map<String, String> segmentLastUpdated;

    public ProjectsConfig(Map<String, ProjectConfigRef> projectsById, List<Segment> segments, Map<String, String> projectLookup, Map<String, String> segmentLastUpdated) {
        this.projectsById = projectsById;
        this.segments = segments;
        this.projectLookup = projectLookup;
        this.segmentLastUpdated = segmentLastUpdated;
    }


    /**
     * Missing arrays give empty maps and an empty list, never null. On a duplicate projectId or
     * configPath, the later entry overwrites the earlier one. An array element that is not a
     * JSON object throws ClassCastException.
     */
    public static ProjectsConfig fromJson(JSONObject jsonObject) throws JSONException {
        JSONArray projectsArray = jsonObject.optJSONArray("projects");

        Map<String, ProjectConfigRef> projectsById = new HashMap<>();
        Map<String, String> projectLookup = new HashMap<>();
        if (projectsArray != null && projectsArray.length() > 0) {
            for (int i = 0; i < projectsArray.length(); i++) {
                ProjectConfigRef projectEntry = ProjectConfigRef.fromJson((JSONObject) projectsArray.get(i));
                projectsById.put(projectEntry.projectId, projectEntry);

                projectLookup.put(projectEntry.configPath, projectEntry.lastUpdatedAt);
            }
        }

        JSONArray segmentsArray = jsonObject.optJSONArray("segments");
        List<Segment> segments = new ArrayList<>();
        Map<String, String> segmentLastUpdated = new HashMap<>();
        if (segmentsArray != null && segmentsArray.length() != 0) {
            for (int i = 0; i < segmentsArray.length(); i++) {

                Segment segment = Segment.fromJson((JSONObject) segmentsArray.get(i));

                segmentLastUpdated.put(segment.configPath, segment.lastUpdatedAt);
                segments.add(segment);
            }
            return new ProjectsConfig(projectsById, segments, projectLookup, segmentLastUpdated);
        } else {
            return new ProjectsConfig(projectsById, segments, projectLookup, segmentLastUpdated);
        }
    }

    /**
     * Null or empty input gives null, whereas fromJson always returns an object; text that is not
     * a JSON object throws JSONException.
     */
    public static ProjectsConfig fromJsonString(String configJsonString) throws JSONException {
        if (configJsonString == null || configJsonString.isEmpty()) {
            return null;
        }
        return fromJson(new JSONObject(configJsonString));
    }

    /**
     * Returns configPath to lastUpdatedAt for each segment whose rules pass and which is either
     * newer than in scopedConfig or not yet in deploymentConfig. For example, segment "p" at "t2"
     * with scopedConfig holding "p" at "t1" is returned even if deploymentConfig has "p"; with
     * scopedConfig null, only valid segments absent from deploymentConfig are returned.
     */
    public Map<String, String> getMatchingSegments(ProjectsConfig scopedConfig, Map<String, String> deploymentConfig, Map<String, Long> longProperties, Map<String, String> stringProperties) {

        Map<String, String> matchingSegments = new HashMap<>();

        if (segments == null || segments.isEmpty()) {
            return matchingSegments;
        }

        for (Segment segment : segments) {
            if (segment.isValid(longProperties, stringProperties)) {
                if (isSegmentChanged(scopedConfig, segment)) {
                    matchingSegments.put(segment.configPath, segment.lastUpdatedAt);
                } else if (!deploymentConfig.containsKey(segment.configPath)) {
                    matchingSegments.put(segment.configPath, segment.lastUpdatedAt);
                }
            }
        }

        return matchingSegments;
    }

    /**
     * Removal is by configPath, so findSegment and the segments list still see invalid segments
     * afterwards.
     */
    public void removeInvalidSegments(Map<String, Long> longProperties, Map<String, String> stringProperties) {
        if (segments == null || segments.isEmpty()) {
            return;
        }
        for (Segment segment : segments) {
            if (!segment.isValid(longProperties, stringProperties)) {
                segmentLastUpdated.remove(segment.configPath);
            }
        }
    }

    /**
     * Linear scan; the first segment with an equal configPath wins, and null means none matched.
     */
    public final Segment findSegment(String configPath) {
        for (Segment segment : segments) {
            if (segment.configPath.equals(configPath)) {
                return segment;
            }
        }
        return null;
    }

    /**
     * False when there is no earlier config or the earlier config lacks this configPath, since
     * isLastUpdatedDifferent treats a null previous segment as unchanged.
     */
    public final boolean isSegmentChanged(ProjectsConfig previousScopedConfig, Segment currentSegment) {
        if (previousScopedConfig != null) {
            Segment previousSegment = previousScopedConfig.findSegment(currentSegment.configPath);
            return currentSegment.isLastUpdatedDifferent(previousSegment);
        } else {
            return false;
        }
    }


}
