package sme.oelmann.sme_tools.helpers;

import java.util.List;

/**
 * Store of the received POCSAG messages. The five lists are parallel: one index is one message.
 * The Dashboard creates them on its first load.
 */
public class Memory {
    /**
     * Static, one store for the whole app; add to all five lists together or the indexes no longer
     * match.
     */
    public static List<String> pocsagMessages, dates, times, rics, raw;
}
