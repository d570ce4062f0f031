/*
 * Gson exclusion rule that keeps only fields named path, title or file_type and skips every other
 * field, in any class it is applied to, so JSON written with it carries just those three values.
 */
package co.in.midarix.tps.model;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class FileItemExclusionStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // Matches by field name only, not by declaring class.
        if (f.getName().equals("path") || f.getName().equals("title") || f.getName().equals("file_type")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
