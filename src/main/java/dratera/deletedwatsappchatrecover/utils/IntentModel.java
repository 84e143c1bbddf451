/*
 * Holds the parts of an Intent as plain strings plus a category list, and converts them to and
 * from a JSON object with fixed keys. fromJSON and asJsonString use the same key names, so a model
 * written by one can be read back by the other. ChatItem serializes its model through
 * getJsonContentIntent.
 */
package dratera.deletedwatsappchatrecover.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentModel {
    public String action;
    public String type;
    public String dataString;
    public String scheme;
    public String className;
    public String packageName;
    public ArrayList<String> categoryList;

    /**
     * Every string starts empty, while categoryList stays null until fromJSON sets it.
     */
    public IntentModel() {
        this.action = "";
        this.className = "";
        this.dataString = "";
        this.packageName = "";
        this.scheme = "";
        this.type = "";
    }

    @NonNull
    public static IntentModel fromJSON(String content) {
        IntentModel intentInfo = new IntentModel();
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                // optString gives an empty string for a missing key, so absent fields keep the
                // same empty default as the constructor.
                intentInfo.action =  jsonObject.optString("action");
                intentInfo.type =  jsonObject.optString("type");
                intentInfo.dataString =   jsonObject.optString("dataString");
                intentInfo.scheme =  jsonObject.optString("scheme");
                intentInfo.className =  jsonObject.optString("className");
                intentInfo.packageName =  jsonObject.optString("packageName");
                // Set to an empty list whenever the text parses as an object, even without a
                // "categoryList" key.
                intentInfo.categoryList = new ArrayList<>();
                JSONArray array =  jsonObject.optJSONArray("categoryList");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        intentInfo.categoryList.add(array.getString(i));
                    }
                }

            } catch (JSONException e) {

            }

        }
        return intentInfo;
    }

    public String asJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", action);
            jsonObject.put("type", type);
            jsonObject.put("dataString", dataString);
            jsonObject.put("scheme", scheme);
            jsonObject.put("className", className);
            jsonObject.put("packageName", packageName);
            JSONArray array = new JSONArray();
            // A null categoryList is written as an empty array, so reading the result back gives
            // an empty list instead of null.
            if (categoryList != null) {
                for (String category : categoryList) {
                    array.put(category);
                }
            }
            jsonObject.put("categoryList", array);

        } catch (JSONException e) {
        }
        // Returns the fields written before any JSONException; a failure is not reported to the
        // caller.
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        // A readable dump for logging; a null categoryList prints as "null".
        return "PendingIntentInfo{" +
                "action='" + action + '\'' +
                ", type='" + type + '\'' +
                ", dataString='" + dataString + '\'' +
                ", scheme='" + scheme + '\'' +
                ", className='" + className + '\'' +
                ", packageName='" + packageName + '\'' +
                ", categoryList=" + categoryList +
                '}';
    }
}
