/*
 * Lays out author avatars as a horizontal pile in which each face is shifted right by a fixed step
 * smaller than the face, so neighbours overlap. setFacePileList stores the list and requests
 * layout. onMeasure then works out how many faces fit, creates extra FLMediaView children when
 * needed, loads avatars into the visible ones and hides the rest. onLayout places the faces left
 * to right. Face views are reused across measures and never removed. A separate overflow view
 * holding the signed-in account's avatar sits at the top-left corner and is visible only while
 * mShowOverflow is true.
 */
package flipboard.gui.comments;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.Author;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import java.util.ArrayList;
import java.util.List;

/**
 * View that shows a list of author faces overlapping one another.
 * It displays as many faces as fit in the available width, at most 20.
 */
public class OverlappingFacePileView extends FLViewGroup {
    private List<Author> mAuthors;
    /**
     * Horizontal offset between consecutive faces, set in initViews to faceSize minus
     * lastFaceSize. For example, 40 and 30 px give a step of 10, so each 40 px face is drawn 10 px
     * right of the one before it.
     */
    private int mFaceStep = 0;
    int faceSize;
    int lastFaceSize;
    /**
     * Face views in display order, where index i shows mAuthors.get(i); the list only grows,
     * matching the children added in onMeasure.
     */
    private final List<FLMediaView> mFaceViews = new ArrayList<>();
    private FLMediaView mOverflowView;
    private boolean mShowOverflow = false;
    private final Account account;

    public OverlappingFacePileView(Context context) {
        super(context);
        // Read before initViews because initViews uses it to choose the overflow avatar; when it
        // is null, initViews loads an avatar with no name or image.
        this.account = FlipboardManager.sharedInstance.currentUser.getAccount("flipboard");
        this.initViews(context);
    }

    public OverlappingFacePileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.account = FlipboardManager.sharedInstance.currentUser.getAccount("flipboard");
        this.initViews(context);
    }

    public OverlappingFacePileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.account = FlipboardManager.sharedInstance.currentUser.getAccount("flipboard");
        this.initViews(context);
    }


    private void initViews(Context context) {
        Resources resources = context.getResources();
        faceSize = resources.getDimensionPixelSize(R.dimen.llfavorite_face_size);
        lastFaceSize = resources.getDimensionPixelSize(R.dimen.llfavorite_first_face_size);
        mFaceStep = faceSize - lastFaceSize;

        mOverflowView = new FLMediaView(context);
        mOverflowView.setLayoutParams(new ViewGroup.MarginLayoutParams(faceSize, faceSize));
        if (account != null) {
            ItemDisplayUtil.displayAvatar(getContext(), account.userService.screenname, account.getIcon(), mOverflowView, faceSize);
        } else {
            ItemDisplayUtil.displayAvatar(getContext(), null, null, mOverflowView, faceSize);
        }
        // Added before any face, and faces are later inserted at child index 0, so this view stays
        // last in drawing order and draws over the faces.
        addView(mOverflowView);
        mOverflowView.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = getPaddingLeft() + getPaddingRight();
        int remainingWidthSpec = MeasureSpec.getSize(widthMeasureSpec);
        int width = Math.max(remainingWidthSpec - totalWidth, 0);
        // Face limit for the inner width. For example, 230 px with no padding, lastFaceSize 30 and
        // a step of 10 gives (230 - 30) / 10 - 1 = 19, which the next line then caps at 20.
        int maxFaces = (width - lastFaceSize) / mFaceStep - 1;
        // at most 20 faces
        maxFaces = Math.min(maxFaces, 20);
        if (mAuthors != null) {
            int numFaces = Math.min(mAuthors.size(), maxFaces);
            // Views are only created when fewer exist than needed. Each is inserted at child index
            // 0, so faces created later draw beneath earlier ones and the leftmost face ends up on
            // top.
            int extraFaceViewsNeeded = numFaces - mFaceViews.size();
            for (int i = 0; i < extraFaceViewsNeeded; i++) {
                FLMediaView face = new FLMediaView(getContext());
                face.setLayoutParams(new ViewGroup.MarginLayoutParams(faceSize, faceSize));
                mFaceViews.add(face);
                addView(face, 0);
            }
            // Show face
            for (int i = 0, len = mFaceViews.size(); i < len; i++) {
                FLMediaView face = mFaceViews.get(i);
                // Faces at or beyond numFaces stay as children but are set GONE, so a shorter list
                // reuses the same views.
                boolean visible = i < numFaces;
                if (visible) {
                    face.setVisibility(View.VISIBLE);
                    Author author = mAuthors.get(i);
                    // A null author leaves the view showing whatever avatar it last held.
                    if (author != null) {
                        // Uses the smallest available image URL when the author has an image,
                        // otherwise passes authorURL.
                        ItemDisplayUtil.displayAvatar(getContext(), author.authorDisplayName, author.authorImage == null ? author.authorURL : author.authorImage.getSmallestAvailableUrl(), face, faceSize);
                    }
                    measureChildView(face, widthMeasureSpec, heightMeasureSpec);

                    if (mShowOverflow) {
                        mOverflowView.setVisibility(View.VISIBLE);
                    } else {
                        mOverflowView.setVisibility(View.GONE);
                    }
                } else {
                    face.setVisibility(View.GONE);
                }
            }
        }

        // Measured on every pass, even when no author list has been set.
        measureChildView(mOverflowView, widthMeasureSpec, heightMeasureSpec);


        // Counts all views in mFaceViews, visible or not. Without the overflow view one step is
        // dropped, because the last face adds a full faceSize instead of a step: 3 views, step 10,
        // faceSize 40 gives 2 * 10 + 40 = 60 px.
        int faceCount = mFaceViews.size();
        if (!mShowOverflow) {
            faceCount--;
        }

        int facePileWidth = (faceCount * mFaceStep) + faceSize;

        int facePileHeight = faceSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(facePileWidth, facePileHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int startx = getPaddingLeft();
        // Leaves one step free at the left for the overflow view, which is laid out at the origin
        // below.
        if (mShowOverflow) {
            startx += mFaceStep;
        }
        int x = startx;
        int y = getPaddingTop();
        int height = b - t;
        int bottom = height - getPaddingBottom();

        for (int i = 0, len = mFaceViews.size(); i < len; i++) {
            FLMediaView face = mFaceViews.get(i);
            // Hidden faces also advance x, but every hidden face follows all visible ones in the
            // list, so no gap appears between visible faces.
            layoutChildFromLeft(face, x, y, bottom, Gravity.CENTER);
            x += mFaceStep;
        }

        // Placed at the view's top-left corner at a fixed face size, without regard to padding.
        mOverflowView.layout(0, 0, faceSize, faceSize);
    }

    public void setFacePileList(List<Author> authorList) {
        // The list is held by reference. requestLayout makes onMeasure create, bind and hide the
        // face views again.
        this.mAuthors = authorList;
        requestLayout();
    }
}
