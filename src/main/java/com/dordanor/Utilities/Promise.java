/*
 * Wraps one computation in a state machine guarded by the object's monitor: run() moves it from
 * pending to running, calls execute(), and ends in success or error, while cancel(), finish() and
 * fail() can force a final state from outside. Every transition goes through setState(), which on
 * reaching a final state releases the zero-permit semaphore that block() waits on and then drains
 * the callbacks stored per target state in mCallbacks. Callbacks registered after the end are
 * dispatched at once, each posted to the Handler captured when the callback object was built.
 * then() chains a second promise to start on the pool once this one completes.
 */
package com.dordanor.Utilities;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * A unit of work that runs once (later on the current thread's handler, in a thread pool, or in the main thread)
 * and ends in success, error or cancellation.
 *
 * Possible states are: Pending -> Running -> Success / Error / Cancelled.
 *
 * Callbacks registered with onSuccess(), onError(), onCanceled() and onCompletion() are posted to the handler
 * of the thread that created the callback once the final state has been set.
 *
 * Results and errors are retrieved with getResult() and getError(); block() and waitResult() wait for completion.
 */
abstract public class Promise<T> implements java.lang.Runnable {
    /**
     * Flag bit letting cancel() move a running promise to cancelled; execute() keeps going, and
     * its later success or error transition is refused because the state is no longer running.
     */
    public static final int SUPPORTS_RUNNING_CANCELLATION = 1;
    /**
     * Flag bit making run() rethrow a failure of execute() as a RuntimeException on the main
     * looper instead of recording it as the error.
     */
    public static final int THROW_EXCEPTION = 0x10;


    /**
     * Only success, error and cancelled are final states; STATE_COMPLETED is used only as a
     * callback key meaning any final state.
     */
    private static final int STATE_PENDING = 0;
    private static final int STATE_RUNNING = -1;
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_CANCELLED = 3;
    private static final int STATE_COMPLETED = 4; //Special state - can't be executed with setState()

    /**
     * Shared by every promise started with runAsync(); the cached pool creates threads as needed
     * and reuses idle ones.
     */
    private static final ExecutorService gThreadPool = Executors.newCachedThreadPool();
    /**
     * One Handler per thread, created lazily by runLater(), so delayed promises run on the looper
     * of the thread that scheduled them.
     */
    private static final ThreadLocal<Handler> gDefaultExecutionHandler = new ThreadLocal<Handler>();

    /**
     * Written only inside setState() under the lock; the atomic reference lets getResult() read
     * without taking the lock.
     */
    private java.util.concurrent.atomic.AtomicReference<T> mResult = new java.util.concurrent.atomic.AtomicReference<T>();
    private java.util.concurrent.atomic.AtomicReference<Throwable> mError = new java.util.concurrent.atomic.AtomicReference<Throwable>();
    private int mState = STATE_PENDING;
    /**
     * Callbacks keyed by the state they fire on; all lists are cleared once a final state is
     * reached, so each stored callback runs at most once.
     */
    private java.util.Map<Integer, java.util.List<Callback>> mCallbacks = new java.util.TreeMap<Integer, java.util.List<Callback>>();
    /**
     * Starts with no permits and gets one when the final state is set; block() takes the permit
     * and puts it back so every waiter passes.
     */
    private Semaphore mCompletionSemaphore = new Semaphore(0);
    private int mFlags = 0;

    public Promise(int flags) {
        mFlags = flags;
    }

    public Promise() {
        this(0);
    }

    /**
     * The returned value becomes the result and anything thrown becomes the error, unless
     * THROW_EXCEPTION is set.
     */
    protected abstract T execute() throws Throwable;

    /**
     * Fires only on success; if the promise has already succeeded the callback is dispatched
     * immediately.
     */
    public Promise<T> onSuccess(Promise.SuccessCallback<T> cb){
        return addCallback(cb, STATE_SUCCESS, false);
    }

    public Promise<T> onError(Callback<T> cb){
        return addCallback(cb, STATE_ERROR, false);
    }

    public Promise<T> onCanceled(Callback<T> cb){
        return addCallback(cb, STATE_CANCELLED, false);
    }

    /**
     * Fires on any final state, including cancellation.
     */
    public Promise<T> onCompletion(Callback<T> cb){
        return addCallback(cb, STATE_COMPLETED, false);
    }

    @Override
    public void run(){
        // The move to running succeeds only from pending, so a second run() or a run after
        // cancel(), finish() or fail() does nothing.
        if(setState(STATE_PENDING, STATE_RUNNING, null, null))
            try {
                // If cancel() moved the state out of running meanwhile, this transition is refused
                // and the result is dropped.
                setState(STATE_RUNNING, STATE_SUCCESS, execute(), null);
            } catch (final Throwable t){
                if ((mFlags & THROW_EXCEPTION) != 0){
                    // On the main thread the exception propagates directly; elsewhere it is posted
                    // to the main looper so it surfaces there rather than on a pool or handler
                    // thread.
                    Looper inNonCrashingLooper = Looper.getMainLooper();
                    if (inNonCrashingLooper == Looper.myLooper())
                        throw new RuntimeException(t);
                    else
                        new Handler(inNonCrashingLooper).post(new Runnable(){
                            @Override
                            public void run() {
                                throw new RuntimeException(t);
                            }
                        });
                }
                else
                    setState(STATE_RUNNING, STATE_ERROR, null, t);
            }
    }

    public Promise<T> runLater(long delayMillis){
        // The pending check here is only a snapshot; the state check in run() still prevents
        // double execution if this is scheduled twice.
        if (getState() == STATE_PENDING){
            Handler handler = gDefaultExecutionHandler.get();
            if (handler == null){
                // new Handler() binds to the calling thread's looper, so this thread must have
                // one.
                handler = new Handler();
                gDefaultExecutionHandler.set(handler);
            }
            handler.postDelayed(this, delayMillis);
        }
        return this;
    }

    public Promise<T> runLater(){
        return runLater(0);
    }

    public Promise<T> runAsync(){
        if (getState() == STATE_PENDING) {
            // The returned Future is not kept, so cancellation goes only through cancel() and the
            // state machine.
            gThreadPool.submit(this);
        }
        return this;
    }

    public Promise<T> runInMainThread(){
        // Runs synchronously when already on the main thread, so the work has finished by the time
        // this returns.
        if (Looper.myLooper() == Looper.getMainLooper())
            run();
        else
            new Handler(Looper.getMainLooper()).post(this);
        return this;
    }

    public <X> Promise<X> then(final Promise<X> next){
        if (this == next) return next;

        // Registered for any final state with async set, so next starts on the pool whether this
        // ended in success, error or cancellation, even if it completed before this call.
        addCallback(new Callback<T>() {
            @Override
            public void run() {
                next.runAsync();
            }
        }, STATE_COMPLETED, true);
        return next;
    }

    public Promise<T> cancel(){
        // A pending promise is cancelled outright; a running one only when
        // SUPPORTS_RUNNING_CANCELLATION is set.
        if (!setState(STATE_PENDING, STATE_CANCELLED, null, null)){
            //Already running - cancel only if running cancellation is supported
            if ((mFlags & SUPPORTS_RUNNING_CANCELLATION) != 0)
                setState(STATE_RUNNING, STATE_CANCELLED, null, null);
        }
        return this;
    }

    public Promise<T> fail(Throwable error){
        // Only a pending promise can be failed; a running or finished one ignores the call, as
        // finish() does.
        setState(STATE_PENDING, STATE_ERROR, null, error);
        return this;
    }

    public Promise<T> finish(T result){
        setState(STATE_PENDING, STATE_SUCCESS, result, null);
        return this;
    }


    public Promise<T> block(boolean andRun){
        // With andRun a pending promise executes here on this thread; if it is already running
        // elsewhere run() returns at once and the wait below covers it.
        if (andRun) run();
        // An interrupt is swallowed and the wait retried, so this returns only after a final state
        // is set.
        while(true){
            try {
                // Takes the permit released by the final transition and puts it back at once so
                // other blocked and later callers also pass.
                mCompletionSemaphore.acquire();
                mCompletionSemaphore.release();
                return this;
            } catch (InterruptedException e) { }
        }
    }

    public Promise<T> block(){
        return block(true);
    }

    /**
     * Runs the work on this thread if still pending; the result is null after error or
     * cancellation.
     */
    public T waitResult(){
        block();
        return getResult();
    }

    public T getResult(){
        return mResult.get();
    }

    public Throwable getError(){
        return mError.get();
    }


    //STATIC HELPER FUNCTIONS
    public static abstract class Callback<T> implements Runnable {
        /**
         * Created on the thread that builds the callback, so that thread needs a looper and run()
         * executes there.
         */
        private Handler mHandler = new Handler();
        private Promise<T> mPromise;

        private void execute(Promise<T> promise){
            // The promise is stored before posting and cleared after run(), so getPromise() is
            // meant for use inside run().
            mPromise = promise;
            final Callback<T> self = this;
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    self.run();
                    mPromise = null;
                }
            });
        }

        abstract public void run();

        protected Promise<T> getPromise(){
            return mPromise;
        }
    }

    public static abstract class SuccessCallback<T> extends Callback<T> {
        @Override
        public void run(){
            // Reads the result of the promise attached by execute() just before this run.
            onSuccess(getPromise().getResult());
        }

        abstract public void onSuccess(T result);
    }

    public static abstract class ErrorCallback<T> extends Callback<T> {
        @Override
        public void run(){
            onError(getPromise().getError());
        }

        abstract public void onError(Throwable error);
    }

    public static interface ThrowingRunnable {
        void run() throws Throwable;
    }

    /**
     * Wraps the runnable in a promise returning null and posts it on this thread's handler after
     * the delay; anything it throws becomes the error.
     */
    public static Promise<Object> runLater(final long delayMiliseconds, final ThrowingRunnable runnable){
        return new Promise<Object>(){
            @Override
            protected Object execute() throws Throwable {
                runnable.run();
                return null;
            }
        }.runLater(delayMiliseconds);
    }

    public static Promise<Object> runLater(final long delayMiliseconds, final Runnable runnable){
        return new Promise<Object>(){
            @Override
            protected Object execute() throws Throwable {
                runnable.run();
                return null;
            }
        }.runLater(delayMiliseconds);
    }

    public static Promise<Object> runLater(final Promise.ThrowingRunnable runnable){
        return runLater(0, runnable);
    }

    public static Promise<Object> runLater(final Runnable runnable){
        return runLater(0, runnable);
    }

    /**
     * Same wrapping, but started on the shared thread pool.
     */
    public static Promise<Object> runAsync(final Promise.ThrowingRunnable runnable){
        return new Promise<Object>(){
            @Override
            protected Object execute() throws Throwable {
                runnable.run();
                return null;
            }
        }.runAsync();
    }

    public static Promise<Object> runAsync(final Runnable runnable){
        return new Promise<Object>(){
            @Override
            protected Object execute() throws Throwable {
                runnable.run();
                return null;
            }
        }.runAsync();
    }

    /**
     * Runs at once if called on the main thread, otherwise posts to it.
     */
    public static Promise<Object> inMainThread(final Promise.ThrowingRunnable runnable){
        return new Promise<Object>(){
            @Override
            protected Object execute() throws Throwable {
                runnable.run();
                return null;
            }
        }.runInMainThread();
    }

    public static Promise<Object> inMainThread(final Runnable runnable){
        return new Promise<Object>(){
            @Override
            protected Object execute() throws Throwable {
                runnable.run();
                return null;
            }
        }.runInMainThread();
    }

    /**
     * Already succeeded when returned, so callbacks added later fire immediately.
     */
    public static Promise successPromise(final Object result){
        return new Promise(){
            @Override
            protected Object execute() {
                //Never used: the promise is finished right after construction
                return null;
            }
        }.finish(result);
    }

    public static Promise failurePromise(final Throwable failure){
        return new Promise(){
            @Override
            protected Object execute() {
                //Never used: the promise is failed right after construction
                return null;
            }
        }.fail(failure);
    }

    /**
     * Left pending; it completes only when run, finished or failed by the caller, and running it
     * succeeds with a null result.
     */
    public static Promise dummyPromise(){
        return new Promise(){
            @Override
            protected Object execute() {
                return null;
            }
        };
    }


    /**
     * Join promises into a single promise that finishes once all of them have completed.
     * @param promises The promises to join.
     * @return A new Promise with the result: true if all promises finished successfully, false otherwise
     * (or false right away if no promises were given).
     */
    public static Promise<Boolean> join(final Promise... promises){
        // Null or empty input gives an already succeeded promise whose result is false.
        if (promises == null || promises.length == 0)
            return successPromise(false);

        // Mutable holder, since the anonymous callbacks can only capture effectively final locals.
        final class Counter {
            int count = 0;
            boolean success = true;
        };
        final Counter count = new Counter();

        // Never run; it is completed only through finish() by the last callback.
        final Promise<Boolean> result =  new Promise<Boolean>(){
            @Override
            protected Boolean execute() {
                return null;
            }
        };

        for (Promise promise : promises){
            // All callbacks are built on this thread, so they post to the same looper and the
            // counter updates happen one after another.
            promise.onCompletion(new Callback(){

                @Override
                public void run() {
                    // isFinished() is true only for success, so any error or cancellation makes
                    // the joined result false; three promises with one failure reach count 3 with
                    // success false.
                    count.success &= getPromise().isFinished();
                    ++count.count;
                    // A promise listed twice registers two callbacks and is counted twice, so the
                    // total still reaches promises.length.
                    if (count.count == promises.length){
                        result.finish(count.success);
                    }
                }
            });
        }

        return result;
    }

    /**
     * Look at {@link #join(Promise...) join(Promise... promises)}
     * @param promises Equivalent to {@link #join(Promise...) join(Promise... promises)} just uses a generic list instead of the dots(...) C-style.
     * @return Look at {@link #join(Promise...) join(Promise... promises)}
     */
    public static Promise<Boolean> join(final List<Promise> promises){
        // An empty list gives an already succeeded false promise, as the array form does.
        return join(promises.toArray(new Promise[]{}));
    }


    //PRIVATE STATE HANDLING FUNCTIONS
    private Promise addCallback(final Callback cb, int state, boolean async){
        boolean push = false;
        synchronized (this) {
            // Dispatch now if the promise already sits in the requested state, or is in any final
            // state and completion was asked for; callbacks for another final state are dropped.
            if (mState == state || mState != STATE_RUNNING && mState != STATE_PENDING && state == STATE_COMPLETED){
                push = true;
            } else if (mState == STATE_PENDING || mState == STATE_RUNNING) {
                java.util.List<Callback> callbacks = mCallbacks.get(state);
                if (callbacks == null){
                    callbacks = new LinkedList<Callback>();
                    mCallbacks.put(state, callbacks);
                }
                callbacks.add(cb);
            }
        }

        // Dispatch happens after leaving the lock.
        if (push){
            // With async the dispatch is first posted on the calling thread's handler, adding one
            // hop before the callback's own handler.
            if (!async) cb.execute(this);
            else {
                final Promise<T> _self = this;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        cb.execute(_self);
                    }
                });
            }
        }

        return this;
    }

    /**
     * True only for success; error and cancellation count as completed but not finished.
     */
    public boolean isFinished(){
        return getState() == STATE_SUCCESS;
    }

    public boolean isPending(){
        return getState() == STATE_PENDING;
    }

    public boolean isFailure(){
        return getState() == STATE_ERROR;
    }

    /**
     * True for success, error and cancellation.
     */
    public boolean isCompleted(){
        int state = getState();
        return state != STATE_PENDING && state != STATE_RUNNING;
    }

    private int getState(){
        synchronized(this) {
            return mState;
        }
    }

    /**
     * Compare-and-set on the state: applies only when the current state equals expected and the
     * target differs from it.
     */
    private boolean setState(int expected, int target, T result, Throwable error){
        synchronized(this) {
            if (mState == expected && target != mState) {
                mState = target;
                //Important - setting the result with the lock.
                mResult.set(result);
                // Result and error are overwritten together, so each transition clears whichever
                // one it does not set.
                mError.set(error);
            } else {
                return false;
            }
        }
        // Semaphore release and callback dispatch happen outside the lock, and only for a final
        // target.
        if (target != STATE_RUNNING){
            //This will get released only when the final state is set, preventing any blocked method's early release
            mCompletionSemaphore.release();
            executeAllCallbacks();
        }

        return true;
    }

    private void executeAllCallbacks() {
        java.util.List<Callback> cbs = new java.util.ArrayList<Callback>();
        synchronized (this) {
            // Collects callbacks for the state just reached plus the completion ones, then clears
            // every list, dropping callbacks for other final states.
            java.util.List<Callback> currentStateCbs = mCallbacks.get(mState);
            if (currentStateCbs != null) cbs.addAll(currentStateCbs);

            java.util.List<Callback> completedCbs = mCallbacks.get(STATE_COMPLETED);
            if (completedCbs != null) cbs.addAll(completedCbs);

            mCallbacks.clear();
        }

        // Each callback posts to its own handler, so none runs directly on the thread that set the
        // state.
        for (final Callback callback : cbs) callback.execute(this);
    }
}
