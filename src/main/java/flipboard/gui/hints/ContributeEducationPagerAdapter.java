/*
 * Supplies four education pages to a ViewPager, each an inflated EducationWithBackground whose
 * main child must be a ContributorGetStartedView. Page 0 gets a styled text background. Pages 1 to
 * 3 load an image into an FLMediaView background. Every page sets its own message. The page view
 * is itself the key object, so adding, matching and removing a page all work on that one view.
 */
package flipboard.gui.hints;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.util.Load;

public class ContributeEducationPagerAdapter extends PagerAdapter {
	private final Context context;

	public ContributeEducationPagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public final int getCount() {
		// Fixed page count; instantiateItem handles exactly positions 0 to 3 and throws for any
		// other.
		return 4;
	}

	@Override
	public final boolean isViewFromObject(View view, Object o) {
		// instantiateItem returns the page view as its key, so an identity comparison is enough.
		return view == o;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = LayoutInflater.from(context);
		EducationWithBackground v;
		int messageResId;
		switch (position) {
		case 0: {
			// Position 0 uses its own layout, whose background is an FLTextView rather than a
			// media view.
			EducationWithBackground view = (EducationWithBackground) inflater.inflate(2130903203, container, false);
			FLTextView background = (FLTextView) view.background;
			background.setText(2131427716);
			// The text does not wrap, is bold, and uses a 0.8 line spacing multiplier, which packs
			// lines tighter than normal.
			background.setHorizontallyScrolling(true);
			background.setTypeface(Typeface.DEFAULT_BOLD);
			background.setLineSpacing(0, 0.80f);
			v = view;
			messageResId = 2131427724;
			break;
		}
		case 1: {
			EducationWithBackground view = (EducationWithBackground) inflater.inflate(2130903202, container, false);
			FLMediaView background = (FLMediaView) view.background;
			// Pages 1 to 3 share one layout and differ only in the image loaded here and the
			// message set below.
			Load.newLoader(inflater.getContext())
					.load("http://cdn.example/assets/group-edu/EDU-Whats-New-Group-Mags-Card02.jpg")
					.intoMediaView(background);
			v = view;
			messageResId = 2131427725;
			break;
		}
		case 2: {
			EducationWithBackground view = (EducationWithBackground) inflater.inflate(2130903202, container, false);
			FLMediaView background = (FLMediaView) view.background;
			Load.newLoader(inflater.getContext())
					.load("http://cdn.example/assets/group-edu/EDU-Whats-New-Group-Mags-Card03.jpg")
					.intoMediaView(background);
			v = view;
			messageResId = 2131427726;
			break;
		}
		case 3: {
			EducationWithBackground view = (EducationWithBackground) inflater.inflate(2130903202, container, false);
			FLMediaView background = (FLMediaView) view.background;
			Load.newLoader(inflater.getContext())
					.load("http://cdn.example/assets/group-edu/EDU-Whats-New-Group-Mags-Card04.jpg")
					.intoMediaView(background);
			v = view;
			messageResId = 2131427727;
			break;
		}
		default:
			throw new IllegalArgumentException("Trying to create view for non-existent position " + position);
		}
		((ContributorGetStartedView) v.main).message.setText(messageResId);
		// The adapter must add the page to the container itself; the ViewPager only receives the
		// returned key.
		container.addView(v);
		return v;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object o) {
		// The key is the page view, so it is removed directly.
		container.removeView((View) o);
	}
}
