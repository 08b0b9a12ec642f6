/*
 * Manages a navigation stack of controllers whose views sit in one container layout. It calls each
 * controller's lifecycle hooks and tells registered observers as screens are pushed, replaced,
 * inserted or popped. Every push-like call goes through addController, which changes the stack at
 * once, runs a Transition, then posts a completion runnable that fires the appear/disappear and
 * after-hooks and resolves the returned Promise; pop does the same with animateOut. The bulk
 * operations removeNControllers, remove, replaceRange and replaceAll drop entries without
 * animation and pass a null transition to observers. The backing ProtectedStack throws when a
 * removal leaves it empty, so pop and the bulk removals stop before the last entry.
 */
package com.dordanor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.Promise;
import com.dordanor.Views.AbsoluteLayout;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Call this from a thread with a Looper, normally the UI thread that owns the views. Completions
 * are posted through a Handler created with no arguments, which binds to the current thread's
 * Looper.
 */
public class ControllerStack {

    /**
     * A transition must call onComplete once its animation ends. If it never does, the push or pop
     * never finishes: the promise stays pending and the controller keeps interaction disabled.
     */
    public interface TransitionCallbacks {
        void onComplete();
    }

    /**
     * The before-methods run while the stack is being changed and the after-methods run once the
     * transition has finished. On a replace, beforePop for the old top comes before beforePush for
     * the new controller. fromController is null when pushing onto an empty stack, and transition
     * is null for removals made without animation.
     */
    public interface NavigationObserver {
        void beforePush(Controller fromController, Controller toController, Transition transition);
        void afterPush(Controller fromController, Controller toController, Transition transition);
        void beforePop(Controller fromController, Controller toController, Transition transition);
        void afterPop(Controller fromController, Controller toController, Transition transition);
    }

    /**
     * Empty implementation of every observer method, so a subclass overrides only the events it
     * needs.
     */
    public static class SimpleNavigationObserver implements NavigationObserver {
        @Override
        public void beforePush(Controller fromController, Controller toController, Transition transition) {
        }

        @Override
        public void afterPush(Controller fromController, Controller toController, Transition transition) {

        }

        @Override
        public void beforePop(Controller fromController, Controller toController, Transition transition) {

        }

        @Override
        public void afterPop(Controller fromController, Controller toController, Transition transition) {

        }
    }

    /**
     * The view which contains the controllers' views
     */
    private final AbsoluteLayout mContainerView;

    /**
     * The navigation stack
     */
    private final Stack<Entry> mControllersStack = new ProtectedStack<>();

    /**
     * A HashSet, so adding an observer twice keeps one copy and notification order is unspecified.
     * Observers should not add or remove observers from inside a callback, since this set is
     * iterated directly and its iterators are fail-fast.
     */
    private final Set<NavigationObserver> mNavigationObservers = new HashSet<NavigationObserver>();

    /**
     * Set while pop's body runs, so willAppear, willDisappear and the beforePop observers called
     * from pop can see which controller is leaving. The controller's own beforePop runs before it
     * is set.
     */
    private Controller mPoppingController;

    public ControllerStack(AbsoluteLayout containerView) {
        mContainerView = containerView;
    }

    public Controller getPoppingController() {
        return mPoppingController;
    }

    /**
     * One ObjectAnimator serves both directions: animateIn plays alpha 0 to 1 on the new view, and
     * animateOut reverses it, fading the leaving view from 1 to 0 over the same 300 ms.
     */
    public static ValueTransition fadeTransition() {
        ObjectAnimator a = ObjectAnimator.ofFloat(null, "alpha", 0f, 1f);
        a.setDuration(300);
        a.setInterpolator(new DecelerateInterpolator());

        return new ValueTransition(a) {
            @Override
            public void animateIn(View oldView, View newView, TransitionCallbacks callbacks) {
                // Alpha is forced to 0 before the animator starts, so the view does not appear at
                // full opacity for a frame before the fade begins.
                newView.setAlpha(0f);

                super.animateIn(oldView, newView, callbacks);
            }

            @Override
            public void animateOut(View previousView, View leavingView, TransitionCallbacks callbacks) {
                super.animateOut(previousView, leavingView, callbacks);
            }

            // Returning true lets callers use setStartDelay on this transition; the base
            // ValueTransition throws instead.
            @Override
            public boolean supportsStartDelay() {
                return true;
            }
        };
    }

    /**
     * A horizontal slide: on push, the new screen comes in from the right while the old one moves
     * out to the left, and on pop the motion is reversed.
     */
    public static Transition wizardScreenTransition() {
        return new Transition() {
            public void animateIn(View oldView, View newView, final TransitionCallbacks callbacks) {
                // With no old view, for example when the first controller is pushed, nothing
                // slides and the transition completes at once.
                if (oldView == null) {
                    callbacks.onComplete();
                    return;
                }
                View parent = (View)oldView.getParent();
                // The distance is the parent's width. For a 1080 px wide container, the new view
                // moves from translationX 1080 to 0 and the old view from 0 to -1080.
                float dW = parent.getWidth();

                ObjectAnimator a = ObjectAnimator.ofFloat(newView, "translationX", dW, 0f);
                ObjectAnimator b = ObjectAnimator.ofFloat(oldView, "translationX", 0f, -dW);
                AnimatorSet s = new AnimatorSet();
                s.playTogether(a, b);
                s.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callbacks.onComplete();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        callbacks.onComplete();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                s.start();
            }
            // The previous view starts at -dW, which is where animateIn left it when it was
            // covered, and slides back to 0 while the leaving view moves right by the full width.
            public void animateOut(View previousView, View leavingView, final TransitionCallbacks callbacks) {
                View parent = (View)previousView.getParent();
                float dW = parent.getWidth();

                ObjectAnimator a = ObjectAnimator.ofFloat(previousView, "translationX", -dW, 0f);
                ObjectAnimator b = ObjectAnimator.ofFloat(leavingView, "translationX", 0f, dW);
                AnimatorSet s = new AnimatorSet();
                s.playTogether(a, b);
                s.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callbacks.onComplete();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        callbacks.onComplete();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                s.start();
            }
        };
    }

    /**
     * Not static because it reads mContainerView's height to size the vertical slide. The new view
     * fades in while rising a little, and the leaving view fades out while sinking.
     */
    public Transition fadeSlideBottomTransition() {
        return new Transition() {

            // Fraction of the container height used as the slide distance; with a 1200 px tall
            // container the view travels 120 px.
            private static final float SLIDE_FACTOR = 0.1f;
            private static final long DURATION = 250L;

            public void animateIn(View oldView, final View newView, final TransitionCallbacks callbacks) {
                ObjectAnimator a = ObjectAnimator.ofFloat(newView, "alpha", 0f, 1f);
                a.setStartDelay(20);
                // Make sure alpha is at the starting state
                // to avoid flicker.
                newView.setAlpha(0f);
                ObjectAnimator b = ObjectAnimator.ofFloat(newView, "translationY",
                        mContainerView.getHeight()*SLIDE_FACTOR, 0f);
                AnimatorSet s = new AnimatorSet();
                s.setInterpolator(new DecelerateInterpolator());
                // AnimatorSet.setDuration applies to both child animators, so both run for 250 ms.
                // The alpha fade keeps its 20 ms start delay and finishes at about 270 ms.
                s.setDuration(DURATION);
                s.playTogether(a, b);

                s.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callbacks.onComplete();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        callbacks.onComplete();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                s.start();
            }

            public void animateOut(View previousView, final View leavingView, final TransitionCallbacks callbacks) {
                ObjectAnimator a = ObjectAnimator.ofFloat(leavingView, "alpha",
                        leavingView.getAlpha(), 0f);
                a.setStartDelay(20);
                ObjectAnimator b = ObjectAnimator.ofFloat(leavingView, "translationY",
                        0f, mContainerView.getHeight()*SLIDE_FACTOR);
                AnimatorSet s = new AnimatorSet();
                s.setInterpolator(new DecelerateInterpolator());
                s.setDuration(DURATION);
                s.playTogether(a, b);
                s.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callbacks.onComplete();

                        // Resets the view's alpha and translation after the stack has been told
                        // the animation is done. A view reused for a later push then starts from a
                        // normal state.
                        Promise.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // By the time the animation ends, this controller
                                // may be removed and invisible; restore its visual
                                // properties in case it is loaded again.
                                leavingView.setAlpha(1f);
                                leavingView.setTranslationY(0f);
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        callbacks.onComplete();
                        Promise.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // By the time the animation ends, this controller
                                // may be removed and invisible; restore its visual
                                // properties in case it is loaded again.
                                leavingView.setAlpha(1f);
                                leavingView.setTranslationY(0f);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                s.start();
            }
        };
    }

    /**
     * Gets the view which contains the controllers' views.
     */
    public ViewGroup getContainerView() {
        return mContainerView;
    }

    /**
     * Gets the top controller in the stack.
     */
    public Controller getTopController() {
        // Returns null on an empty stack; pop and the other stack operations call methods on the
        // result without a null check.
        if (mControllersStack.size() > 0)
            return mControllersStack.peek().controller;
        else
            return null;
    }

    /**
     * Add a controller on top of the currently top controller.
     * @param controller The controller to be added on top of the current controller.
     * @param transition The transition (animator factory) to be applied when animating from the
     *                   current controller to the new controller.
     * @return A Promise which resolves to the pushed controller once the transition
     *         has completed.
     */
    public Promise<Controller> push(Controller controller, Transition transition) {
        // Same as the three-argument push with animation turned on.
        return addController(controller, transition, false, true);
    }

    /**
     * Add a controller on top of the currently top controller.
     * @param controller The controller to be added on top of the current controller.
     * @param transition The transition (animator factory) to be applied when animating from the
     *                   current controller to the new controller.
     * @param performAnimation Whether or not a transition animation should be performed. Can be
     *                         used to fires lifecycles calls in a shorter amount of time.
     * @return A Promise which resolves to the pushed controller once the transition
     *         has completed.
     */
    public Promise<Controller> push(Controller controller, Transition transition, boolean performAnimation) {
        // With performAnimation false the transition is skipped, but the lifecycle completion is
        // still posted to the Handler rather than run inline.
        return addController(controller, transition, false, performAnimation);
    }

    /**
     * Add a controller on top of the currently top controller, and remove the previous controller
     * from the stack.
     */
    public Promise<Controller> replace(Controller controller, Transition transition) {
        // The old top stays in the stack until the transition finishes, so size() counts both
        // controllers while the animation plays.
        return addController(controller, transition, true, true);
    }

    /**
     * Add a controller on top of the currently top controller, and remove the previous controller
     * from the stack.
     * @param performAnimation Whether or not a transition animation should be performed. Can be
     *                         used to fires lifecycles calls in a shorter amount of time.
     */
    public Promise<Controller> replace(Controller controller, Transition transition, boolean performAnimation) {
        return addController(controller, transition, true, performAnimation);
    }

    /**
     * Updates the stack and the pre-hooks synchronously, then runs the entry's animateIn. A posted
     * completion finishes the post-hooks and resolves the promise. replace decides whether the
     * previous top entry is removed once the transition is over.
     */
    private Promise<Controller> addController(final Controller controller, Transition transition,
                                              boolean replace, boolean performAnimation) {
        View view = controller.getView();

        // A controller without a view is still pushed; nothing is added to the container and the
        // transition receives a null new view.
        if (view != null) {
            // If this is a new controller, add its view to the container view.
            if (view.getParent() != mContainerView) {
                // A view not yet in this container is sized to fill it before being added; a view
                // that is already a child only moves to the front.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                mContainerView.addView(view);
            }

            // Move the view to the top.
            mContainerView.bringChildToFront(view);
        }

        controller.setControllerStack(this);

        // This must be read before the push below, or it would return the new controller itself.
        final Controller prevController = getTopController();
        final Entry entry = new Entry(controller, transition);
        Entry prevEntry = mControllersStack.size() > 0 ? mControllersStack.peek() : null;

        // On a replace, the outgoing controller and the observers hear beforePop before the new
        // controller's beforePush, matching the order of the after-calls in the completion.
        if (replace && prevEntry != null) {
            // Be notified if we need to replace the top controller.
            prevEntry.controller.beforePop();
            for (NavigationObserver m : mNavigationObservers) {
                m.beforePop(prevEntry.controller, controller, transition);
            }
        }
        controller.beforePush();
        for (NavigationObserver m : mNavigationObservers) {
            m.beforePush(prevEntry != null ? prevEntry.controller : null, controller, transition);
        }
        // The entry goes on the stack before willAppear runs, so getTopController already returns
        // the new controller inside willAppear and willDisappear.
        mControllersStack.push(entry);
        controller.willAppear();
        if (prevController != null)
            prevController.willDisappear();

        final View prevView = prevController != null ? prevController.getView() : null;

        // The incoming controller cannot be interacted with until the completion runs; a
        // transition that never calls onComplete leaves it disabled.
        controller.setInteractionDisabled(true);

        final Entry finalPrevEntry = prevEntry;
        // The promise is resolved by hand through finish in the completion runnable, not by
        // execute.
        Promise promise = new Promise<Controller>() {
            protected Controller execute() {
                return null; // not used
            }
        };

        final Promise<Controller> finalPromise = promise;
        Runnable completion = new Runnable() {
            @Override
            public void run() {
                if (prevController != null) {
                    prevController.didDisappear();
                }
                controller.didAppear();
                controller.setInteractionDisabled(false);
                // A screen overlay leaves the view beneath it in the container so it stays
                // visible. Otherwise the covered view is detached, and pop later adds it back if
                // it has no parent.
                if (prevView != null && !controller.isScreenOverlay()) {
                    mContainerView.removeView(prevView);
                }

                // Be notified if we need to replace the top controller.
                if (replace && finalPrevEntry != null) {
                    // The previous entry is found by identity, not by position, because the new
                    // entry now sits above it and other calls may have changed the stack during
                    // the animation.
                    removeLastEntry(finalPrevEntry);
                    finalPrevEntry.controller.afterPop();
                    for (NavigationObserver m : mNavigationObservers) {
                        m.afterPop(finalPrevEntry.controller, controller, transition);
                    }
                }
                controller.afterPush();
                for (NavigationObserver m : mNavigationObservers) {
                    m.afterPush(finalPrevEntry != null ? finalPrevEntry.controller : null, controller,
                            transition);
                }
                finalPromise.finish(controller);
            }
        };

        // The completion is always posted, even without animation, so the promise resolves on a
        // later Handler message and never before this method returns.
        if (performAnimation) {
            entry.transition.animateIn(prevView, view, new TransitionCallbacks() {
                @Override
                public void onComplete() {
                    (new Handler()).post(completion);
                }
            });
        } else {
            (new Handler()).post(completion);
        }

        return promise;
    }

    /**
     * Replaces the last N controllers and pushes the provided controller, using the provided transition.
     */
    public Promise<Controller> replaceN(int num, Controller controller, Transition transition) {
        return replaceN(num, controller, transition, false);
    }

    /**
     * Replaces the last N controllers and pushes the provided controller, using the provided transition.
     */
    public Promise<Controller> replaceN(int num, Controller controller, Transition transition, boolean performAnimation){
        // num is clamped between 0 and the stack size. On a stack [A,B,C,D], replaceN(2, X) gives
        // n 2, drops D without animation, then replaces C, leaving [A,B,X]. With num 0 or 1
        // nothing is dropped first and only the top is replaced.
        int n = Math.min(num, mControllersStack.size());
        n = Math.max(0, n);
        removeNControllers(n - 1);
        return addController(controller, transition, true, performAnimation);
    }

    /**
     * Replace all the previous controllers with the given controller (that will be pushed).
     */
    public Promise<Controller> replaceAll(final Controller controller, Transition transition) {
        // Pushes the controller normally, and only after that push's promise completes removes
        // everything beneath it. It returns a separate promise that resolves once the cleanup has
        // run.
        final ControllerStack self = this;
        final Promise<Controller> finalPromise = push(controller, transition);

        Promise<Controller> ret = Promise.dummyPromise();

        final Promise<Controller> finalRet = ret;
        finalPromise.onCompletion(new Promise.Callback<Controller>() {
            public void run() {
                Controller oldController = null;
                // Entries are taken from index 0 upward until only the pushed controller remains;
                // for [A,B,X] this removes A, then B.
                while (mControllersStack.size() > 1) {
                    Entry entry = mControllersStack.remove(0);

                    entry.controller.beforePop();
                    for (NavigationObserver m : mNavigationObservers) {
                        // The second argument is the controller removed in the previous pass, null
                        // for the first, not the controller that ends up on top.
                        m.beforePop(entry.controller, oldController, null);
                    }
                    entry.controller.willDisappear();
                    // The controller keeps its stack reference only if another entry still holds
                    // the same controller.
                    entry.controller.setControllerStack(contains(entry.controller) ? self : null);
                    entry.controller.didDisappear();
                    mContainerView.removeView(entry.controller.getView());

                    for (NavigationObserver m : mNavigationObservers) {
                        m.afterPop(entry.controller, oldController, null);
                    }
                    entry.controller.afterPop();

                    oldController = entry.controller;
                }
                finalRet.finish(controller);
            }
        });

        return ret;
    }

    /**
     * Pops the top controller with the given transition, or with the one it was pushed with when
     * transition is null. The returned promise resolves with null once animateOut completes and
     * the completion posted after it has run.
     */
    public Promise pop(Transition transition) {
        Controller controller = getTopController();

        // The bottom controller is never popped; with one or zero entries no hook runs and a
        // failure promise is returned.
        if (mControllersStack.size() > 1) {
            final Promise promise = Promise.dummyPromise();

            controller.beforePop();
            final Entry currentEntry = mControllersStack.pop();
            mPoppingController = currentEntry.controller;
            final View currentView = currentEntry.controller.getView();
            if (transition == null) {
                transition = currentEntry.transition;
            }

            Entry previousEntry = null;
            if (!mControllersStack.empty()) {
                previousEntry = mControllersStack.peek();
            }

            final Transition finalTransition = transition;
            final Entry finalPreviousEntry = previousEntry;

            for (NavigationObserver m : mNavigationObservers) {
                m.beforePop(currentEntry.controller,
                        finalPreviousEntry != null ? finalPreviousEntry.controller : null,
                        transition);
            }

            View previousView = null;
            if (finalPreviousEntry != null) {
                previousView = finalPreviousEntry.controller.getView();

                // Add the view again, just in case the new controller has a different view than the
                // previous controller
                if (previousView.getParent() == null) {
                    // A covered view is detached during push unless the new controller is an
                    // overlay, and controllers added through insert never had their view added, so
                    // it is attached again here. addView keeps whatever layout params the view
                    // already has.
                    mContainerView.addView(previousView);
                    // The leaving view is brought back to the front so the outgoing animation
                    // draws above the view it reveals.
                    mContainerView.bringChildToFront(currentView);
                }
                finalPreviousEntry.controller.willAppear();
            }

            currentEntry.controller.willDisappear();
            final Controller finalController = controller;

            // The leaving controller is disabled for the duration of the animation and enabled
            // again in the completion.
            controller.setInteractionDisabled(true);

            // If the popped controller has no view, the transition is skipped and the pop
            // completes at once.
            (currentView != null ? transition : new Transition()).animateOut(previousView, currentView, new TransitionCallbacks() {
                @Override
                public void onComplete() {
                    (new Handler()).post(new Runnable() {
                        public void run() {
                            finalController.setInteractionDisabled(false);
                            // The controller keeps its stack reference only if another entry still
                            // holds it.
                            currentEntry.controller.setControllerStack(
                                    contains(currentEntry.controller) ? ControllerStack.this : null);
                            currentEntry.controller.didDisappear();
                            // didAppear goes to whatever is on top when the completion runs, which
                            // may differ from the previous entry if the stack changed during the
                            // animation.
                            getTopController().didAppear();

                            ViewGroup parent = currentView != null ? (ViewGroup) currentView.getParent() : null;
                            if (parent == null) {
                                EventLogger.debugLog("Null parent after animateOut: " + currentEntry.controller.getName());
                            } else {
                                parent.removeView(currentView);
                            }
                            currentEntry.controller.afterPop();

                            for (NavigationObserver m : mNavigationObservers) {
                                m.afterPop(currentEntry.controller,
                                        finalPreviousEntry != null ? finalPreviousEntry.controller : null,
                                        finalTransition);
                            }

                            promise.finish(null);
                        }
                    });
                }
            });
            // This is cleared synchronously, so getPoppingController() is non-null only while pop's
            // own body is running, not for the whole animation.
            mPoppingController = null;
            return promise;
        } else {
            mPoppingController = null;
            return Promise.failurePromise(null);
        }
    }

    public Promise pop() {
        return pop(null);
    }

    /**
     * popN(2) on [A,B,C,D] drops D without animation, then pops C with the transition, leaving
     * [A,B]. When n reaches the bottom, the drops stop at one entry and the final pop then returns
     * a failure promise even though controllers were removed.
     */
    public Promise popN(int n, Transition transition) {
        if (n <= 0) {
            return Promise.failurePromise(null);
        } else {
            removeNControllers(n - 1);
            return pop(transition);
        }
    }

    public Promise popN(int n) {
        return popN(n, null);
    }

    /**
     * Keeps the controller at index n and pops everything above it. Only the last pop is animated;
     * the others are removed below the top without animation.
     */
    public Promise popTo(int n, Transition transition) {
        if (n < 0) {
            return Promise.failurePromise(null);
        }
        // When n is the top index, the target is already the top and nothing is popped. When n is
        // size - 2, or larger than the top index, i is 0 or below and only the final pop runs.
        if (n == size() - 1) {
            return Promise.successPromise(null);
        }
        // Example: for [A,B,C,D,E] and n 1, i is 2. remove(3) drops D and remove(2) drops C,
        // giving [A,B,E], and the pop of E leaves B on top.
        int i = size() - n - 2;
        while (i > 0) {
            // Index size() - 2 is always the entry just under the top, so the top stays in place
            // for the final animated pop.
            remove(size() - 2);
            i--;
        }
        return pop(transition);
    }

    public Promise popTo(int n) {
        return popTo(n, null);
    }

    /**
     * Looks the controller up by identity; if it appears more than once, its topmost position is
     * used.
     */
    public Promise popTo(Controller controller, Transition transition) {
        int n = indexOf(controller);
        if (n > -1) {
            return popTo(n, transition);
        } else {
            return Promise.failurePromise(null);
        }
    }

    public Promise popTo(Controller controller) {
        return  popTo(controller, null);
    }

    /**
     * Scans from the top using reference equality and returns the highest matching index, or -1
     * when the controller is absent.
     */
    public int indexOf(Controller controller) {
        int i = mControllersStack.size() - 1;
        while ((i>=0) && (mControllersStack.get(i).controller != controller)) {
            i--;
        }
        return i;
    }

    /**
    * removes n controllers, starting with the top controller.
    * */
    public void removeNControllers(int n) {
        // Each removed controller gets beforePop, willDisappear, didDisappear and afterPop with a
        // null transition, and its view is detached at once. The loop stops when one entry
        // remains. The newly exposed controller gets no appear call here, so callers follow with a
        // pop or replace.
        for (int i = 0; (i<n) && (mControllersStack.size() > 1); i++) {
            Entry entry = mControllersStack.pop();
            // Read after the pop, so observers get the controller that is now on top as the
            // destination.
            Controller prevController = !mControllersStack.empty() ? mControllersStack.peek().controller : null;

            entry.controller.beforePop();
            for (NavigationObserver m : mNavigationObservers) {
                m.beforePop(entry.controller, prevController, null);
            }
            entry.controller.willDisappear();
            entry.controller.setControllerStack(contains(entry.controller) ? this : null);
            entry.controller.didDisappear();
            mContainerView.removeView(entry.controller.getView());
            for (NavigationObserver m : mNavigationObservers) {
                m.afterPop(entry.controller, prevController, null);
            }
            entry.controller.afterPop();
        }
    }

    /**
     * removes the controller from the stack if it is there.
     * */
    public void remove(Controller controller) {
        // Uses the topmost occurrence when the controller appears more than once.
        if (!contains(controller)) {
            return;
        }
        remove(indexOf(controller));
    }

    /**
     * remove the controller at the given idx.
     * */
    public void remove(int i) {
        // Removing the top goes through an animated pop with the entry's stored transition, and
        // its promise is discarded. Removing any lower index is silent: it calls no appear or
        // disappear hooks.
        if (i == size() - 1) {
            pop(null);
        } else {
            Entry entry = mControllersStack.remove(i);
            final Controller controller = entry.controller;
            controller.beforePop();
            for (NavigationObserver m : mNavigationObservers) {
                // Both observer arguments are the removed controller.
                m.beforePop(entry.controller, controller, null);
            }

            // The stack reference is cleared without checking for other entries holding the same
            // controller, unlike the pop paths.
            controller.setControllerStack(null);
            mContainerView.removeView(controller.getView());
            for (NavigationObserver m : mNavigationObservers) {
                m.afterPop(entry.controller, controller, null);
            }
            controller.afterPop();
         }
    }

    /**
     * inserts the controller into position i in stack.
     * */
    public void insert(int i, Controller controller, Transition transition) {
        // Puts a controller below the top without animation. It calls setControllerStack,
        // beforePush and the observers' beforePush, but never willAppear, afterPush or any view
        // work; pop adds the view when this entry is uncovered. A controller already in the stack
        // is rejected.
        if (contains(controller)) {
            throw new RuntimeException("Attempting to insert an existing controller");
        }

        final Entry entry = new Entry(controller, transition);
        Entry prevEntry = null;
        if (i != 0) {
            // The entry that will sit directly below the new one is reported as the
            // from-controller; at index 0 there is none.
            prevEntry = mControllersStack.get(i - 1);
        }

        controller.setControllerStack(this);
        controller.beforePush();
        for (NavigationObserver m : mNavigationObservers) {
            m.beforePush(prevEntry != null ? prevEntry.controller : null, controller, transition);
        }

        mControllersStack.insertElementAt(entry, i);
    }

    /**
     * replaces the controllers from index i up to index n (exclusive) with the new controller.
     * */
    public Promise<Controller> replaceRange(int i, int n, Controller controller, Transition transition) {
        // Removes up to n - i entries starting at index i, each removal shifting the rest down,
        // then puts the controller where they were. For [A,B,C,D,E], replaceRange(1, 3, X) drops B
        // and C and inserts X, giving [A,X,D,E].
        final int stackDepth = mControllersStack.size();
        for (int counter = i; counter < n && counter < stackDepth; counter++) {
            // When only one entry would remain, the loop stops and that entry is replaced with
            // animation instead, so the stack is never emptied; replaceRange(0, 2, X) on [A,B]
            // drops A and then replaces B with X.
            if (mControllersStack.size() == 1) {
                return replace(controller, transition);
            }
            Entry entry = mControllersStack.remove(i);
            final Controller currentController = entry.controller;
            currentController.beforePop();
            for (NavigationObserver m : mNavigationObservers) {
                m.beforePop(entry.controller, currentController, null);
            }

            currentController.setControllerStack(null);
            mContainerView.removeView(currentController.getView());
            for (NavigationObserver m : mNavigationObservers) {
                m.afterPop(entry.controller, currentController, null);
            }
            currentController.afterPop();
        }
        // If the removed range reached the top, the controller is pushed with animation; otherwise
        // it is inserted silently and the returned promise resolves immediately.
        if (i == mControllersStack.size()) {
            return push(controller, transition);
        } else {
            insert(i, controller, transition);
            return Promise.successPromise(controller);
        }
    }

    public int size() {
        return mControllersStack.size();
    }

    @SuppressWarnings("unchecked")
    public <T extends Controller> T getController(int i) {
        // A negative index counts from the top: on a stack of size 3, -1 reads index 2 and -3
        // reads index 0.
        int n = i;

        if (i < 0) {
            n = n + mControllersStack.size();
        }
        // The cast is unchecked, so a wrong type fails with ClassCastException where the caller
        // assigns the result, not here.
        return (T)mControllersStack.get(n).controller;
    }

    public void addNavigationObserver(NavigationObserver m) {
        // A null observer is ignored, in the same way as in removeNavigationObserver.
        if (m == null) {
            return;
        }
        mNavigationObservers.add(m);
    }

    public void removeNavigationObserver(NavigationObserver m) {
        if (m == null) {
            return;
        }
        mNavigationObservers.remove(m);
    }

    public boolean contains(Controller item) {
        // Compares by reference, not equals, as indexOf does.
        for (Entry entry : mControllersStack) {
            if (entry.controller == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the topmost entry that is the same object as e; if it is no longer in the
     * stack, nothing changes.
     */
    private void removeLastEntry(Entry e) {
        int i = mControllersStack.size() - 1;
        while (i >= 0) {
            if (mControllersStack.get(i) == e) {
                mControllersStack.remove(i);
                break;
            }
            i--;
        }
    }

    /**
     *  A container representing a Controller and the information needed to transition into
     *  or out of it.
     */
    private static final class Entry {
        public Controller controller;
        public Transition transition;
        public Entry(Controller controller, Transition transition) {
            this.controller = controller;
            // A null transition becomes the base Transition, which completes at once, so pop and
            // addController can always call it.
            this.transition = transition == null ? new Transition() : transition;
        }
    }

    /**
     * Stack that throws if a removal leaves it with no elements. The check runs after the super
     * call, so when it throws the element has already been removed and the stack is empty.
     */
    private static final class ProtectedStack<T> extends Stack<T> {
        @Override
        public synchronized T pop() {
            // Popping an already empty stack throws EmptyStackException from super.pop before this
            // check runs.
            T res = super.pop();
            if (size() <= 0) {
                throw new RuntimeException("Empty controller stack");
            }
            return res;
        }

        @Override
        public synchronized void removeElementAt(int index) {
            super.removeElementAt(index);
            if (size() <= 0) {
                throw new RuntimeException("Empty controller stack");
            }
        }

        @Override
        public synchronized boolean removeElement(Object obj) {
            boolean res = super.removeElement(obj);
            if (size() <= 0) {
                throw new RuntimeException("Empty controller stack");
            }
            return res;
        }

        @Override
        public boolean remove(Object o) {
            boolean res = super.remove(o);
            if (size() <= 0) {
                throw new RuntimeException("Empty controller stack");
            }
            return res;
        }

        @Override
        public synchronized T remove(int index) {
            T res = super.remove(index);
            if (size() <= 0) {
                throw new RuntimeException("Empty controller stack");
            }
            return res;
        }

        @Override
        public synchronized boolean removeAll(Collection<?> collection) {
            boolean res = super.removeAll(collection);
            if (size() <= 0) {
                throw new RuntimeException("Empty controller stack");
            }
            return res;

        }

        @Override
        public synchronized boolean removeIf(Predicate<? super T> filter) {
            boolean res = super.removeIf(filter);
            if (size() <= 0) {
                throw new RuntimeException("Empty controller stack");
            }
            return res;
        }

        @Override
        public synchronized void replaceAll(UnaryOperator<T> operator) {
            // replaceAll never changes the size, so this throws only if the stack was already
            // empty.
            super.replaceAll(operator);
            if (size() <= 0) {
                throw new RuntimeException("Empty controller stack");
            }
        }

        @Override
        public synchronized void removeAllElements() {
            // Removing all elements always leaves size 0, so this override always throws after
            // emptying the stack; clear below behaves the same.
            super.removeAllElements();
            if (size() <= 0) {
                throw new RuntimeException("Empty controller stack");
            }
        }

        @Override
        public void clear() {
            super.clear();
            if (size() <= 0) {
                throw new RuntimeException("Empty controller stack");
            }
        }

        @Override
        protected synchronized void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
            if (size() <= 0) {
                throw new RuntimeException("Empty controller stack");
            }
        }
    }

    /**
     * Base class for defining how a new Controller is pushed to or popped in the stack.
     */
    public static class Transition {

        /**
         * Default transition with no animation: both directions report completion synchronously
         * inside the call.
         */
        public void animateIn(final View oldView, final View newView,
                final TransitionCallbacks callbacks) {
            callbacks.onComplete();
        }

        public void animateOut(final View previousView, final View leavingView,
                final TransitionCallbacks callbacks) {
            callbacks.onComplete();
        }
    }

    /**
     * Wraps the provided Android object animators into a transition.
     */
    public static class AnimatorTransition extends Transition {
        /**
         * Either animator may be null, in which case that direction completes at once. The
         * animators are started as given and never retargeted, so they must already point at the
         * views they animate.
         */
        private Animator mInAnimator;
        private Animator mOutAnimator;

        public AnimatorTransition(Animator inAnimator, Animator outAnimator) {
            mInAnimator = inAnimator;
            mOutAnimator = outAnimator;
        }

        protected Animator.AnimatorListener listenerForCallbacks(final TransitionCallbacks callbacks) {
            return new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener removes itself, so reusing the same animator for a later
                    // transition does not fire this transition's callbacks again.
                    animation.removeListener(this);
                    callbacks.onComplete();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animation.removeListener(this);
                    callbacks.onComplete();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        }

        public void animateIn(final View oldView, final View newView,
                final TransitionCallbacks callbacks) {
            if (mInAnimator != null) {
                mInAnimator.addListener(listenerForCallbacks(callbacks));
                mInAnimator.start();
            } else {
                super.animateIn(oldView, newView, callbacks);
            }
        }

        public void animateOut(final View previousView, final View leavingView,
                final TransitionCallbacks callbacks) {
            if (mOutAnimator != null) {
                mOutAnimator.addListener(listenerForCallbacks(callbacks));
                mOutAnimator.start();
            } else {
                super.animateOut(previousView, leavingView, callbacks);
            }
        }
    }

    /**
     * Transition for Android ValueAnimators, such as object animators.
     */
    public static class ValueTransition extends Transition {
        /**
         * A single animator serves both directions: animateIn plays it forward on the new view and
         * animateOut reverses it on the leaving view. Retargeting one shared animator means one
         * instance should not run two transitions at the same time.
         */
        private ValueAnimator mAnimator;

        public ValueTransition(ValueAnimator animator) {
            mAnimator = animator;
        }

        public ValueAnimator getAnimator() {
            return mAnimator;
        }

        public void setAnimator(ValueAnimator animator) {
            mAnimator = animator;
        }

        protected Animator.AnimatorListener listenerForCallbacks(final TransitionCallbacks callbacks) {
            return new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener is removed from the current mAnimator field, not from the
                    // animation passed in, so calling setAnimator during a run leaves the listener
                    // on the old animator.
                    mAnimator.removeListener(this);
                    callbacks.onComplete();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mAnimator.removeListener(this);
                    callbacks.onComplete();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        }

        public void animateIn(final View oldView, final View newView,
                final TransitionCallbacks callbacks) {
            mAnimator.addListener(listenerForCallbacks(callbacks));
            // The target is set on each call because the same animator is reused for different
            // views.
            mAnimator.setTarget(newView);
            mAnimator.start();
        }

        public void animateOut(final View previousView, final View leavingView,
                final TransitionCallbacks callbacks) {
            mAnimator.addListener(listenerForCallbacks(callbacks));
            mAnimator.setTarget(leavingView);
            // reverse plays the animator from its end value back to its start value; with
            // fadeTransition the leaving view fades from alpha 1 to 0.
            mAnimator.reverse();
        }

        public ValueTransition setDuration(long duration) {
            mAnimator.setDuration(duration);
            return this;
        }

        public ValueTransition setStartDelay(long delay) {
            // Start delay is refused unless a subclass opts in through supportsStartDelay, as
            // fadeTransition does.
            if (!supportsStartDelay()) {
                throw new RuntimeException(String.format("This %s instance doesn't support start delay",
                        getClass().getSimpleName()));
            }
            mAnimator.setStartDelay(delay);
            return this;
        }

        public boolean supportsStartDelay() {
            return false;
        }
    }
}
