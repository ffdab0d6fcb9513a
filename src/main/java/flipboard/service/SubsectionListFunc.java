/*
 * Rx mapping function that casts each emitted value to a List and emits what
 * SubsectionActivity.bundleSubsections returns for it; a non-List value fails with
 * ClassCastException.
 */
package flipboard.service;

import flipboard.activities.SubsectionActivity;

import java.util.List;

import rx.functions.Func1;

/**
 * Maps a list of subsections through SubsectionActivity.
 */
public class SubsectionListFunc implements Func1 {

    private final Section section;

    public SubsectionListFunc(Section section) {
        this.section = section;
    }

    @Override
    public Object call(Object subsections) {
        return SubsectionActivity.bundleSubsections((List) subsections);
    }
}
