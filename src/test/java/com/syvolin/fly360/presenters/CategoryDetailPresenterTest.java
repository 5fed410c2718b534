/*
 * Drives CategoryDetailPresenter with two category ids and checks the order of calls it makes on a
 * recording view. Page turns each view call into a short string, so a whole run compares as one
 * list. A blank id must clear at once. An unknown id goes through the repository off the main
 * thread and only later posts its result back, so the test polls for it.
 */
package com.syvolin.fly360.presenters;

import static org.junit.Assert.assertEquals;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.data.NetMedia;
import com.syvolin.fly360.fragments.NetMediaContract;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** A category page's presenter with no category id, or one the cloud stand-in does not know. */
public class CategoryDetailPresenterTest extends FlyAppTest {

    /** Records what the presenter shows. */
    private static class Page implements NetMediaContract.NetMediaView {
        /**
         * Filled in call order on the main looper; the test reads its size to know when the
         * presenter is done.
         */
        final List<String> shown = new ArrayList<>();

        @Override public void onResult(NetMediaContract.NetMediaPresenter presenter) { }
        @Override public boolean isActive() { return true; }
        @Override public void showMediaList(List<NetMedia> media) { shown.add("media " + media.size()); }
        @Override public void showLoading(boolean loading) { shown.add("loading " + loading); }
        @Override public void clearMedia() { shown.add("clear"); }
        @Override public void showTitle(String title) { shown.add("title " + title); }
    }

    @Test
    public void blankIdClearsAtOnceAndUnknownIdClearsAfterLoading() throws Exception {
        Page blank = new Page();
        new CategoryDetailPresenter(" ", ServiceLocator.getRepository(), blank).onFinished();
        assertEquals("[clear]", blank.shown.toString());

        Page unknown = new Page();
        new CategoryDetailPresenter("NoSuchCategory", ServiceLocator.getRepository(), unknown).onFinished();
        // Polls up to 1500 times, each pass running 50 ms of main-looper time and sleeping 20 ms
        // of real time, until three calls arrive; 1500 × 20 ms caps the real wait near 30 seconds.
        for (int i = 0; i < 1500 && unknown.shown.size() < 3; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals("[loading true, loading false, clear]", unknown.shown.toString());
    }
}
