package flipboard.app.flipping;

import android.view.View;
import android.view.ViewGroup;

import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.RxBus;

/**
 * The events of page flips and the helpers that tell views where their page stands. Every
 * FlipTransitionViews posts its events to its own flipEvents and to flipBus, which carries the
 * flips of the whole app.
 */
public final class FlipUtil {
    public enum Message {
        FLIP_STARTED, FLIP_WILL_COMPLETE, FLIP_FINISHED, FLIPS_IDLE, FLIP_NEXT_TO_LOAD_MORE
    }

    public enum Direction {
        NEXT, PREVIOUS
    }

    /** What observers added with addObserver hear: a flip starts, all flips are done. */
    public enum FlippingMessages {
        flipStarted, flipFinished
    }

    public static class FlipEvent implements RxBus.Event<Message> {
        public final Message message;
        public final Direction direction;
        /** The index of the page on screen */
        public final int index;
        /** +1 for a flip to the next page, -1 for one back, 0 for none */
        public final int delta;
        /** The page on screen */
        public final FlippingContainer container;

        FlipEvent(Message message, Direction direction, int index, int delta, FlippingContainer container) {
            this.message = message;
            this.direction = direction;
            this.index = index;
            this.delta = delta;
            this.container = container;
        }

        @Override
        public Message getType() {
            return message;
        }
    }

    public static final RxBus<FlipEvent, Message> flipBus = new RxBus<>();
    static final Observable<Object, FlippingMessages, Object> observers = new Observable<>();

    private FlipUtil() {
    }

    public static void addObserver(Observer<Object, FlippingMessages, Object> observer) {
        observers.addObserver(observer);
    }

    public static void removeObserver(Observer<Object, FlippingMessages, Object> observer) {
        observers.removeObserver(observer);
    }

    /**
     * Tells view and every FLViewIntf below it whether it is in use and its page's offset from
     * the page on screen. The pages of a FlipTransitionViews get their own offsets.
     */
    public static void setFlipState(View view, boolean visible, int position) {
        if (view instanceof FLViewIntf) {
            ((FLViewIntf) view).onVisibilityChanged(visible, position);
        }
        if (view instanceof FlipTransitionViews) {
            ((FlipTransitionViews) view).setActive(visible);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFlipState(group.getChildAt(i), visible, position);
            }
        }
    }

    /** Turns a screen's views on or off as it is shown or hidden. */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        setFlipState(view, enabled, 0);
    }
}
