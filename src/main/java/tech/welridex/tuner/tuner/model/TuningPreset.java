/*
 * JSON-mapped record with two ints, two strings and an integer list; missing ints stay zero.
 */
package tech.welridex.tuner.tuner.model;

import java.util.List;

// Field names are the JSON keys.
public class TuningPreset {

    public int it;
    public int type;
    public String id;
    public String n;
    public List<Integer> knl;

}
