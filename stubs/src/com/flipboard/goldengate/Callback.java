// Stand-in for the maker's JavaScript bridge library (com.flipboard.goldengate), written from its
// callers: receives a value that the page's JavaScript hands back to Java.
package com.flipboard.goldengate;

public interface Callback<T> {
    void onResult(T result);
}
