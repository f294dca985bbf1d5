/*
 * Forwards page selection from the view pager to PagerDialog.ensurePageConstructed, so a page's
 * content is built the first time it is selected; scroll events are ignored.
 */
package app.backup;

import androidx.viewpager.widget.ViewPager;

final class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public final void onPageSelected(int index) {
			PagerDialog.ensurePageConstructed(dialog, index);
		}

		@Override
		public final void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public final void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		private PagerDialog dialog;

		PageChangeListener(PagerDialog owner) {
			dialog = owner;
		}
	}
