/*
 * One HTTP DNS zone group: weighted hosts, each with its IP list.
 */
package com.qiniu.miku.delivery.cache2;

import java.util.ArrayList;

public final class ZoneRecord {
    final static public class HostRecord {
        String host;
        int weight;
        ArrayList<String> ips;
    }

    int weight;
    ArrayList<HostRecord> hosts;
}
