/*
 * JSON-mapped holder of one nullable integer and a list of StringOffsets entries.
 */
package tech.welridex.tuner.tuner.model;

import java.util.List;

// Field names are the JSON keys.
public class TuningGroup {
    public Integer sc;
    public List<StringOffsets> bl;
}
