/*
 * Keeps a list of prize records in the app's private shared preferences, stored as one JSON array
 * string under a single key. save writes each record's span, name, count and time as a JSON
 * object, and load reads them back with the same four field names. JSON errors in either direction
 * are rethrown as RuntimeException.
 */
package net.sydavex.ikuratubushi.entity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeData {
    private static final String
            PREFERENCE_BASE_KEY = "",
            PREFERENCE_KEY = "PRIZES";

    public final long span, count, time;
    public final String name;

    public PrizeData(long span, String name, long count, long time) {
        this.span = span;
        this.name = name;
        this.count = count;
        this.time = time;
    }

    /**
     * Derives span from count with calcSpan, so a count of 500 gets a span of 100.
     */
    public PrizeData(String name, long count, long time) {
        this.span = calcSpan(count);
        this.name = name;
        this.count = count;
        this.time = time;
    }

    public static List<PrizeData> load(Context context) {
        try {
            List<PrizeData> prizes = new ArrayList<PrizeData>();
            String prizesString = context.getSharedPreferences(
                    PREFERENCE_BASE_KEY, Context.MODE_PRIVATE).getString(PREFERENCE_KEY, "[]");
            // When nothing has been saved yet, the default "[]" parses to an empty list; a stored
            // object lacking any of the four fields makes getLong or getString throw.
            JSONArray jsonArray = new JSONArray(prizesString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jobj = jsonArray.getJSONObject(i);
                prizes.add(new PrizeData(
                        jobj.getLong("span"),
                        jobj.getString("name"),
                        jobj.getLong("count"),
                        jobj.getLong("time")
                ));
            }
            return prizes;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static void save(Context context, List<PrizeData> prizes) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (PrizeData prize : prizes) {
                JSONObject jobj = new JSONObject();
                jobj.put("span", prize.span);
                jobj.put("name", prize.name);
                jobj.put("count", prize.count);
                jobj.put("time", prize.time);
                jsonArray.put(jobj);
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    PREFERENCE_BASE_KEY, Context.MODE_PRIVATE).edit();
            // commit writes synchronously, and the stored string replaces the whole previous list.
            editor.putString(PREFERENCE_KEY, jsonArray.toString()).commit();
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // Largest power of ten that divides count.
    public static long calcSpan(long count) {
        int keta = 0;
        // For 1200 the loop divides twice to reach 12, so keta is 2 and span is 100; zero skips
        // the loop and yields 1, and -300 yields 100.
        while (count != 0 && count % 10 == 0) {
            count /= 10;
            keta++;
        }
        long span = 1;
        for (int i = 0; i < keta; i++) {
            span *= 10;
        }
        return span;
    }
}
