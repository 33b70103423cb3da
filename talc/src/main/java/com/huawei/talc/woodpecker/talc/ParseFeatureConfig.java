package com.huawei.talc.woodpecker.talc;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.woodpecker.util.Constant;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ParseFeatureConfig 读取 *trace_feature.xml，按uri和方法找业务特性id。文件格式：
 * {@code <features><feature id="F1" url="/orders/{id}" method="GET"/></features>}；
 * url中的{var}匹配一段 [a-zA-Z0-9_\-.]+，省略method则匹配任何方法。
 */
public final class ParseFeatureConfig {
    private static final OssLog LOGGER = OssLogFactory.getLogger(ParseFeatureConfig.class);

    /**
     * Matches a {name} segment. [^}]* stops at the first right brace, so braces do not nest.
     */
    private static final Pattern URL_VARIABLE =
        Pattern.compile(Pattern.quote(Constant.LEFT_BRACE) + "[^}]*" + Pattern.quote(Constant.RIGHT_BRACE));

    /**
     * Key "METHOD url" to the feature; files are merged in the order they are read.
     */
    private static volatile Map<String, Feature> features = new LinkedHashMap<>();

    private ParseFeatureConfig() {
    }

    /**
     * Adds the features of a file to those already read. A directory or missing file is skipped.
     *
     * @param filePath path of a feature file
     */
    public static synchronized void parseFeatureInfo(String filePath) {
        File file = new File(filePath);
        if (!file.isFile()) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE makes parsing fail, so a file with a DTD is logged and skipped.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = factory.newDocumentBuilder().parse(file).getElementsByTagName("feature");
            // Merges into a copy and swaps it in at the end, so readers iterating the volatile
            // field never see a half-merged map. Holding the lock keeps concurrent merges from
            // losing entries.
            Map<String, Feature> merged = new LinkedHashMap<>(features);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                // A missing attribute reads as an empty string. An omitted method gives the key "
                // url" and matches any method.
                String method = node.getAttribute("method").toUpperCase(Locale.ENGLISH);
                String url = node.getAttribute("url");
                // A later entry with the same method and url replaces the earlier one but keeps
                // its original position.
                merged.put(method + " " + url, new Feature(node.getAttribute("id"), method, toPattern(url)));
            }
            features = merged;
        } catch (Exception e) {
            // Nothing from a failing file is kept; features read before remain.
            LOGGER.error("parse feature file {} failed, {}", filePath, e.getMessage());
        }
    }

    /**
     * @param uri request uri, a query string is ignored
     * @param method http method
     * @return the id of the first feature matching both, or null
     */
    public static String getFeatureIdByUri(String uri, String method) {
        if (uri == null) {
            return null;
        }
        // Example: /orders/7?x=1 is matched as /orders/7.
        int query = uri.indexOf('?');
        String path = query < 0 ? uri : uri.substring(0, query);
        for (Feature feature : features.values()) {
            // Iteration follows file order, so an earlier general pattern wins over a later, more
            // exact one.
            if ((feature.method.isEmpty() || feature.method.equalsIgnoreCase(method))
                && feature.pattern.matcher(path).matches()) {
                return feature.id;
            }
        }
        return null;
    }

    private static Pattern toPattern(String url) {
        StringBuilder regex = new StringBuilder();
        Matcher matcher = URL_VARIABLE.matcher(url);
        int last = 0;
        while (matcher.find()) {
            // Literal parts are quoted, so characters like . or ? in the url match only
            // themselves.
            regex.append(Pattern.quote(url.substring(last, matcher.start()))).append(Constant.FEATURE_URL_PATTERN_KEY);
            last = matcher.end();
        }
        // Example: /orders/{id}/items becomes quoted /orders/, the variable pattern, then quoted
        // /items. The whole path must match.
        return Pattern.compile(regex.append(Pattern.quote(url.substring(last))).toString());
    }

    private static final class Feature {
        private final String id;
        private final String method;
        private final Pattern pattern;

        private Feature(String id, String method, Pattern pattern) {
            this.id = id;
            this.method = method;
            this.pattern = pattern;
        }
    }
}
