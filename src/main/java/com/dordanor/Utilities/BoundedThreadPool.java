package com.dordanor.Utilities;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * \brief A simple thread pool implementation that is backed by a {@link WeightedCache}
 *
 * <K> The class used as a key
 */
public class BoundedThreadPool<K> {
	/**
	 * At least one worker; evicted or replaced tickets are cancelled through the cleanup handler.
	 */
	public BoundedThreadPool(int maxWorkers) {
	   mMaxWorkers = Math.max(maxWorkers, 1);
		mWorkQueue.setCleanupHandler(new WeightedCache.CleanupHandler<K, Ticket>() {
			@Override
			public void cleanup(K key, Ticket value, Number weight) {
				value.cancel();
			}
		});
	}
	
	public BoundedThreadPool() {
	   // Half the cores; on a single-core device this is 0, which the constructor raises to 1.
	   this(Runtime.getRuntime().availableProcessors() / 2);
	}
	
	/**
	 * \brief Schedules the given job for processing.
	 *
	 * <code>key</code> is a caching key - if any job was scheduled with the same key, they will be replaced.
	 */
	public Ticket schedule(K key, Job job, Callback callback) {
	   long queuedCount = 0;
	   Ticket ticket;

		synchronized(mWorkQueue) {
			// Rescheduling a key reuses its pending ticket unless it was cancelled, replacing the
			// job and adding the callback.
			ticket = mWorkQueue.get(key);
			
			if (ticket == null || ticket.isCancelled()) {
				ticket = new Ticket(mCallbackThreadHandler, this);
			}
			
			ticket.setJob(job);
			ticket.addCallback(callback);
			
			mWorkQueue.add(key, ticket);
			
			queuedCount = mWorkQueue.size();
		}
		
		// New work cancels any idle shutdown already posted.
		cancelShutdownIfNeeded();
		
		// Spawn a worker if needed
		{
			int workers = mActiveWorkers.size();
			// Spawns a worker only while there are fewer workers than both the cap and the queued
			// tickets.
			if(workers < mMaxWorkers && workers < queuedCount) {
				spawnWorker();
			}
		}
		
		return ticket;
	}

	/**
	 * \brief Sets the maximum number of tasks to store in the work queue.
	 * 
	 * A value of anything less than 1 means unlimited.
	 */
	public void setTaskLimit(int taskLimit) {
		Double taskLimitDouble;
		
		// Zero or negative means unlimited, stored as Double.MAX_VALUE.
		if (taskLimit > 0) {
			taskLimitDouble = new Double((double)taskLimit);
		} else {
			taskLimitDouble = Double.MAX_VALUE;
		}
		
		synchronized(mWorkQueue) {
			mWorkQueue.setMaxWeight(taskLimitDouble);
		}
	}

	/**
	 * \brief Cancels the currently active workers, and removes everything from the queue.
	 */
	public void terminate() {
		// Workers are only flagged and stop at their next loop check; a ticket in progress still
		// finishes.
		for(Worker worker:mActiveWorkers) {
			worker.cancel();
		}
		mActiveWorkers.clear();
		mIsIdle = false;
		
		synchronized(mWorkQueue) {
			mWorkQueue.clear();
		}
	}
	
	/**
	 * \brief Sets the prefix of the name to be used for worker threads (more threads will have numeric suffixes added).
	 */
	public void setWorkerName(String workerName) {
		mWorkerName = workerName;
		
		for(Worker worker:mActiveWorkers) {
			worker.setName(mWorkerName);
		}
	}
	
	private void shutdownWorkersIfNeeded() {
		// Runs on the callback looper after each ticket; shutdown is considered only when the
		// queue is empty and no worker is busy.
		if (mIsIdle || mWorkQueue.size() != 0) {
			return;
		}

		boolean allDone = true;
		
		for (Worker w:mActiveWorkers) {
			if (w.isActive()) {
				allDone = false;
				break;
			}
		}
		
		if (allDone) {
			mIsIdle = true;
        	// Workers are stopped only after SHUTDOWN_MILLIS of idleness, so a burst of new work
        	// can reuse them.
        	mCallbackThreadHandler.postDelayed(mShutdownRunnable, SHUTDOWN_MILLIS);
		}
	}
	
	private void cancelShutdownIfNeeded() {
		if (mIsIdle) {
        	mCallbackThreadHandler.removeCallbacks(mShutdownRunnable);
			mIsIdle = false;
		}
	}

	private void spawnWorker() {
		Worker worker = new Worker(mWorkQueue);
		mActiveWorkers.add(worker);
		worker.setName(mWorkerName + "_" + mActiveWorkers.size());
		
		worker.start();
	}
	
	private static final long SHUTDOWN_MILLIS = 2000;
	private static final long POLL_INTERVAL_MILLIS = 100;
	
	private List<Worker> mActiveWorkers = new ArrayList<Worker>();
	private WeightedCache<K, Ticket> mWorkQueue = new WeightedCache<K, Ticket>();
	private int mMaxWorkers;
	/**
	 * Callbacks and shutdown run on the looper of the constructing thread, so that thread needs a
	 * Looper.
	 */
	private Handler mCallbackThreadHandler = new Handler(Looper.myLooper());
	private boolean mIsIdle = false;
	private String mWorkerName = "BoundedThreadPool";
	
	private Runnable mShutdownRunnable = new Runnable() {
		@Override
		public void run() {
			terminate();
		}
	};
	
	/**
	 * Single thread of work
	 */
	private static final class Worker extends Thread {
	   public Worker(AbstractQueue.Dequeue<Ticket> workQueue) {
	      mWorkQueue = workQueue;
	      setDaemon(true);
	      setPriority(Thread.MAX_PRIORITY);
	   }
	  
	   @Override
	   public void run() {
	      long sleepMillis = 2L;
	      
	      // Polls the queue, backing off from 2 ms up to POLL_INTERVAL_MILLIS while empty: 2, 4, 8
	      // … 64, then 100.
	      while (mWorkQueue != null && !mCancelled.get()) {
	         Ticket ticket = null;

	         synchronized(mWorkQueue) {
	            ticket = mWorkQueue.dequeue();
	         }

	         if (ticket != null) {
	            ticket.process();
	            sleepMillis = 2L;
	            continue;
	         }

	         yield();
	         // Marked inactive only while sleeping, so shutdown does not stop a worker that is
	         // running a job.
	         mActive.set(false);
	         
	         try {
	            sleep(sleepMillis);
	         } catch (InterruptedException e) {
	            // do nothing
	         }
	         
	         mActive.set(true);
	         yield();

	         sleepMillis = Math.min(sleepMillis*2, POLL_INTERVAL_MILLIS);
	      }
	   }
	   
	   public void cancel() {
	      mCancelled.set(true);
	   }
	   
	   public boolean isActive() {
	      return mActive.get();
	   }
	   
	   private AtomicBoolean mCancelled = new AtomicBoolean(false);
	   private AtomicBoolean mActive = new AtomicBoolean(true);
	   private AbstractQueue.Dequeue<Ticket> mWorkQueue;
	}

	/**
	 * The task cannot really be cancelled; cancelling only prevents the callbacks from being invoked. The result of the task can still be retrieved by getResult().
	 */
	public static final class Ticket {
	   public boolean isCancelled() {
	      return mState.get() == STATE_CANCELLED;
	   }
	      
	   public boolean cancel() {
	      // Cancel succeeds only before processing; on a processed ticket this returns false.
	      mState.compareAndSet(STATE_CREATED, STATE_CANCELLED);
	      return (mState.get() == STATE_CANCELLED);
	   }
	   
	   public boolean isDone() {
	      return mState.get() == STATE_PROCESSED;
	   }
	   
	   public Object getResult() {
	      return mResultRef.get();
	   }
	   
       private Ticket(Handler callbackHandler, BoundedThreadPool pool) {
          mCallbackHandler = callbackHandler;
          mThreadPool = pool;
       }
       
       private void process() {
          final Ticket ticket = this;
          // The job runs even when cancelled; cancellation only suppresses the callbacks.
          mResultRef.set(mJobRef.get().run());
          final boolean invokeCallback = mState.compareAndSet(STATE_CREATED, STATE_PROCESSED);
          

          // Callbacks are posted to the pool's looper, not run on the worker thread.
          mCallbackHandler.post(new Runnable() {
             public void run() {
                if (invokeCallback) {
                   synchronized (mCallbacks) {
                      for(Callback callback:mCallbacks) {
                         callback.onTicketMarked(ticket);
                      }
                   }
                }
               
                mThreadPool.shutdownWorkersIfNeeded();
             }
          });
       }
       
       public void addCallback(Callback callback) {
          if (callback != null) {
             synchronized (mCallbacks) {
                mCallbacks.add(callback);
             }
          }
       }
       
       public void setJob(Job job) {
          mJobRef.set(job);
       }
       
       private static final int STATE_CREATED = 0;
       private static final int STATE_CANCELLED = 1;
       private static final int STATE_PROCESSED = -1;
       
       private AtomicInteger mState = new AtomicInteger(STATE_CREATED);
       private AtomicReference<Object> mResultRef = new AtomicReference<Object>();
       private List<Callback> mCallbacks = new ArrayList<Callback>();
       private AtomicReference<Job> mJobRef = new AtomicReference<Job>();
       private Handler mCallbackHandler;
       private BoundedThreadPool mThreadPool;
	}

	/**
	 * Interface for objects that execute work.
	 */
	public interface Job {
		public Object run();
	}

	/**
	 * Interface for objects that are notified when a job is complete.
	 * This callback is executed on the looper thread the pool was created on.
	 */
	public interface Callback {
		public void onTicketMarked(Ticket ticket);
	}
}
