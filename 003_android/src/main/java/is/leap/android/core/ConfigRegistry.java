package is.leap.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores ViewInfo by key, seeded with one project entry. It also keeps per-key string sets for
 * dependencies, dependents, aliases, tags and links. All maps keep insertion order.
 */
public class ConfigRegistry {

    public final Map<String, ViewInfo> configs;
    public final Map<String, Set<String>> dependencies = new LinkedHashMap<>();
    public final Map<String, Set<String>> dependents = new LinkedHashMap<>();
    public final Map<String, Set<String>> aliases = new LinkedHashMap<>();
    public final Map<String, Set<String>> tags = new LinkedHashMap<>();
    public final Map<String, Set<String>> links = new LinkedHashMap<>();

    public ConfigRegistry(String projectKey, ViewInfo viewInfo) {
        Map<String, ViewInfo> map = new LinkedHashMap<>();
        map.put(projectKey, viewInfo);
        this.configs = map;
    }

    /**
     * Results follow the order of keys. Keys with no entry are skipped, so the result can be
     * shorter than keys. A repeated key adds its view again.
     */
    public List<ViewInfo> getAll(List<String> keys) {
        List<ViewInfo> result = new ArrayList<>();
        for (String key : keys) {
            ViewInfo view = configs.get(key);
            if (view == null) {
                continue;
            }
            result.add(view);
        }
        return result;
    }

    public ViewInfo get(String key) {
        return configs.get(key);
    }

    public void put(String key, ViewInfo viewInfo) {
        configs.put(key, viewInfo);
    }

    public void addDependency(String key, String dependency) {
        addToSet(dependencies, key, dependency);
    }

    public void addDependent(String key, String dependent) {
        addToSet(dependents, key, dependent);
    }

    public void addAlias(String key, String alias) {
        addToSet(aliases, key, alias);
    }

    public void addTag(String key, String tag) {
        addToSet(tags, key, tag);
    }

    public void addLink(String key, String link) {
        addToSet(links, key, link);
    }

    /**
     * Creates the set on first use. The LinkedHashSet drops repeated values and keeps
     * first-insertion order.
     */
    public final void addToSet(Map<String, Set<String>> map, String key, String value) {
        Set<String> set = map.get(key);
        if (set == null) set = new LinkedHashSet<>();
        set.add(value);
        map.put(key, set);
    }
}
