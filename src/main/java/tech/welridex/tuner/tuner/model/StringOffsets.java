/*
 * Plain data holder whose four nullable integer fields are filled from JSON by key.
 */
package tech.welridex.tuner.tuner.model;

// Field names are the JSON keys.
public class StringOffsets {

    public Integer at;
    public Integer bn;
    public Integer l;
    public Integer t;

}
