/*
 * Holds a domain's path rewrite rules and its query filter mode and keys, read by
 * DomainCache.rewriteUrl.
 */
package com.qiniu.miku.delivery.cache2;

import java.util.ArrayList;

final public class UrlRewriteConfig {

    final public static class PathRule {
        String pattern;
        String replacement;
    }

    final public static class QueryFilter {
        String mode;
        ArrayList<String> keys;
    }

    ArrayList<PathRule> pathRules;
    QueryFilter         queryFilter;
}
