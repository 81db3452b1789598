/*
 * Flattens a settings section, a JSON object keyed by rule name, into a list of its rule objects
 * for callers to walk in turn.
 */
package app.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class RuleMatcher {
    private RuleMatcher() {}

    /**
     * The rule objects of a settings section such as viewRules, in the section's key order. A
     * missing section gives no rules; an entry that is not an object is skipped.
     */
    public static List<JSONObject> toObjectList(JSONObject rules) {
        List<JSONObject> list = new ArrayList<>();
        if (rules != null) {
            Iterator<String> keys = rules.keys();
            while (keys.hasNext()) {
                // optJSONObject gives null for a string, number or array value, which is how
                // non-object entries drop out.
                JSONObject rule = rules.optJSONObject(keys.next());
                if (rule != null) {
                    list.add(rule);
                }
            }
        }
        return list;
    }
}
