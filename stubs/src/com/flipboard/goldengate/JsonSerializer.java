// Stand-in for the maker's JavaScript bridge library (com.flipboard.goldengate), written from its
// callers: turns Java values into JSON for the page's JavaScript and JSON from it back into Java.
package com.flipboard.goldengate;

public interface JsonSerializer {
    String toJson(Object value);

    <T> T fromJson(String json, Class<T> type);
}
