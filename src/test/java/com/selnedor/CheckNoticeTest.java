/*
 * Checks that CheckNotice.showCheckNotice shows nothing on its first two calls and one long toast
 * on the third, through Robolectric's toast shadow.
 */
package com.selnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckNoticeTest {
    @Test
    public void noticeShowsFromTheThirdCallOn() {
        Context context = RuntimeEnvironment.getApplication();
        CheckNotice.showCheckNotice(context);
        CheckNotice.showCheckNotice(context);
        assertNull(ShadowToast.getLatestToast());
        CheckNotice.showCheckNotice(context);
        // A total of one toast confirms that the first two calls showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
