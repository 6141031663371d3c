/*
 * Checks that SmartFragmentStatePagerAdapter hands out a page's fragment only while the ViewPager
 * holds it: a three-page pager is laid out and then jumped to its last page, and the adapter is
 * asked for pages 0 and 2 before and after the jump.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartFragmentStatePagerAdapterTest {

    static class PagesAdapter extends SmartFragmentStatePagerAdapter {
        PagesAdapter(FragmentManager _fragmentManager) {
            super(_fragmentManager);
        }

        @Override
        public Fragment getItem(int _position) {
            return new Fragment();
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    @Test
    public void registeredFragmentIsKeptWhileInstantiated() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // A fragment pager adds its fragments into their container by view id, so the pager needs
        // one.
        pager.setId(1);
        activity.setContentView(pager);
        PagesAdapter adapter = new PagesAdapter(activity.getSupportFragmentManager());
        pager.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment first = adapter.getRegisteredFragment(0);
        assertNotNull(first);
        // With the pager's default offscreen limit of one page, only pages 0 and 1 exist at first.
        assertNull(adapter.getRegisteredFragment(2));

        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();

        // Once page 2 is shown, page 0 lies two pages away and is destroyed, so the adapter must
        // no longer return it.
        assertNull(adapter.getRegisteredFragment(0));
        assertNotNull(adapter.getRegisteredFragment(2));
    }
}
