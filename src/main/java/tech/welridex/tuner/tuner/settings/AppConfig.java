/*
 * Singleton that keeps the user's custom tuning presets, a sort list, a retry count and a user id
 * in memory, and mirrors each of them to PrefsStore. load() reads all four back, turning the JSON
 * lists into objects with fastjson. Each setter stores the value and writes it through at once, so
 * PrefsStore must be initialised before load or any setter runs. The getters hand out the stored
 * references as they are.
 */
package tech.welridex.tuner.tuner.settings;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import tech.welridex.tuner.tuner.model.TuningPreset;

public class AppConfig {
    private static final AppConfig instance = new AppConfig();
    private List<TuningPreset> customTunings;
    private String userId;
    private int retryCount;
    private List<String> sortList;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Writes the whole preset list as one JSON string, so any change must pass through
     * setCustomTunings or be followed by this call.
     */
    private void saveCustomTunings() {
        PrefsStore.getInstance().put("A52E019FB019F5E2", JSON.toJSONString(customTunings));
    }

    public List<TuningPreset> getCustomTunings() {
        return customTunings;
    }

    public String getUserId() {
        return userId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public List<String> getSortList() {
        return sortList;
    }

    /**
     * Each block reads one stored key. An absent value, or one that fails to parse, is replaced by
     * a default through the setter, which also writes that default back to storage.
     */
    public void load() {
        {
            String raw = PrefsStore.getInstance().get("A52E019FB019F5E2");

            if (TextUtils.isEmpty(raw)) {
                setCustomTunings(new ArrayList<TuningPreset>());
            } else {
                try {
                    // Assigned directly rather than through setCustomTunings, so a successful load
                    // does not re-save the data.
                    customTunings = JSON.parseArray(raw, TuningPreset.class);
                } catch (Exception e) {
                    setCustomTunings(new ArrayList<>());
                }
            }
        }

        {
            // Same pattern as the presets. A value that parses is kept without rewriting it; an
            // empty or broken one becomes an empty list and is saved.
            String raw = PrefsStore.getInstance().get("379433BBB390131B");

            if (TextUtils.isEmpty(raw)) {
                setSortList(new ArrayList<String>());
            } else {
                try {
                    sortList = JSON.parseArray(raw, String.class);
                } catch (Exception e) {
                    setSortList(new ArrayList<>());
                }
            }
        }

        {
            // Stored as decimal text. For example "3" loads as 3, while a missing or non-numeric
            // value becomes 0. The value goes through setRetryCount either way, so it is always
            // written back.
            String raw = PrefsStore.getInstance().get("ckne");

            if (!TextUtils.isEmpty(raw)) {
                try {
                    setRetryCount(Integer.parseInt(raw));
                } catch (Exception e) {
                    setRetryCount(0);
                }
            } else {
                setRetryCount(0);
            }
        }

        {
            // Assigned with no default, so userId is "" whenever the key is absent or PrefsStore
            // rejects the stored entry.
            userId = PrefsStore.getInstance().get("949E700D293FFD87");
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
        PrefsStore.getInstance().put("949E700D293FFD87", userId);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        PrefsStore.getInstance().put("ckne", String.valueOf(retryCount));
    }

    public void setCustomTunings(List<TuningPreset> customTunings) {
        this.customTunings = customTunings;
        saveCustomTunings();
    }

    public void setSortList(List<String> sortList) {
        this.sortList = sortList;
        PrefsStore.getInstance().put("379433BBB390131B", JSON.toJSONString(sortList));
    }
}
