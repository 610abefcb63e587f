/*
 * Converts entries, folders and tags to org.json objects and strings, and back. Every field except
 * _id and an entry's _created is stored through wrapValue together with its own timestamp. The
 * get*Value and getTimestamp helpers unwrap these and fall back to defaults when a field is
 * missing or malformed. Text fields pass through Codecs in both directions. Parsing runs the
 * setters between disableTimestamps and enableTimestamps, and entry parsing resolves folder and
 * tag ids through maps the caller supplies.
 */
package net.dalbetro.android.mydiary.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.Item;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.codec.Codecs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonConverter {
    private static String decodeText(String text) {
        return Codecs.decodeText(text);
    }

    /**
     * Text written by the *ToJson methods goes through Codecs.encodeWith with the fixed first
     * argument "1"; the parse methods pass stored text to decodeText.
     */
    private static String encodeTextVersioned(String text) {
        return Codecs.encodeWith("1", text);
    }

    /**
     * The field must hold a wrapper object; getJSONObject throws when it is missing or not an
     * object, and the result is then defValue. For example, {"isStarred":{"v":true,"t":5}} gives
     * true, and a missing isStarred gives false.
     */
    private static boolean getBooleanValue(JSONObject jsonObject, String field, boolean defValue) {
        try {
            JSONObject value = jsonObject.getJSONObject(field);
            if (value != null) {
                return value.optBoolean("v", defValue);
            }
        } catch (JSONException ignored) { }
        return defValue;
    }

    /**
     * Same unwrapping as getBooleanValue; optInt also returns defValue when "v" cannot be read as
     * a number.
     */
    private static int getIntValue(JSONObject jsonObject, String field, int defValue) {
        try {
            JSONObject value = jsonObject.getJSONObject(field);
            if (value != null) {
                return value.optInt("v", defValue);
            }
        } catch (JSONException ignored) { }
        return defValue;
    }

    /**
     * Long counterpart of getIntValue; used for dates in epoch milliseconds and for folder ids.
     */
    private static long getLongValue(JSONObject jsonObject, String field, long defValue) {
        try {
            JSONObject value = jsonObject.getJSONObject(field);
            if (value != null) {
                return value.optLong("v", defValue);
            }
        } catch (JSONException ignored) { }
        return defValue;
    }

    /**
     * Returns "" both when the wrapper is missing and, through optString, when the wrapper has no
     * "v".
     */
    private static String getStringValue(JSONObject jsonObject, String field) {
        try {
            JSONObject value = jsonObject.getJSONObject(field);
            if (value != null) {
                return value.optString("v");
            }
        } catch (JSONException ignored) { }
        return "";
    }

    /**
     * Returns null when the wrapper is missing or "v" is not an array, so callers must check for
     * null.
     */
    private static JSONArray getJsonArrayValue(JSONObject jsonObject, String field) {
        try {
            JSONObject value = jsonObject.getJSONObject(field);
            if (value != null) {
                return value.optJSONArray("v");
            }
        } catch (JSONException ignored) { }
        return null;
    }

    /**
     * Reads the "t" half of a wrapper; gives 0 when the field or its time is missing.
     */
    private static long getTimestamp(JSONObject jsonObject, String field) {
        try {
            JSONObject value = jsonObject.getJSONObject(field);
            if (value != null) {
                return value.optLong("t", 0);
            }
        } catch (JSONException ignored) { }
        return 0;
    }

    /**
     * Every serialised item carries _id and isDeleted, even a deleted one whose other fields are
     * left out.
     */
    private static void writeBaseFields(JSONObject result, Item item) throws JSONException {
        result.put("_id", item.getId());
        result.put("isDeleted", wrapValue(item.isDeleted(), item.getDeletedTime()));
    }

    /**
     * A missing _id becomes -1. isDeleted is read twice: once for its value and once for its
     * timestamp.
     */
    private static void readBaseFields(Item item, JSONObject result) {
        item.setId(result.optLong("_id", -1));
        item.setDeleted(getBooleanValue(result, "isDeleted", false));
        item.setDeletedTime(getTimestamp(result, "isDeleted"));
    }

    // Each field is stored as {"v": value, "t": timestamp}.
    private static JSONObject wrapValue(boolean value, long timestamp) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("v", value);
        result.put("t", timestamp);
        return result;
    }

    private static JSONObject wrapValue(int value, long timestamp) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("v", value);
        result.put("t", timestamp);
        return result;
    }

    private static JSONObject wrapValue(long value, long timestamp) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("v", value);
        result.put("t", timestamp);
        return result;
    }

    /**
     * Used for encoded text strings and for the JSONArray of tag ids.
     */
    private static JSONObject wrapValue(Object value, long timestamp) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("v", value);
        result.put("t", timestamp);
        return result;
    }

    /**
     * Elements keep the collection's iteration order.
     */
    public static JSONArray entriesToJsonArray(Collection<Entry> entries) {
        JSONArray result = new JSONArray();
        for (Entry entry : entries) {
            result.put(entryToJson(entry));
        }
        return result;
    }

    /**
     * Compact form; entryToString(entry, true) gives the indented form.
     */
    public static String serializeEntry(Entry entry) {
        return entryToString(entry, false);
    }

    public static String entryToString(Entry entry, boolean indent) {
        return jsonToString(entryToJson(entry), indent);
    }

    public static String serializeEntries(Collection<Entry> entries) {
        return entriesToString(entries, false);
    }

    public static String entriesToString(Collection<Entry> entries, boolean indent) {
        return jsonArrayToString(entriesToJsonArray(entries), indent);
    }

    /**
     * A live entry stores its dates as epoch milliseconds, its title and content encoded, its
     * folder as an id, and its tags as an array of tag ids. A deleted entry keeps only _id,
     * isDeleted and _created. Returns null if a put throws.
     */
    public static JSONObject entryToJson(Entry entry) {
        JSONObject result = new JSONObject();
        try {
            writeBaseFields(result, entry);
            // Stored as a plain number without a wrapper, and written even for deleted entries.
            result.put("_created", entry.getDate().getTimeInMillis());
            if (!entry.isDeleted()) {
                result.put("dateCreated", wrapValue(entry.getDateCreated().getTimeInMillis(), entry.getDateCreatedTime()));
                result.put("dateUpdated", wrapValue(entry.getDateUpdated().getTimeInMillis(), entry.getDateUpdatedTime()));
                result.put("title", wrapValue(encodeTextVersioned(entry.getTitle()), entry.getTitleTime()));
                result.put("content", wrapValue(encodeTextVersioned(entry.getContent()), entry.getContentTime()));
                result.put("isStarred", wrapValue(entry.isStarred(), entry.getStarredTime()));
                result.put("isTrashed", wrapValue(entry.isTrashed(), entry.getTrashedTime()));
                // 0 stands for no folder; parseEntry later looks up key 0 in the folder map.
                long folderId = entry.getFolder() != null ? entry.getFolder().getId() : 0;
                result.put("folder", wrapValue(folderId, entry.getFolderTime()));
                JSONArray tags = new JSONArray();
                for (Tag tag : entry.getTags()) {
                    tags.put(tag.getId());
                }
                result.put("tags", wrapValue(tags, entry.getTagsTime()));
            }
            return result;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for text that is not a JSON array, whereas a valid empty array gives an empty
     * list.
     */
    public static List<Entry> parseEntries(String jsonString, Map<Long, Folder> folders, Map<Long, Tag> tags) {
        try {
            return parseEntries(new JSONArray(jsonString), folders, tags);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Elements that are not objects are skipped; the list keeps the array's order.
     */
    public static List<Entry> parseEntries(JSONArray jsonArray, Map<Long, Folder> folders, Map<Long, Tag> tags) {
        List<Entry> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                Entry entry = parseEntry(jsonObject, folders, tags);
                if (entry != null) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Missing fields fall back to defaults: id -1, dates and timestamps 0, flags false, and title
     * and content decoded from "".
     */
    public static Entry parseEntry(JSONObject jsonObject, Map<Long, Folder> folders, Map<Long, Tag> tags) {
        Entry result = new Entry();
        // Each field's timestamp is set from the JSON right after its value, before timestamps are
        // enabled again.
        result.disableTimestamps();
        readBaseFields(result, jsonObject);
        long date = jsonObject.optLong("_created", 0);
        result.getDate().setTimeInMillis(date);
        result.setDateCreated(getLongValue(jsonObject, "dateCreated", 0));
        result.setDateCreatedTime(getTimestamp(jsonObject, "dateCreated"));
        result.setDateUpdated(getLongValue(jsonObject, "dateUpdated", 0));
        result.setDateUpdatedTime(getTimestamp(jsonObject, "dateUpdated"));
        result.setTitle(decodeText(getStringValue(jsonObject, "title")));
        result.setTitleTime(getTimestamp(jsonObject, "title"));
        result.setContent(decodeText(getStringValue(jsonObject, "content")));
        result.setContentTime(getTimestamp(jsonObject, "content"));
        result.setStarred(getBooleanValue(jsonObject, "isStarred", false));
        result.setStarredTime(getTimestamp(jsonObject, "isStarred"));
        result.setTrashed(getBooleanValue(jsonObject, "isTrashed", false));
        result.setTrashedTime(getTimestamp(jsonObject, "isTrashed"));
        // With a null folder map, both the folder and its timestamp are left unset. A folder id
        // that is not in the map sets the folder to null.
        if (folders != null) {
            Folder folder = folders.get(getLongValue(jsonObject, "folder", 0));
            result.setFolder(folder);
            result.setFolderTime(getTimestamp(jsonObject, "folder"));
        }
        // Tag ids missing from the map are dropped, and non-numeric elements are looked up as -1.
        // For example, ids [3, 9] with only 3 in the map add one tag to getTags(). With a null
        // map, tags and their timestamp stay unset.
        if (tags != null) {
            JSONArray entryTags = getJsonArrayValue(jsonObject, "tags");
            if (entryTags != null) {
                for (int i = 0; i < entryTags.length(); i++) {
                    Tag tag = tags.get(entryTags.optLong(i, -1));
                    if (tag != null) {
                        result.getTags().add(tag);
                    }
                }
            }
            result.setTagsTime(getTimestamp(jsonObject, "tags"));
        }
        result.enableTimestamps();
        return result;
    }

    public static String serializeFolders(Collection<Folder> folders) {
        return foldersToString(folders, false);
    }

    public static String foldersToString(Collection<Folder> folders, boolean indent) {
        return jsonArrayToString(foldersToJsonArray(folders), indent);
    }

    public static JSONArray foldersToJsonArray(Collection<Folder> folders) {
        JSONArray result = new JSONArray();
        for (Folder folder : folders) {
            result.put(folderToJson(folder));
        }
        return result;
    }

    public static String serializeFolder(Folder folder) {
        return folderToString(folder, false);
    }

    public static String folderToString(Folder folder, boolean indent) {
        return jsonToString(folderToJson(folder), indent);
    }

    /**
     * Same layout as entryToJson: a deleted folder carries only _id and isDeleted, a live one also
     * its encoded name and its position.
     */
    public static JSONObject folderToJson(Folder folder) {
        JSONObject result = new JSONObject();
        try {
            writeBaseFields(result, folder);
            if (!folder.isDeleted()) {
                result.put("name", wrapValue(encodeTextVersioned(folder.getName()), folder.getNameTime()));
                result.put("position", wrapValue(folder.getPosition(), folder.getPositionTime()));
            }
            return result;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Null for text that is not a JSON array; an empty list for an empty array.
     */
    public static List<Folder> parseFolders(String jsonString) {
        try {
            return parseFolders(new JSONArray(jsonString));
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static List<Folder> parseFolders(JSONArray jsonArray) {
        List<Folder> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                Folder folder = parseFolder(jsonObject);
                if (folder != null) {
                    result.add(folder);
                }
            }
        }
        return result;
    }

    /**
     * A missing name is decoded from "" and a missing position becomes 0, each with timestamp 0.
     */
    public static Folder parseFolder(JSONObject jsonObject) {
        Folder result = new Folder();
        result.disableTimestamps();
        readBaseFields(result, jsonObject);
        result.setName(decodeText(getStringValue(jsonObject, "name")));
        result.setNameTime(getTimestamp(jsonObject, "name"));
        result.setPosition(getIntValue(jsonObject, "position", 0));
        result.setPositionTime(getTimestamp(jsonObject, "position"));
        result.enableTimestamps();
        return result;
    }

    public static String serializeTag(Tag tag) {
        return tagToString(tag, false);
    }

    public static String serializeTags(Collection<Tag> tags, boolean indent) {
        return jsonArrayToString(tagsToJsonArray(tags), indent);
    }

    public static JSONArray tagsToJsonArray(Collection<Tag> tags) {
        JSONArray result = new JSONArray();
        for (Tag tag : tags) {
            result.put(tagToJson(tag));
        }
        return result;
    }

    public static String tagToString(Tag tag, boolean indent) {
        return jsonToString(tagToJson(tag), indent);
    }

    /**
     * Tags use exactly the folder layout: an encoded name and a position, both left out when the
     * tag is deleted.
     */
    public static JSONObject tagToJson(Tag tag) {
        JSONObject result = new JSONObject();
        try {
            writeBaseFields(result, tag);
            if (!tag.isDeleted()) {
                result.put("name", wrapValue(encodeTextVersioned(tag.getName()), tag.getNameTime()));
                result.put("position", wrapValue(tag.getPosition(), tag.getPositionTime()));
            }
            return result;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static List<Tag> parseTags(String jsonString) {
        try {
            return parseTags(new JSONArray(jsonString));
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static List<Tag> parseTags(JSONArray jsonArray) {
        List<Tag> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                Tag tag = parseTag(jsonObject);
                if (tag != null) {
                    result.add(tag);
                }
            }
        }
        return result;
    }

    /**
     * Applies the same defaults as parseFolder.
     */
    public static Tag parseTag(JSONObject jsonObject) {
        Tag result = new Tag();
        result.disableTimestamps();
        readBaseFields(result, jsonObject);
        result.setName(decodeText(getStringValue(jsonObject, "name")));
        result.setNameTime(getTimestamp(jsonObject, "name"));
        result.setPosition(getIntValue(jsonObject, "position", 0));
        result.setPositionTime(getTimestamp(jsonObject, "position"));
        result.enableTimestamps();
        return result;
    }

    /**
     * Indented output uses four spaces per level. A JSONException gives "" instead of being passed
     * to the caller.
     */
    public static String jsonToString(JSONObject jsonObject, boolean indent) {
        try {
            return indent ? jsonObject.toString(4) : jsonObject.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Array counterpart of jsonToString, with the same indent and "" on failure.
     */
    public static String jsonArrayToString(JSONArray jsonArray, boolean indent) {
        try {
            return indent ? jsonArray.toString(4) : jsonArray.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
