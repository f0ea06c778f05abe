/*
 * Index of captured views, for lookup by uuid or by a view attribute. Callers add a view with put
 * and then register its uuid under each attribute with the addBy methods, which all go through
 * addToSet.
 */
package is.leap.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores ViewInfo by uuid, seeded with the root view's entry. It also keeps sets of view uuids keyed
 * by rId, arId, tag, content description and class name. All maps keep insertion order.
 */
public class ConfigRegistry {

    public final Map<String, ViewInfo> viewsByUuid;
    public final Map<String, Set<String>> uuidsByRId = new LinkedHashMap<>();
    public final Map<String, Set<String>> uuidsByArId = new LinkedHashMap<>();
    public final Map<String, Set<String>> uuidsByTag = new LinkedHashMap<>();
    public final Map<String, Set<String>> uuidsByContentDesc = new LinkedHashMap<>();
    public final Map<String, Set<String>> uuidsByClassName = new LinkedHashMap<>();

    public ConfigRegistry(String rootUuid, ViewInfo viewInfo) {
        // The root entry exists from construction, so get(rootUuid) works before any put.
        Map<String, ViewInfo> map = new LinkedHashMap<>();
        map.put(rootUuid, viewInfo);
        this.viewsByUuid = map;
    }

    /**
     * Returns views in the order of keys and skips uuids with no entry; a repeated key yields the
     * view twice.
     */
    public List<ViewInfo> getAll(List<String> keys) {
        List<ViewInfo> result = new ArrayList<>();
        for (String key : keys) {
            ViewInfo view = viewsByUuid.get(key);
            if (view == null) {
                continue;
            }
            result.add(view);
        }
        return result;
    }

    public ViewInfo get(String key) {
        return viewsByUuid.get(key);
    }

    public void put(String key, ViewInfo viewInfo) {
        // Replaces any earlier ViewInfo stored under the same uuid.
        viewsByUuid.put(key, viewInfo);
    }

    public void addByRId(String rId, String uuid) {
        addToSet(uuidsByRId, rId, uuid);
    }

    public void addByArId(String arId, String uuid) {
        addToSet(uuidsByArId, arId, uuid);
    }

    public void addByTag(String tag, String uuid) {
        addToSet(uuidsByTag, tag, uuid);
    }

    public void addByContentDesc(String contentDesc, String uuid) {
        addToSet(uuidsByContentDesc, contentDesc, uuid);
    }

    public void addByClassName(String className, String uuid) {
        addToSet(uuidsByClassName, className, uuid);
    }

    /**
     * Creates the set on a key's first use. The set keeps one copy of each uuid, so registering
     * uuid u twice under rId r leaves {u}.
     */
    public final void addToSet(Map<String, Set<String>> map, String key, String value) {
        Set<String> set = map.get(key);
        if (set == null) set = new LinkedHashSet<>();
        set.add(value);
        map.put(key, set);
    }
}
