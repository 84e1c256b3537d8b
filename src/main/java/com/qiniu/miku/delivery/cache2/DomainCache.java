/*
 * Resolves request hosts to delivery endpoints using two in-memory caches of DomainEntry. The
 * primary cache is filled from HTTP DNS configs, and at construction also from configs saved in
 * DiskCache. The backup cache is filled from a plain DNS resolver. getEntry returns cached entries
 * even after they expire, refreshes them on a background pool, and falls back to the backup cache
 * when a primary entry has neither zones nor IPs. rewriteUrl builds a host-path-query key from an
 * entry's rewrite rules, and selectEndpoint hands candidate IPs, chosen by route rule, weighted
 * group order and hash ring, to a ProbeChecker until one passes.
 */
package com.qiniu.miku.delivery.cache2;

import android.text.TextUtils;

import com.qiniu.miku.delivery.CacheURL;
import com.qiniu.miku.delivery.DNSResolver;
import com.qiniu.miku.delivery.Offset;
import com.qiniu.miku.delivery.ResolveResult;
import com.qiniu.miku.delivery.cache.DiskCache;
import com.qiniu.miku.delivery.exception.HttpException;
import com.qiniu.miku.delivery.util.HttpHeaderParser;
import com.qiniu.miku.delivery.util.MikuLog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

final public class DomainCache {
    private final HttpDnsResolver fetcher;
    /**
     * Keyed by host; also holds empty entries for configs without groups, which getEntry treats as
     * a reason to use backupCache.
     */
    private final ConcurrentHashMap<String, DomainEntry> primaryCache ;
    /**
     * Keyed by host; each entry holds one weight-1 IpSelector per resolved IP and no zones.
     */
    private final ConcurrentHashMap<String, DomainEntry> backupCache ;
    private final ThreadPoolExecutor executor;
    private final DNSResolver resolver;
    private final CacheURL cacheUrl;

    private DomainCache(DiskCache diskCache, String accessKey, String secretKey, DNSResolver resolver,
            CacheURL cacheUrl) {
        primaryCache = new ConcurrentHashMap<String, DomainEntry>();
        backupCache = new ConcurrentHashMap<String, DomainEntry>();
        // A null resolver falls back to InetAddress-based lookup.
        this.resolver = resolver == null ? new SystemDnsResolver() : resolver;
        this.cacheUrl = cacheUrl;
        this.fetcher = new HttpDnsResolver(diskCache, accessKey, secretKey);
        executor = createExecutor();

        // Stored configs become primary entries before the first lookup, so early calls can be
        // answered without waiting on HTTP DNS.
        preload(diskCache);
    }

    public static DomainCache create(DiskCache diskCache, String accessKey, String secretKey, DNSResolver resolver,
            CacheURL cacheUrl) {
        return new DomainCache(diskCache, accessKey, secretKey, resolver, cacheUrl);
    }

    private void preload(DiskCache cache) {
        var items = cache.listDns();

        for (final DiskCache.DnsItem item : items) {
            try {
                DnsConfig cfg = HttpDnsResolver.parseConfig(item.dnsResult);
                // Shortens the TTL by the seconds since the config was saved: ttl 600 saved 200 s
                // ago leaves 400. A negative result yields an already-expired entry that is served
                // once and refreshed in the background.
                cfg.ttl -= (System.currentTimeMillis() - item.updateTime) / 1000;
                DomainEntry entry = toEntry(cfg);
                selectCache(true).put(item.domain, entry);
            } catch (JSONException e) {
                // An unparseable stored config is skipped; the other items still load.
                continue;
            }
        }
    }

    /**
     * For primary lookups, queries HTTP DNS first; when that gives no config or no groups,
     * resolves through the plain resolver into the backup cache. Throws when neither yields IPs.
     */
    private DomainEntry fetchEntry(String domain, boolean primary) throws HttpException {
        DnsConfig cfg = null;
        DomainEntry entry = null;

        if (primary) {
            cfg = fetcher.resolve(domain);

            if (cfg != null) {
                entry = toEntry(cfg);
                // Stored even when the config has no groups, so later primary reads find an empty
                // entry and redirect to the backup cache.
                selectCache(true).put(domain, entry);
            }
        }

        if (cfg == null || cfg.groups == null) {
            ResolveResult result = resolver.resolve(domain);
            if (result == null || result.IPs == null) {
                throw new HttpException("DomainCache update failed!");
            }

            int ttl = result.TTL;
            // TTL is in seconds; the system resolver always reports 3600, so its entries live one
            // hour.
            long expires = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(ttl);

            ArrayList<IpSelector> ips = new ArrayList<>();
            for (String ip: result.IPs) {
                ips.add(new IpSelector(null, new String[] { ip }, 1));
            }

            entry = new DomainEntry(null, null, null, null, null, ips, expires);
            // Overwrites any earlier backup entry for the host.
            selectCache(false).put(domain, entry);
        }
        return entry;
    }

    private Map<String, DomainEntry> selectCache(boolean primary) {
        return primary ? primaryCache : backupCache;
    }

    /**
     * A missing entry is fetched synchronously, which can block on network. An expired one is
     * still returned, and each call that sees it expired schedules its own background refresh.
     */
    private DomainEntry getEntry(String domain, boolean primary) throws HttpException {
        DomainEntry entry = selectCache(primary).get(domain);
        if (entry == null) {
            entry = fetchEntry(domain, primary);
        } else {
            long curr = System.currentTimeMillis();
            // update expired domain
            if (curr > entry.expiresAt) {
                executor.execute(() -> {
                    try {
                        fetchEntry(domain, primary);
                    } catch (HttpException e) {
                        MikuLog.warn("DNS", "Update cache error : " + e.getMessage());
                    }
                });
            }
        }
        if (entry.ips == null && entry.zones == null) {
            // Entries from configs without groups carry no addresses, so the lookup repeats
            // against the backup cache.
            return getEntry(domain, false);
        }
        return entry;
    }

    /**
     * Turns a parsed config into an entry with an absolute expiry in epoch milliseconds; a config
     * without groups gives an entry with every routing field null.
     */
    private static DomainEntry toEntry(DnsConfig cfg) {
        long curr = System.currentTimeMillis();
        long expires = curr + TimeUnit.SECONDS.toMillis(cfg.ttl);

        DomainEntry entry = null;
        if (cfg.groups != null) {
            // Init zone
            var zones = new ArrayList<SelectorRegistry>();
            // Zone order follows cfg.groups, so a RouteRule target's groupIndex names a position
            // in this list.
            for (int i = 0; i < cfg.groups.size(); i++) {
                var record = cfg.groups.get(i);
                var opt = new HashRing.HashRingOptions();
                var ring = new HashRing(opt);
                var ipSelector = new HashMap<String, IpSelector>();

                for (var host : record.hosts) {
                    // The host weight becomes its replica count on the ring, so heavier hosts own
                    // more points. A repeated host name is ignored by the ring, but its IpSelector
                    // replaces the earlier one.
                    ring.add(host.host, host.weight);
                    ipSelector.put(host.host,
                            new IpSelector(host.host, host.ips.toArray(new String[0]), host.weight));
                }

                // HashRing.add fills only hashToHost, while select walks sortedHashes, so the
                // sorted list is rebuilt here after all hosts are in.
                ring.sortedHashes.clear();
                ring.sortedHashes.addAll(ring.hashToHost.keySet());
                Collections.sort(ring.sortedHashes);

                zones.add(new SelectorRegistry(ring, ipSelector));
            }

            // cfg.bucket becomes the entry's domain, which rewriteUrl uses as the key's host.
            entry = new DomainEntry(cfg.bucket, zones, cfg.rules, cfg.cacheKey, cfg.mediaOptimization, null, expires);
        } else {
            entry = new DomainEntry(null, null, null, null, null, null, expires);
        }

        return entry;
    }

    private static ThreadPoolExecutor createExecutor() {
        // With no core threads and a SynchronousQueue, each task runs on an idle thread or a new
        // one; idle threads end after 60 seconds.
        return new ThreadPoolExecutor(
                0, Integer.MAX_VALUE, 60L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        t.setName("MikuDelivery-DNS-Thread-" + count.incrementAndGet());
                        return t;
                    }
                }
        );
    }

    /**
     * Returns host plus path plus optional query with no scheme, for use as a cache key. For an
     * entry without rewrite config, the URL comes back unchanged.
     */
    final public String rewriteUrl(String url) throws HttpException {
        if (cacheUrl != null) {
            // A caller-supplied key function skips DNS lookup and all rules below.
            return cacheUrl.cacheURLFn(url);
        }

        String host = HttpHeaderParser.getHost(url);
        DomainEntry entry = getEntry(host, true);

        if (entry.urlConfig == null) {
            return url;
        }

        if (!TextUtils.isEmpty(entry.domain)) {
            host = entry.domain;
        }

        UrlRewriteConfig urlConf = entry.urlConfig;

        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException ignore) {
        }

        String p = u.getPath();
        String q = u.getQuery();

        // Only the first rule whose pattern is found in the path applies, and its replacement
        // becomes the whole new path. Pattern "^/v/(\w+)" with replacement "/x/${1}" turns
        // "/v/abc/def" into "/x/abc".
        for (final UrlRewriteConfig.PathRule rule : urlConf.pathRules) {
            final ArrayList<String> matches = new ArrayList<String>();
            Pattern ptn = Pattern.compile(rule.pattern);
            Matcher m = ptn.matcher(p);
            if (m.find()) {
                for (int i = 0; i <= m.groupCount(); i++) {
                    matches.add(m.group(i));
                }
            }

            if (matches.isEmpty()) {
                continue;
            }

            final StringBuffer sb = new StringBuffer();
            String r = rule.replacement;
            // the replacement becomes the new path, ${n} is filled with the n-th captured group
            p = r;
            Pattern rPtn = Pattern.compile("\\$\\{(\\d+)\\}");
            m = rPtn.matcher(r);

            if (m.find()) {
                do {
                    String dollar = m.group(0);
                    int index = Integer.parseInt(m.group(1));
                    // An index past the captured groups leaves the "${n}" text in place, and a
                    // group that did not take part becomes empty.
                    if (index < matches.size()) {
                        if (matches.get(index) == null) {
                            dollar = "";
                        } else {
                            dollar = matches.get(index);
                        }
                    }
                    // The text goes in literally: a '$' or a backslash in it is escaped, not read
                    // as a group reference.
                    m.appendReplacement(sb, Matcher.quoteReplacement(dollar));
                } while (m.find());
                m.appendTail(sb);
                p = sb.toString();
            }

            break;
        }

        UrlRewriteConfig.QueryFilter filterCfg = urlConf.queryFilter;
        if (!TextUtils.isEmpty(q)) {
            // "none" drops the query, "all" keeps it as is, "include" keeps only listed keys and
            // "exclude" drops them; any other mode keeps no keys.
            if ("none".equals(filterCfg.mode)) {
                q = "";
            } else if (!"all".equals(filterCfg.mode)) {
                // include | exclude | all
                String[] query = q.split("&");

                Map<String, String> finalQuery = new LinkedHashMap<String, String>();

                for (String kv : query) {
                    // Only the text between the first and second '=' is kept: "a=b=c" gives key
                    // "a", value "b".
                    String[] pair = kv.split("=");
                    String key = pair[0];
                    String value = pair.length > 1 ? pair[1] : "";

                    boolean included = "include".equals(filterCfg.mode) && filterCfg.keys.contains(key);
                    boolean notExcluded = "exclude".equals(filterCfg.mode) && !filterCfg.keys.contains(key);
                    if (included || notExcluded) {
                        // A repeated key keeps its first position but its last value.
                        finalQuery.put(key, value);
                    }
                }

                StringBuilder sb = new StringBuilder();

                for (var param : finalQuery.entrySet()) {
                    String k, v;
                    try {
                        // Parts are form-encoded again, so spaces become '+'; a key with an empty
                        // value is written without '='.
                        k = URLEncoder.encode(param.getKey(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        k = "";
                    }
                    sb.append(k);

                    if (!TextUtils.isEmpty(param.getValue())) {
                        try {
                            v = URLEncoder.encode(param.getValue(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            v = "";
                        }

                        sb.append("=");
                        sb.append(v);
                    }

                    sb.append("&");
                }

                // Removes the trailing '&' added after every pair.
                int len = sb.length();
                if (len > 0) {
                    q = sb.substring(0, len - 1);
                } else {
                    q = "";
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(host);
        sb.append(p);
        if (!TextUtils.isEmpty(q)) {
            sb.append("?").append(q);
        }
        return sb.toString();
    }

    /**
     * Entries without a media threshold, such as plain DNS answers, yield Offset(0L).
     */
    final public Offset getMediaThreshold(String url) throws HttpException {
        var entry = getEntry(HttpHeaderParser.getHost(url), true);
        var threshold = entry.mediaThreshold;
        if (threshold != null) {
            return threshold;
        } else {
            return new Offset(0L);
        }
    }

    final public void selectEndpoint(String url, boolean primary, ProbeChecker checker) throws HttpException {
        // Caps how many IPs or groups are tried.
        int retries = 3;

        final String host = HttpHeaderParser.getHost(url);
        var future = executor.submit(() -> {
            return getEntry(host, primary);
        });

        DomainEntry entry;
        try {
            // Lookup runs on the pool so a slow fetch fails after 2 seconds; timeouts and lookup
            // errors both surface as HttpException.
            entry = future.get(2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new HttpException(e.getMessage());
        }

        // A resolver-only entry: try up to min(3, IP count) IPs in list order.
        if (entry.zones == null) {
            for (int i = 0; i < Math.min(retries, entry.ips.size()); i++) {
                var ips = entry.ips;
                long now = System.currentTimeMillis();
                // select the first one that is no longer blocked
                IpSelector selector = null;
                for (final var ip : ips)  {
                    if (ip.blockUntil.get() < now) {
                        selector = ip;
                        break;
                    }
                }

                // recover all selector's
                if (selector == null) {
                    for (final var ip : ips) {
                        ip.blockUntil.set(0);
                    }
                    selector = ips.get(0);
                }

                int ret = selector.checkAndFailover(checker);
                // A return of 0 ends the search.
                if (ret == 0) {
                    return;
                }
            }

            // Running out of attempts returns without error.
            return;
        }

        // Rules are matched against the rewritten key, not the original URL, and the first rule
        // that matches the whole key wins.
        String realUrl = rewriteUrl(url);
        RouteRule rule = null;

        for (final var candidate : entry.rules) {
            if (Pattern.matches(candidate.pattern, realUrl)) {
                rule = candidate;
                break;
            }
        }

        if (rule == null) {
            throw new HttpException("No matched rule found");
        }

        Random random = new Random();
        // nextFloat is in [0,1), so a rule with serviceRate 0.3 serves about 30% of calls and the
        // rest throw.
        float serviceRate = random.nextFloat();

        if (serviceRate < rule.serviceRate) {
            var groups = rule.groups;

            ArrayList<RouteRule.RuleTarget> finalGroups = new ArrayList<>();

            int total = 0;
            ArrayList<Integer> weights = new ArrayList<>();
            for (int i = 0; i < groups.size(); i++) {
                weights.add(groups.get(i).weight);
                total += groups.get(i).weight;
            }

            // Draws groups without replacement in proportion to weight. With weights [3,1], group
            // 0 comes first with probability 3/4, and then the other group fills the last place.
            // Zero-weight groups are never drawn.
            random = new Random(System.currentTimeMillis());
            while (total != 0) {
                int r = random.nextInt(total);

                for (int i = 0; i < weights.size(); i++)  {
                    if (r < weights.get(i)) {
                        total -= weights.get(i);
                        weights.set(i, 0);
                        finalGroups.add(groups.get(i));
                        break;
                    } else {
                        r -= weights.get(i);
                    }
                }
            }

            int limit = Math.min(retries, finalGroups.size());
            for (int i = 0; i < limit; i++) {
                var target = finalGroups.get(i);
                // A splitN of 1 still asks the ring for two hosts, so each group has a second
                // candidate.
                int replicas = target.splitN == 1 ? 2 : target.splitN;

                // Select closest node with url
                SelectorRegistry zone = entry.zones.get(target.groupIndex);
                // Consistent hashing maps the same key to the same hosts while the ring is
                // unchanged, keeping a URL on stable nodes.
                String[] addresses = zone.ring.select(realUrl, replicas);

                ArrayList<IpSelector> ipList = new ArrayList<IpSelector>();
                for (var addr : addresses) {
                    ipList.add(zone.selectors.get(addr));
                }

                // only try twice in the group
                for (int j = 0; j < 2; j++) {
                    IpSelector selector = null;
                    if (!ipList.isEmpty()) {
                        int totalWeight = 0;
                        for (var ip : ipList) {
                            totalWeight += ip.weight;
                        }

                        random = new Random(System.currentTimeMillis());
                        int r = random.nextInt(totalWeight);
                        for (int x = 0; x < ipList.size(); x++) {
                            if (r < ipList.get(x).weight) {
                                selector = ipList.get(x);
                                break;
                            }
                            r -= ipList.get(x).weight;
                        }
                    }

                    if (selector == null) {
                        break;
                    }

                    int ret = selector.checkAndFailover(checker);
                    if (ret == 0) {
                        return;
                    }

                    ipList.remove(selector);
                    // ip failed, select another one
                }
            }

        } else {
            throw new HttpException("Do not serve with given rule");
        }
    }

    final public void clear() {
        primaryCache.clear();
        backupCache.clear();
    }
}
