/*
 * Top-level settings object holding a string list and the custom TuningPreset list.
 */
package tech.welridex.tuner.tuner.model;

import java.util.List;

public class TuningSettings {

    public List<String> sort_list;
    public List<TuningPreset> custom_tuning;

}
