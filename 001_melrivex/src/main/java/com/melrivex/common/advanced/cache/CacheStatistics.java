/*
 * Counts, per cache region, how many lookups were recorded and how many of them were hits, then
 * turns those counts into records with a hit rate. The add and getData methods synchronize on the
 * class, so counting and reading share one lock.
 */
package com.melrivex.common.advanced.cache;

import com.melrivex.common.advanced.db.dataset.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheStatistics
{
    private static boolean statisticsFlag = true;

    // region -> {visit count, hit count}
    private static Map<String, long[]> map = new HashMap<String, long[]>();


    public static boolean getStatisticsFlag()
    {
        return statisticsFlag;
    }


    public static void setStatisticsFlag(boolean statisticsFlag)
    {
        CacheStatistics.statisticsFlag = statisticsFlag;
    }


    public static synchronized void add(String region, boolean hit)
    {
        // While the flag is false, calls are dropped but earlier counts are kept.
        if (!statisticsFlag)
            return;

        long[] pair = map.get(region);
        if (pair == null)
        {
            pair = new long[] {0, 0};
            map.put(region, pair);
        }

        pair[0]++;
        if (hit)
            pair[1]++;
    }


    public static synchronized List<Record> getData()
    {
        List<Record> list = new ArrayList<Record>();
        if (map != null)
        {
            for (Map.Entry<String, long[]> entry : map.entrySet())
            {
                long[] values = entry.getValue();
                Record r = new Record();
                r.put("region",  entry.getKey());
                r.put("visit", values[0]);
                r.put("hit", values[1]);
                // The rate is a percentage, so 3 hits out of 4 visits gives 75.0. A zero visit
                // count yields 0 instead of dividing by zero.
                r.put("rate", values[0] == 0 ? 0 : (100.0 * values[1] / values[0]));
                list.add(r);
            }
        }

        return list;
    }


}
