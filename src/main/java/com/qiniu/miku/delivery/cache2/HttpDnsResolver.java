/*
 * Fetches a domain's routing configuration from an HTTP DNS service, turns the JSON reply into a
 * DnsConfig, and records each attempt as a DnsResolveLog. resolve builds the log, sends a signed
 * GET, checks the HTTP status and then any error code in the body, and hands a good body to
 * parseConfig. reportLog fills in the log's timing and error fields and passes it to the shared
 * logger on each of the four exit paths. Only bodies that produced groups are written to the disk
 * cache, keyed by domain.
 */
package com.qiniu.miku.delivery.cache2;

import com.qiniu.miku.delivery.Offset;
import com.qiniu.miku.delivery.cache.DiskCache;
import com.qiniu.miku.delivery.core.DefaultLogger;
import com.qiniu.miku.delivery.log.DnsResolveLog;
import com.qiniu.miku.delivery.util.HttpHeaderParser;
import com.qiniu.miku.delivery.util.MikuLog;
import com.qiniu.miku.delivery.util.SystemUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP DNS 解析器
 *
 * <p>向 HTTP DNS 服务发起解析请求，获取域名路由配置。
 */
public final class HttpDnsResolver {

    /**
     * TTL returned when the service answers NotSupportedArea, so the caller gets a retry interval
     * without any routing data.
     */
    private static final int DEFAULT_TTL = 300;
    /**
     * Default endpoint; the system property delivery.httpdns.url replaces it, and it is read again
     * on each resolve call.
     */
    private static final String DNS_API = "https://api.httpdns.example/v1/resolve";
    private static final String TAG = "HttpDNSResolver";

    /**
     * Stores the raw JSON body of a successful resolution that included groups, keyed by domain.
     */
    private final DiskCache cache;
    /**
     * Used with secretKey only to sign each request's Authorization header through
     * SystemUtils.createAuthorization.
     */
    private final String accessKey;
    private final String secretKey;

    public HttpDnsResolver(DiskCache cache, String accessKey, String secretKey) {
        this.cache = cache;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * 解析域名，获取 DnsConfig
     *
     * @param domain 域名
     * @return DnsConfig，失败返回 null；区域不支持时返回仅含 ttl 的配置
     */
    public final DnsConfig resolve(String domain) {
        // log.timestamp set here is the start point reportLog uses for totalTime, so the total
        // covers connecting, reading and parsing; ip stays empty for this lookup.
        DnsResolveLog log = new DnsResolveLog();
        log.timestamp = System.currentTimeMillis();
        log.domain = domain;
        log.ip = "";
        log.type = 1;

        try {
            // The domain goes in as the name query parameter, and the Authorization value is
            // computed over this full URL, so the URL must be complete before signing.
            String url = System.getProperty("delivery.httpdns.url", DNS_API) + "?name=" + domain;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization",
                    SystemUtils.createAuthorization(url, accessKey, secretKey));
            // connectTime covers only connect(), in seconds; for example 250 ms gives 0.25.
            long tConStart = System.currentTimeMillis();
            conn.connect();
            long tConEnd = System.currentTimeMillis();
            log.connectTime = (tConEnd - tConStart) / 1000.0f;

            // The request ID is taken from the response headers before the status is checked, so
            // it is logged for failures as well as successes.
            int code = conn.getResponseCode();
            String responseMsg = conn.getResponseMessage();
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            log.statusCode = code;
            log.requestId = HttpHeaderParser.getRequestId(headerFields);

            // Any status other than 200, including other 2xx codes, returns null, and the response
            // message becomes the error description.
            if (code != HttpURLConnection.HTTP_OK) {
                MikuLog.error(TAG, "HttpDNS failed: " + responseMsg);
                log.errorDescription = responseMsg;
                reportLog(log, "HttpException", responseMsg);
                return null;
            }

            // Lines are joined without their line breaks, which the JSON parser does not need.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            String body = sb.toString();

            // A body with a code field is an error even under HTTP 200; its error field must also
            // be present, or getString throws and the catch block reports a JSONException.
            JSONObject obj = new JSONObject(body);
            if (obj.has("code")) {
                String errorCode = obj.getString("code");
                String errorMessage = obj.getString("error");
                reportLog(log, errorCode, errorMessage);
                MikuLog.error(TAG, "HttpDNS failed: " + errorCode + ", " + errorMessage);
                // NotSupportedArea is the only error code that gives a non-null result: a config
                // with just ttl set and groups null, so it is never cached.
                if ("NotSupportedArea".equals(errorCode)) {
                    DnsConfig config = new DnsConfig();
                    config.ttl = DEFAULT_TTL;
                    return config;
                }
                return null;
            }

            // The body is parsed again inside parseConfig; a config without groups is still
            // returned, but it is not cached.
            DnsConfig dnsConfig = parseConfig(body);
            if (dnsConfig.groups != null) {
                cache.putDns(domain, body);
            }
            reportLog(log, null, null);
            return dnsConfig;
        } catch (Exception e) {
            MikuLog.error(TAG, "HttpDNS error: " + e.getMessage());
            e.printStackTrace();
            reportLog(log, e.getClass().getSimpleName(), e.getMessage());
        }
        return null;
    }

    /**
     * A null code and message mark success. totalTime is the time elapsed since log.timestamp in
     * seconds; for example 1500 ms gives 1.5.
     */
    private static void reportLog(DnsResolveLog log, String code, String message) {
        log.errorMessage = code;
        log.errorDescription = message;
        log.totalTime = (System.currentTimeMillis() - log.timestamp) / 1000.0f;
        DefaultLogger.getInstance().log(log);
    }

    /**
     * ttl is always required. When groups is present, bucket, rules, cacheKey and
     * mediaOptimization become required too, and any missing key or wrong type throws
     * JSONException. When groups is absent, only ttl is set and every other field stays null.
     */
    public static DnsConfig parseConfig(String msg) throws JSONException {
        JSONObject obj = new JSONObject(msg);

        DnsConfig config = new DnsConfig();
        config.ttl = obj.getInt("ttl");

        if (obj.has("groups")) {
            config.bucket = obj.getString("bucket");

            JSONArray array = obj.getJSONArray("groups");
            ArrayList<ZoneRecord> groups = new ArrayList<>();
            // Each group becomes a ZoneRecord holding its weight and its host records, kept in the
            // order they appear.
            for (int index = 0; index < array.length(); index++) {
                JSONObject group = array.getJSONObject(index);
                ZoneRecord zone = new ZoneRecord();
                zone.weight = group.getInt("weight");

                JSONArray elts = group.getJSONArray("elts");
                ArrayList<ZoneRecord.HostRecord> hosts = new ArrayList<>();
                for (int subIndex = 0; subIndex < elts.length(); subIndex++) {
                    ZoneRecord.HostRecord host = new ZoneRecord.HostRecord();
                    JSONObject elt = elts.getJSONObject(subIndex);
                    host.host = elt.getString("id");
                    // fingerprint 必须存在，但其值不使用
                    elt.getString("fingerprint");
                    // The replicas count becomes the host's weight.
                    host.weight = elt.getInt("replicas");

                    JSONArray addrs = elt.getJSONArray("addrs");
                    ArrayList<String> ips = new ArrayList<>();
                    for (int addrIndex = 0; addrIndex < addrs.length(); addrIndex++) {
                        JSONObject addr = addrs.getJSONObject(addrIndex);
                        ips.add(addr.getString("ip") + ":" + addr.getInt("http"));
                    }
                    host.ips = ips;
                    hosts.add(host);
                }
                zone.hosts = hosts;
                groups.add(zone);
            }
            config.groups = groups;

            JSONArray rules = obj.getJSONArray("rules");
            ArrayList<RouteRule> routeRules = new ArrayList<>();
            for (int index = 0; index < rules.length(); index++) {
                JSONObject rule = rules.getJSONObject(index);
                RouteRule routeRule = new RouteRule();
                routeRule.pattern = rule.getString("pattern");
                // servicerate is read as a double and narrowed to float.
                routeRule.serviceRate = (float) rule.getDouble("servicerate");

                ArrayList<RouteRule.RuleTarget> ruleTargets = new ArrayList<>();
                JSONArray ruleGroups = rule.getJSONArray("groups");
                for (int groupIndex = 0; groupIndex < ruleGroups.length(); groupIndex++) {
                    JSONObject ruleGroup = ruleGroups.getJSONObject(groupIndex);
                    RouteRule.RuleTarget target = new RouteRule.RuleTarget();
                    // groupidx is stored as given and is not checked against the size of the
                    // parsed groups list.
                    target.groupIndex = ruleGroup.getInt("groupidx");
                    target.weight = ruleGroup.getInt("weight");
                    target.splitN = ruleGroup.getInt("splitn");
                    ruleTargets.add(target);
                }
                routeRule.groups = ruleTargets;
                routeRules.add(routeRule);
            }
            config.rules = routeRules;

            JSONObject cacheKey = obj.getJSONObject("cacheKey");
            UrlRewriteConfig rewriteConfig = new UrlRewriteConfig();
            UrlRewriteConfig.QueryFilter queryFilter = new UrlRewriteConfig.QueryFilter();
            JSONObject queryString = cacheKey.getJSONObject("queryString");
            queryFilter.mode = queryString.getString("type");
            ArrayList<String> queryValues = new ArrayList<>();
            // values is optional; when it is absent the filter keeps an empty key list rather than
            // null.
            JSONArray queryJsonArray = queryString.optJSONArray("values");
            if (queryJsonArray != null) {
                for (int index = 0; index < queryJsonArray.length(); index++) {
                    queryValues.add(queryJsonArray.getString(index));
                }
            }
            queryFilter.keys = queryValues;
            rewriteConfig.queryFilter = queryFilter;

            ArrayList<UrlRewriteConfig.PathRule> pathRules = new ArrayList<>();
            // Unlike values, rewrites is required, though it may be an empty array.
            JSONArray rewrites = cacheKey.getJSONArray("rewrites");
            for (int index = 0; index < rewrites.length(); index++) {
                UrlRewriteConfig.PathRule pathRule = new UrlRewriteConfig.PathRule();
                JSONObject rewrite = rewrites.getJSONObject(index);
                pathRule.pattern = rewrite.getString("pattern");
                pathRule.replacement = rewrite.getString("repl");
                pathRules.add(pathRule);
            }
            rewriteConfig.pathRules = pathRules;
            config.cacheKey = rewriteConfig;

            JSONObject mediaOptimization = obj.getJSONObject("mediaOptimization");
            // The threshold is read as a long and wrapped in an Offset.
            long threshold = mediaOptimization.getLong("threshold");
            config.mediaOptimization = new Offset(threshold);
        }
        return config;
    }
}
