package com.zalratra.android.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class QueryStringBuilder {

    /**
     * Joins the entries as URL-encoded "key=value" pairs separated by '&', in the map's order,
     * e.g. {q=a b, page=2} gives "q=a+b&page=2". An empty map gives "".
     */
    public static String toQueryString(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return query.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // every platform supports UTF-8
            throw new IllegalStateException(e);
        }
    }
}
