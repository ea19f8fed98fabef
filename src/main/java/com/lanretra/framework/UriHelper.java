/*
 * Returns the distinct, decoded query parameter names of a URI in order of first appearance. It
 * uses the platform method on API 11 and later and parses the encoded query by hand on older
 * versions.
 */
package com.lanretra.framework;

import android.net.Uri;
import android.os.Build;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class UriHelper {

    // Uri.getQueryParameterNames의 min은 11
    public static Set<String> getQueryParameterNames(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return uri.getQueryParameterNames();
        } else {
            // Manual parsing for older platforms.
            if (uri.isOpaque()) {
                throw new UnsupportedOperationException("This isn't a hierarchical URI.");
            } else {
                String query = uri.getEncodedQuery();
                if (query == null) {
                    return Collections.emptySet();
                } else {
                    Set names = new LinkedHashSet();
                    int start = 0;

                    do {
                        int next = query.indexOf('&', start);
                        // Each pair runs up to the next '&', and its name ends at the first '='
                        // inside that pair, or at the pair's end if it has none. For "a=1&b&a=2"
                        // this yields a, then b, then a again, which the set drops.
                        int end = next == -1 ? query.length() : next;
                        int separator = query.indexOf('=', start);
                        if (separator > end || separator == -1) {
                            separator = end;
                        }

                        String name = query.substring(start, separator);
                        names.add(Uri.decode(name));
                        start = end + 1;
                    } while (start < query.length());

                    return Collections.unmodifiableSet(names);
                }
            }
        }
    }
}
